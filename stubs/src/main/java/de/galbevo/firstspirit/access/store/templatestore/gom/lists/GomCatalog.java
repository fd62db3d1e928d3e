// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

import java.util.List;

/** An FS_CATALOG field: a list of cards, each made from one of its templates. */
public interface GomCatalog extends GomFormElement {
	/** The label for the language abbreviation, or null when it has none. */
	String label(String languageAbbreviation);

	IDProvider.UidType templatesUidType();

	/** The uids of the card templates. */
	List<String> templates();
}
