// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

/** Names a kind of specialist that a broker hands out. */
public final class SpecialistType<S> {
	private final String _name;

	public SpecialistType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
