// Stand-in for the server's API, written from this project's callers.
package de.galbevo.common.base;

/** Writes log lines to standard error, tagged with the level and the logging class. */
public final class Logging {
	private Logging() {
	}

	private static void log(String level, String message, Throwable t, Class<?> category) {
		System.err.println(level + " [" + category.getSimpleName() + "] " + message);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public static void logTrace(String message, Class<?> category) {
		if (Boolean.getBoolean("fs.log.debug")) {
			log("TRACE", message, null, category);
		}
	}

	public static void logDebug(String message, Class<?> category) {
		if (Boolean.getBoolean("fs.log.debug")) {
			log("DEBUG", message, null, category);
		}
	}

	public static void logInfo(String message, Class<?> category) {
		log("INFO", message, null, category);
	}

	public static void logWarning(String message, Class<?> category) {
		log("WARN", message, null, category);
	}

	public static void logError(String message, Class<?> category) {
		log("ERROR", message, null, category);
	}

	public static void logError(String message, Throwable t, Class<?> category) {
		log("ERROR", message, t, category);
	}
}
