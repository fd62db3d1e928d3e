// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistType;

public interface ModuleAgent {
	SpecialistType<ModuleAgent> TYPE = new SpecialistType<>("ModuleAgent");

	/** The class of that name as a subtype of the given type, or null when the modules have none. */
	<T> Class<? extends T> getTypeForName(String name, Class<T> type);
}
