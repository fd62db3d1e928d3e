// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.script;

public class ExecutionException extends RuntimeException {
	public ExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
