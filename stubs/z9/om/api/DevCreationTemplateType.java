// Stand-in for the host: the kinds of device a creation template makes, each with its device model.
package z9.om.api;

import z9.om.dev.DevMod;

public enum DevCreationTemplateType {
	VMS_VERKADA(DevMod.VMS_VERKADA);

	private final DevMod devMod;

	DevCreationTemplateType(DevMod devMod) { this.devMod = devMod; }

	public DevMod getDevMod() { return devMod; }
}
