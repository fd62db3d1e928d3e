// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.InputStream;

public interface FileHandle {
	/** Writes the stream's content to the file and closes the stream. */
	void save(InputStream in) throws IOException;
}
