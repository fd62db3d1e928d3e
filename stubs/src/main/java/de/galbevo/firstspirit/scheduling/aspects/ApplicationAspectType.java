// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.aspects;

public final class ApplicationAspectType<A> {
	private final String _name;

	public ApplicationAspectType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
