// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store;

public interface Store {
	enum Type {
		PAGESTORE, SITESTORE, TEMPLATESTORE
	}
}
