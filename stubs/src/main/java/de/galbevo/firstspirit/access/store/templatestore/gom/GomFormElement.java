// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore.gom;

/** One field of a form definition. */
public interface GomFormElement {
	String name();

	/** The tag of the field's definition, such as CMS_INPUT_NUMBER. */
	String getGomElementTag();
}
