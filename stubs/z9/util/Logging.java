// Stand-in for the host: log prefixes.
package z9.util;

import z9.om.AccountLinked;
import z9.om.dev.Dev;

public final class Logging {
	/** A short "[name] " prefix: the dev's name, else the account's. */
	public static String logPrefix(AccountLinked linked) {
		String name = linked instanceof Dev ? ((Dev) linked).getName()
			: linked.getAccount() == null ? null : linked.getAccount().getName();
		return "[" + name + "] ";
	}
}
