// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.Language;

/** A store element with a uid. */
public interface IDProvider {
	enum UidType {
		LINK_TEMPLATE, SCRIPT, SECTION_TEMPLATE, PAGE_TEMPLATE, TABLE_TEMPLATE, PAGE, PAGE_REF
	}

	String getUid();

	String getDisplayName(Language language);
}
