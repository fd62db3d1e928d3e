// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

public interface SpecialistsBroker {
	/** Returns the specialist of the type; throws IllegalStateException when the broker has none. */
	<S> S requireSpecialist(SpecialistType<S> type);
}
