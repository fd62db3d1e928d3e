// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore;

public interface Snippet {
	/** The expression whose value is the header of an element of the template. */
	String getHeader();
}
