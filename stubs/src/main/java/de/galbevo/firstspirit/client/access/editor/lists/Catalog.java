// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.client.access.editor.lists;

import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.forms.FormData;

import java.util.List;

/** The value of an FS_CATALOG field. */
public interface Catalog extends List<Catalog.Card> {
	/** A new card of the template holding the form data; it is not added. */
	Card create(Template template, FormData formData);

	interface Card {
		Template getTemplate() throws ElementUnavailableException;

		FormData getItem();

		void loadItem(FormData formData);
	}
}
