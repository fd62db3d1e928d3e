// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.module.descriptor;

public class ServiceDescriptor extends ComponentDescriptor {
	public ServiceDescriptor(String name) {
		super(name);
	}
}
