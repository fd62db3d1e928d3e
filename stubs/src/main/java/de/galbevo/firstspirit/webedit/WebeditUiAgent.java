// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.webedit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistType;

import java.util.Locale;

public interface WebeditUiAgent {
	SpecialistType<WebeditUiAgent> TYPE = new SpecialistType<>("WebeditUiAgent");

	/** The language of the content shown. */
	Language getPreviewLanguage();

	/** The language of names and labels. */
	Language getDisplayLanguage();

	/** The locale of the client's user interface. */
	Locale getLocale();
}
