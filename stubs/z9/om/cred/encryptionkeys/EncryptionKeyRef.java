// Stand-in for the host: a reference to an EncryptionKey by its identifier.
package z9.om.cred.encryptionkeys;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class EncryptionKeyRef {
	@Id @GeneratedValue private Long id;
	private String keyIdentifier;
	@ManyToOne private Account account;

	protected EncryptionKeyRef() {
	}

	public EncryptionKeyRef(EncryptionKey key) { this.keyIdentifier = key.getKeyIdentifier(); }

	public String getKeyIdentifier() { return keyIdentifier; }
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }
}
