// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

public interface ScheduleTaskExecutionContext extends SpecialistsBroker {
	void logDebug(String message);

	void logInfo(String message);

	void logWarning(String message);

	void logError(String message);

	void logError(String message, Throwable t);
}
