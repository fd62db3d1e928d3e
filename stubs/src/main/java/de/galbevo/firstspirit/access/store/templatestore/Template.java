// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore;

public interface Template extends GomSourceProvider {
	String getRulesetDefinition();

	Snippet getSnippet();
}
