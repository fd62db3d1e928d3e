// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.agency.SpecialistType;

/** What a schedule task used before server 5.2.202. */
public interface LegacySchedulingAgent {
	SpecialistType<LegacySchedulingAgent> TYPE = new SpecialistType<>("LegacySchedulingAgent");

	ScheduleContext getOriginalContext();
}
