// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store;

/** A store element that was referred to can no longer be had. */
public class ElementUnavailableException extends Exception {
	private final String _uid;

	public ElementUnavailableException(String uid) {
		super("Element unavailable: " + uid);
		_uid = uid;
	}

	public String getUid() {
		return _uid;
	}
}
