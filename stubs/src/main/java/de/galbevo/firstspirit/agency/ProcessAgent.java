// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Starts processes on the server. */
public interface ProcessAgent {
	SpecialistType<ProcessAgent> TYPE = new SpecialistType<>("ProcessAgent");

	ProcessBuilder getBuilder();

	interface ProcessBuilder {
		ProcessBuilder command(List<String> command);

		/** Sends each line the process writes to the log, after the prefix. */
		ProcessBuilder redirectOutput(String logPrefix);

		Map<String, String> environment();

		Process start() throws IOException;
	}
}
