// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

public interface ScheduleTaskFormFactory<T extends ScheduleTaskData> {
	ScheduleTaskForm<T> createForm(SpecialistsBroker broker);
}
