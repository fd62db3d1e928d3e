// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.aspects;

public final class TaskAspectType<A> {
	private final String _name;

	public TaskAspectType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
