// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.forms.Form;

public interface FormsAgent {
	SpecialistType<FormsAgent> TYPE = new SpecialistType<>("FormsAgent");

	/** The form of the definition's source. */
	Form getForm(String formDefinition);
}
