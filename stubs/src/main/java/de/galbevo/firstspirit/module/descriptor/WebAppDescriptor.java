// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.module.descriptor;

public class WebAppDescriptor extends ComponentDescriptor {
	public WebAppDescriptor(String name) {
		super(name);
	}
}
