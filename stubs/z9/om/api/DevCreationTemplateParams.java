// Stand-in for the host: what a caller asks of a device creation template.
package z9.om.api;

import org.hibernate.Session;
import z9.om.dev.Dev;
import z9.om.dev.DevAuthenticationType;
import z9.om.evt.EvtDevRef;

public class DevCreationTemplateParams {
	private final DevCreationTemplateType type;
	private DevAuthenticationType authenticationType;
	private EvtDevRef physicalParent;

	public DevCreationTemplateParams(DevCreationTemplateType type) { this.type = type; }

	public DevCreationTemplateType getType() { return type; }
	public void setAuthenticationType(DevAuthenticationType type) { this.authenticationType = type; }
	public EvtDevRef getPhysicalParent() { return physicalParent; }
	public void setPhysicalParent(EvtDevRef physicalParent) { this.physicalParent = physicalParent; }

	/** Copies what the params carry onto the dev. */
	public void applyTo(Dev dev, Session session) {
		if (authenticationType != null) dev.getDevConfig().setAuthenticationType(authenticationType);
	}
}
