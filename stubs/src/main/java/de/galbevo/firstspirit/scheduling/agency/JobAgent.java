// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.firstspirit.agency.SpecialistType;

public interface JobAgent {
	SpecialistType<JobAgent> TYPE = new SpecialistType<>("JobAgent");

	/** The folder of the files that the schedule generated. */
	String getFolderPath();

	/** Ends the schedule after the running task. */
	void abort();
}
