// Stand-in for the server's API, written from this project's callers.
package de.galbevo.common.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public final class Streams {
	private Streams() {
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] toByteArray(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	public static String toString(InputStream in, String encoding) throws IOException {
		return new String(toByteArray(in), encoding);
	}

	public static String toBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
