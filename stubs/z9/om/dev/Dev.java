// Stand-in for the host: a device row. Children are not cascaded: each is saved and deleted by itself.
package z9.om.dev;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.*;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev {
	@Id @GeneratedValue private Long id;
	private String name;
	private Boolean autoSetName;
	private Boolean enabled;
	private String address;
	private String externalId;
	private String uuid;
	private Integer version;
	private Date created;
	private Date lastModified;
	private DevType devType;
	private DevMod devMod;
	private DevPlatform devPlatform;
	@ManyToOne(fetch = FetchType.LAZY) private Dev physicalParent;
	@OneToMany(mappedBy = "physicalParent") private List<Dev> physicalChildren = new ArrayList<>();
	@ManyToOne private Node node;
	@ManyToOne private Partition partition;
	@ManyToOne private Account account;
	@Embedded private DevConfig devConfig = new DevConfig();

	public Long getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setAutoSetName(Boolean autoSetName) { this.autoSetName = autoSetName; }
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	public Date getLastModified() { return lastModified; }
	public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
	public DevType getDevType() { return devType; }
	public void setDevType(DevType devType) { this.devType = devType; }
	public DevMod getDevMod() { return devMod; }
	public void setDevMod(DevMod devMod) { this.devMod = devMod; }
	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
	public Dev getPhysicalParent() { return physicalParent; }
	public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
	public List<Dev> getPhysicalChildren() { return physicalChildren; }
	public Node getNode() { return node; }
	public void setNode(Node node) { this.node = node; }
	public Partition getPartition() { return partition; }
	public void setPartition(Partition partition) { this.partition = partition; }
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public DevConfig getDevConfig() {
		// Hibernate loads an embedded value whose columns are all null as null.
		if (devConfig == null) devConfig = new DevConfig();
		return devConfig;
	}
}
