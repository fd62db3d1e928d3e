// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;

import java.util.Locale;

/** A kind of schedule task that users can add to a schedule. */
public interface ScheduleTaskApplication<T extends ScheduleTaskData> {
	<A> A getAspect(ApplicationAspectType<A> aspect);

	String getName(Locale locale);

	String getDescription(Locale locale);

	boolean isApplicable(ScheduleTaskDefinitionContext context);

	T createData();

	ScheduleTaskExecutor<T> getExecutor();
}
