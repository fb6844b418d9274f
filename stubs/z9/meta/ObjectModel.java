// Stand-in for the host: object-model helpers.
package z9.meta;

import org.hibernate.Hibernate;

public final class ObjectModel {
	/** Unproxies a Hibernate proxy, then casts. */
	public static <T> T proxySafeCast(Object obj, Class<T> cls) { return cls.cast(Hibernate.unproxy(obj)); }
}
