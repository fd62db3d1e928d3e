// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;

public interface EditorValue {
	/** The one language of values that don't depend on a language. */
	Language SOLE_LANGUAGE = new Language("*");
}
