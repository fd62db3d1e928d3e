// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.access.BaseContext;

import java.util.List;

/** Adds scripts and stylesheets, from the module's class path, to the web client's page. */
public interface ClientResourcePlugin {
	void setUp(BaseContext context);

	void tearDown();

	List<String> getScriptUrls();

	List<String> getStylesheetUrls();
}
