// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.OperationAgent.OperationType;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;

import java.util.List;

/** A dialog that edits form data. */
public interface ShowFormDialogOperation {
	OperationType<ShowFormDialogOperation> TYPE = new OperationType<>("ShowFormDialogOperation");

	void setTitle(String title);

	/** The values the dialog starts with. */
	void setFormData(FormData formData);

	/** Values for the fields that setFormData leaves empty. */
	void setDefaults(FormData defaults);

	void setRuleset(String ruleset);

	void setValidation(boolean validation);

	void setMultiLanguage(boolean multiLanguage);

	/** The edited values, or null when the dialog was cancelled. */
	FormData perform(Form form, List<Language> languages);
}
