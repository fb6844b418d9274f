// Stand-in for the host: a reference to a device.
package z9.om.evt;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

public class EvtDevRef {
	private final DevType devType;

	public EvtDevRef(Dev dev) { this.devType = dev.getDevType(); }

	public DevType getDevType() { return devType; }
}
