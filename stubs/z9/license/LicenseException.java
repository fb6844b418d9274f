// Stand-in for the host: a refused licence check.
package z9.license;

public class LicenseException extends Exception {
	public LicenseException(String message) { super(message); }
}
