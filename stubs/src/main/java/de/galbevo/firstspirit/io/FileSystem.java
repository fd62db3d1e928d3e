// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.io;

public interface FileSystem<H extends FileHandle> {
	/** The handle of the file of that path, whether it exists or not. */
	H obtain(String path);
}
