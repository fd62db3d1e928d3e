// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.module.descriptor;

public class ProjectAppDescriptor extends ComponentDescriptor {
	public ProjectAppDescriptor(String name) {
		super(name);
	}
}
