// Stand-in for the server's API, written from this project's callers.
package de.galbevo.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtilities {
	private FileUtilities() {
	}

	public static void writeFile(File file, String encoding, String content) throws IOException {
		Files.write(file.toPath(), content.getBytes(encoding));
	}
}
