// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling.aspects;

/** The aspect of a task that generates files. */
public interface Generating {
	ApplicationAspectType<Generating> TYPE = new ApplicationAspectType<>("Generating");
}
