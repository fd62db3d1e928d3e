// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.TemplateSet;

import java.util.List;

public interface ProjectAgent {
	SpecialistType<ProjectAgent> TYPE = new SpecialistType<>("ProjectAgent");

	List<TemplateSet> getTemplateSets();
}
