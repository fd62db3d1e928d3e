// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.aspects;

import java.util.HashMap;
import java.util.Map;

public class ApplicationAspectMap {
	private final Map<ApplicationAspectType<?>, Object> _aspects = new HashMap<>();

	public <A> void put(ApplicationAspectType<A> type, A aspect) {
		_aspects.put(type, aspect);
	}

	/** The aspect of that type, or null. */
	@SuppressWarnings("unchecked")
	public <A> A get(ApplicationAspectType<A> type) {
		return (A) _aspects.get(type);
	}
}
