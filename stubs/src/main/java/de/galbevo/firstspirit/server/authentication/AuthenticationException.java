// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.server.authentication;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
}
