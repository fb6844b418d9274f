// Stand-in for the host: a refused cross authentication.
package z9.drivers.video;

public class VideoCrossAuthenticationException extends Exception {
	public VideoCrossAuthenticationException(String message) { super(message); }
}
