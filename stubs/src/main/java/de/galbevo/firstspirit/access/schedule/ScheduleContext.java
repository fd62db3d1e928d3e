// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.schedule;

/** What a schedule task saw before server 5.2.202: the folder of the generated files among it. */
public interface ScheduleContext {
	String getPath();
}
