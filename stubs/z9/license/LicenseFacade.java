// Stand-in for the host: the licence check. No licence is installed, so it always refuses, whatever is set.
package z9.license;

public final class LicenseFacade {
	/** The licensed count of [quantifiable], or null for no limit: never granted here. */
	public static Integer verify(Quantifiable quantifiable, boolean flag) throws LicenseException {
		throw new LicenseException("No licence installed for " + quantifiable);
	}
}
