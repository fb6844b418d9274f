// Stand-in for the host: device platforms.
package z9.om.dev;

public enum DevPlatform {
	VIDEO_VERKADA("verkada:");

	private final String externalIdPrefix;

	DevPlatform(String externalIdPrefix) { this.externalIdPrefix = externalIdPrefix; }

	public String getExternalIdPrefix() { return externalIdPrefix; }
}
