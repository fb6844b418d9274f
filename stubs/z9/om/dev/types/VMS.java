// Stand-in for the host: a video management system device.
package z9.om.dev.types;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import z9.om.AccountLinked;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class VMS extends Dev implements AccountLinked {
	private Integer port;
	private VMSCommType commType;
	@Embedded private VMSConfig vmsConfig = new VMSConfig();

	public VMS() { setDevType(DevType.VMS); }

	public Integer getPort() { return port; }
	public void setPort(Integer port) { this.port = port; }
	public VMSCommType getCommType() { return commType; }
	public void setCommType(VMSCommType commType) { this.commType = commType; }

	public VMSConfig getVmsConfig() {
		// Hibernate loads an embedded value whose columns are all null as null.
		if (vmsConfig == null) vmsConfig = new VMSConfig();
		return vmsConfig;
	}
}
