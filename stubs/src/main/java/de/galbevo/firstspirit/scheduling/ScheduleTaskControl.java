// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;

/** One task of a running schedule. */
public interface ScheduleTaskControl {
	String getName();

	RunState getState();

	/** The aspect of that type, or null when the task has none. */
	<A> A getAspect(ApplicationAspectType<A> type);
}
