// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.forms;

public class InappropriateValueException extends RuntimeException {
	public InappropriateValueException(String message) {
		super(message);
	}
}
