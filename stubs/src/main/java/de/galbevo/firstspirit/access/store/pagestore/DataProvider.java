// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.forms.FormData;

/** A store element whose content is form data, such as a page or a section. */
public interface DataProvider extends IDProvider {
	String getName();

	FormData getFormData();
}
