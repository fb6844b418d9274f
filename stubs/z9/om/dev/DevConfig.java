// Stand-in for the host: a device's embedded configuration.
package z9.om.dev;

import javax.persistence.Embeddable;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class DevConfig {
	private DevCreationTemplateType devCreationTemplateType;
	private DevAuthenticationType authenticationType;

	public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
	public void setDevCreationTemplateType(DevCreationTemplateType type) { this.devCreationTemplateType = type; }
	public DevAuthenticationType getAuthenticationType() { return authenticationType; }
	public void setAuthenticationType(DevAuthenticationType type) { this.authenticationType = type; }
}
