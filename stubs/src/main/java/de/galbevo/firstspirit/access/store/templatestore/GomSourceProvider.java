// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.forms.FormData;

/** A template with a form definition. */
public interface GomSourceProvider extends IDProvider {
	/** The form definition's source. */
	String getGomSource();

	/** Form data holding the default values of the form; its form names the fields. */
	FormData getFormDefaults();
}
