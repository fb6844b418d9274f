// Stand-in for the host: a device creation template: makes the devices that its params ask for.
package z9.db.importexport.demodata;

import org.hibernate.Session;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.dev.Dev;

public abstract class DevCreationTemplateData {
	protected final DevCreationTemplateParams devCreationTemplateParams;

	protected DevCreationTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams) {
		this.devCreationTemplateParams = devCreationTemplateParams;
	}

	public abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, Account account) throws Exception;
}
