// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.store.IDProvider;

public interface PageRef extends IDProvider {
}
