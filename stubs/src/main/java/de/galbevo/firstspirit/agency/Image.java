// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

/** An image as the client shows it: made from a URL or from an icon, which it keeps. */
public interface Image<T> {
	T getSource();
}
