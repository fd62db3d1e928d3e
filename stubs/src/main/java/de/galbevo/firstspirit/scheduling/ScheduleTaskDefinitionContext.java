// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

public interface ScheduleTaskDefinitionContext {
	boolean hasProject();
}
