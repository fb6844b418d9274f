// Stand-in for the host: keeps device names unique.
package z9.db;

import org.hibernate.Session;
import z9.om.dev.Dev;

public final class UniqueNameHelper {
	/** While another Dev has the name, appends " (2)", " (3)", ... */
	public static void ensureNameUnique_Dev(Dev dev, Session session) {
		String base = dev.getName();
		for (int n = 2; isTaken(dev, session); n++) dev.setName(base + " (" + n + ")");
	}

	private static boolean isTaken(Dev dev, Session session) {
		return session.createQuery("select d.id from Dev d where d.name = :name", Long.class)
			.setParameter("name", dev.getName()).list().stream().anyMatch(id -> !id.equals(dev.getId()));
	}
}
