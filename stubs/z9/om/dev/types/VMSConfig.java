// Stand-in for the host: a VMS's embedded login and key reference.
package z9.om.dev.types;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;

@Embeddable
public class VMSConfig {
	private String username;
	private String password;
	@ManyToOne private EncryptionKeyRef encryptionKeyRef;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
	public void setEncryptionKeyRef(EncryptionKeyRef ref) { this.encryptionKeyRef = ref; }
}
