// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.Store;

public interface StoreAgent {
	SpecialistType<StoreAgent> TYPE = new SpecialistType<>("StoreAgent");

	Store getStore(Store.Type type);
}
