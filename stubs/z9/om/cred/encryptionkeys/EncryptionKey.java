// Stand-in for the host: a stored key or token.
package z9.om.cred.encryptionkeys;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class EncryptionKey {
	@Id @GeneratedValue private Long id;
	private String type;
	private int size;
	private String keyIdentifier;
	@Column(length = 8192) private byte[] bytes;
	@ManyToOne private Account account;

	protected EncryptionKey() {
	}

	public EncryptionKey(String type, int size, String keyIdentifier, byte[] bytes) {
		this.type = type;
		this.size = size;
		this.keyIdentifier = keyIdentifier;
		this.bytes = bytes;
	}

	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] bytes) { this.bytes = bytes; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public String getKeyIdentifier() { return keyIdentifier; }
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }
}
