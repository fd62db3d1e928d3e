// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.List;

/** A form definition: its fields in order. */
public interface GomEditorProvider {
	List<GomFormElement> forms();

	/** The field of that name, or null. */
	GomFormElement findEditor(String name);
}
