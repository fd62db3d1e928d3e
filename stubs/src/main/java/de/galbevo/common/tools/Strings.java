// Stand-in for the server's API, written from this project's callers.
package de.galbevo.common.tools;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class Strings {
	private Strings() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Joins the string forms of the items with the separator. */
	public static String implode(Iterable<?> items, String separator) {
		return StreamSupport.stream(items.spliterator(), false).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
