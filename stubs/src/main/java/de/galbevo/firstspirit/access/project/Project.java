// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.project;

public interface Project {
	String getName();
}
