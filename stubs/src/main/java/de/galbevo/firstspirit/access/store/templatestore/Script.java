// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;

/** A script of the template store; like a template it has a form. */
public interface Script extends GomSourceProvider {
	UidType UID_TYPE = UidType.SCRIPT;

	/** The script's code for the template set. */
	Executable getExecutable(TemplateSet templateSet);
}
