// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;

public interface LanguageAgent {
	SpecialistType<LanguageAgent> TYPE = new SpecialistType<>("LanguageAgent");

	Language getMasterLanguage();
}
