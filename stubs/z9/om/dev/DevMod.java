// Stand-in for the host: device models, each with its platform.
package z9.om.dev;

public enum DevMod {
	VMS_VERKADA(DevPlatform.VIDEO_VERKADA);

	private final DevPlatform devPlatform;

	DevMod(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

	public DevPlatform getDevPlatform() { return devPlatform; }
}
