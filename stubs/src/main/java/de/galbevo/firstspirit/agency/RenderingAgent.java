// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;

import java.util.Map;

public interface RenderingAgent {
	SpecialistType<RenderingAgent> TYPE = new SpecialistType<>("RenderingAgent");

	/** A renderer of the template source. */
	Renderer createRenderer(String source);

	interface Renderer {
		Renderer linkRoot(PageRef pageRef);

		/** Names and their values that the source can use. */
		Renderer additionalContext(Map<String, Object> context);

		Renderer language(Language language);

		Renderer redirectTemplateLogToDefaultLog();

		Renderer webedit();

		String render();
	}
}
