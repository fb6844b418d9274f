// Stand-in for the host: an object that belongs to an account.
package z9.om;

public interface AccountLinked {
	Account getAccount();

	void setAccount(Account account);
}
