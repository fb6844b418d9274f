// Stand-in for the host: the partition entity: an id and a name.
package z9.om;

import javax.persistence.*;

@Entity
@Table(name = "dev_partition")
public class Partition {
	@Id @GeneratedValue private Long id;
	private String name;

	public Long getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
