// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

public interface StoreElementAgent {
	SpecialistType<StoreElementAgent> TYPE = new SpecialistType<>("StoreElementAgent");

	/** The element of that uid and type, or null; release is not kept apart in the stand-in. */
	IDProvider loadStoreElement(String uid, IDProvider.UidType uidType, boolean release);
}
