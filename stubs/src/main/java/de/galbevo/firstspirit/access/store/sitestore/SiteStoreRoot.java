// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.store.Store;

import java.util.LinkedList;

public interface SiteStoreRoot extends Store {
	/** The children of that type, in store order; with recursive, the children of children too. */
	<T> LinkedList<T> getChildren(Class<T> type, boolean recursive);
}
