// Stand-in for the host: a camera device.
package z9.om.dev.types;

import javax.persistence.Entity;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Camera extends Dev {
	public Camera() { setDevType(DevType.CAMERA); }
}
