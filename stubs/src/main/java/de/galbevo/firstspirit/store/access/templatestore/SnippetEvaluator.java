// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.RenderingAgent;
import de.galbevo.firstspirit.forms.FormData;

import java.util.HashMap;
import java.util.Map;

/** Computes the header of a template's snippet for an element's form data. */
public class SnippetEvaluator {
	private final Snippet _snippet;
	private final BaseContext _context;
	private final Map<String, Object> _names = new HashMap<>();

	/** The names of additionalContext, if given, can be used in the snippet too. */
	public SnippetEvaluator(Snippet snippet, BaseContext context, Map<String, Object> additionalContext) {
		_snippet = snippet;
		_context = context;
		if (additionalContext != null) {
			_names.putAll(additionalContext);
		}
	}

	/** The header, with the form's fields by name; null when it comes out empty. */
	public String getHeader(FormData formData, Language language, Store.Type storeType) {
		final Map<String, Object> names = new HashMap<>(_names);
		for (GomFormElement field : formData.getForm().forms()) {
			names.put(field.name(), formData.get(language, field.name()).get());
		}
		final String header = _context.requireSpecialist(RenderingAgent.TYPE)
			.createRenderer("$CMS_VALUE(" + _snippet.getHeader() + ")$").additionalContext(names).language(language).render();
		return header.isEmpty() ? null : header;
	}
}
