// Stand-in for the host: whether validation runs without a user to ask; a flag only.
package z9.validation;

public final class HeadlessValidationMgr {
	private static volatile Boolean headless = false;

	public static void setHeadless(Boolean value) { headless = value; }
}
