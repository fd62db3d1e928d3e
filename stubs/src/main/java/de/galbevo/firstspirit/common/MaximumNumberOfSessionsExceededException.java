// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.common;

public class MaximumNumberOfSessionsExceededException extends Exception {
	public MaximumNumberOfSessionsExceededException(String message) {
		super(message);
	}
}
