// Stand-in for the host: hands out a credential with which a client reaches a VMS's video.
package z9.drivers.video;

import org.hibernate.Session;
import z9.om.dev.types.VMS;

public interface VideoCrossAuthenticator {
	String crossAuthenticate(VMS vms, String method, Session session) throws Exception;
}
