// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.module.descriptor;

public class ModuleDescriptor {
	private final String _name;
	private final String _version;
	private final ComponentDescriptor[] _components;

	public ModuleDescriptor(String name, String version, ComponentDescriptor[] components) {
		_name = name;
		_version = version;
		_components = components;
	}

	public String getName() {
		return _name;
	}

	/** The same name as getName. */
	public String getModuleName() {
		return _name;
	}

	public String getVersion() {
		return _version;
	}

	public ComponentDescriptor[] getComponents() {
		return _components;
	}
}
