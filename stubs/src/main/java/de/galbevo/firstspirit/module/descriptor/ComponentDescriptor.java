// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.module.descriptor;

/** A component of a module, as its module.xml names it. */
public class ComponentDescriptor {
	private final String _name;

	public ComponentDescriptor(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _name + "]";
	}
}
