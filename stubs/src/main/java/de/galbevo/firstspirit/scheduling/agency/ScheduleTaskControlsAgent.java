// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;

import java.util.List;

public interface ScheduleTaskControlsAgent {
	SpecialistType<ScheduleTaskControlsAgent> TYPE = new SpecialistType<>("ScheduleTaskControlsAgent");

	/** The tasks before the running one, in schedule order. */
	List<ScheduleTaskControl> getControlsOfPrecedentTasks();
}
