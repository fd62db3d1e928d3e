// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access;

import de.galbevo.standin.ModuleServer;

import java.nio.file.Path;

/** Connects to the stand-in server whose folder the system property standin.server.dir names. */
public final class ConnectionManager {
	public static final int HTTP_MODE = 1;
	public static final int SOCKET_MODE = 3;

	private ConnectionManager() {
	}

	/** A connection, not yet connected, to the server at host and port in the mode, as the user. */
	public static Connection getConnection(String host, int port, int mode, String user, String password) {
		final String folder = System.getProperty(ModuleServer.FOLDER_PROPERTY);
		return new ModuleServer(folder == null ? null : Path.of(folder), host, port, mode, user);
	}
}
