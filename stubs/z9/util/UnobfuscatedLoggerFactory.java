// Stand-in for the host: hands out a Log4j logger.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UnobfuscatedLoggerFactory {
	public static Logger getLogger(Class<?> cls, String packageName, String className) {
		return LogManager.getLogger(cls);
	}
}
