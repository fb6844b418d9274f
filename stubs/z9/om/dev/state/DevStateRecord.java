// Stand-in for the host: the stored state of one aspect of one device. It names the device by its unid, with no
// foreign key, so a record may outlive its device within a transaction.
package z9.om.dev.state;

import javax.persistence.*;

@Entity
public class DevStateRecord {
	@Id @GeneratedValue private Long id;
	private Long devUnid;
	private DevAspect aspect;
	private String state;

	public Long getDevUnid() { return devUnid; }
	public void setDevUnid(Long devUnid) { this.devUnid = devUnid; }
	public DevAspect getAspect() { return aspect; }
	public void setAspect(DevAspect aspect) { this.aspect = aspect; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
}
