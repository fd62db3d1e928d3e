// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;

/** The values of a form's fields. */
public interface FormData {
	/** The field of that name; the stand-in keeps one value for all languages. */
	FormField<?> get(Language language, String fieldName);

	GomEditorProvider getForm();
}
