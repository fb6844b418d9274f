// Stand-in for the host: the devices a template made.
package z9.db.importexport.demodata;

import java.util.List;
import z9.om.dev.Dev;

public class DevCreationTemplateDataResult {
	private final List<Dev> devs;

	public DevCreationTemplateDataResult(List<Dev> devs) { this.devs = devs; }

	public List<Dev> getDevs() { return devs; }
}
