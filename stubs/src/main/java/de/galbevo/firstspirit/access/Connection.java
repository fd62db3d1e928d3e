// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;

public interface Connection {
	void connect() throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException;

	boolean isConnected();

	void disconnect() throws IOException;

	void close() throws IOException;

	SpecialistsBroker getBroker();

	/** The project of that name, or null when the server has none. */
	Project getProjectByName(String name);
}
