// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

/** The settings of a schedule task, kept with the schedule. */
public interface ScheduleTaskData {
}
