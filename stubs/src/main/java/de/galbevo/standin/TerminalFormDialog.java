// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.standin.FormEngine.Value;
import de.galbevo.standin.FormEngine.Values;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * The form dialog in the terminal: prints the title and each field with its value (and its
 * entries), then reads one line per field. An empty line keeps the value, "-" clears it, "cancel"
 * cancels the dialog. Toggles take yes or no, check boxes their entries separated by spaces, text
 * areas \n for a line break. Catalog and index fields are shown, not asked. Rules are kept, not
 * evaluated.
 */
public class TerminalFormDialog implements ShowFormDialogOperation {
	private final BufferedReader _in;
	private final PrintStream _out;
	private String _title = "";
	private FormData _formData;
	private FormData _defaults;
	private String _ruleset;

	public TerminalFormDialog(BufferedReader in, PrintStream out) {
		_in = in;
		_out = out;
	}

	@Override
	public void setTitle(String title) {
		_title = title;
	}

	@Override
	public void setFormData(FormData formData) {
		_formData = formData;
	}

	@Override
	public void setDefaults(FormData defaults) {
		_defaults = defaults;
	}

	@Override
	public void setRuleset(String ruleset) {
		_ruleset = ruleset;
	}

	@Override
	public void setValidation(boolean validation) {
	}

	@Override
	public void setMultiLanguage(boolean multiLanguage) {
	}

	@Override
	public FormData perform(Form form, List<Language> languages) {
		final Values result = _formData == null ? (Values) form.createFormData() : ((Values) _formData).copy();
		_out.println("== " + _title + " == (empty line keeps a value, - clears it, cancel cancels)");
		for (GomFormElement field : result.getForm().forms()) {
			final Value value = result.get(null, field.name());
			if (value.isEmpty() && _defaults != null) {
				value.set(_defaults.get(null, field.name()).get());
			}
			final List<String> entries = value.getField().entries();
			_out.println(field.name() + " [" + value.get() + "]" + (entries.isEmpty() ? "" : " of " + entries));
			if (!field.getGomElementTag().startsWith("FS_")) {
				String line = readLine();
				for (; line != null && !line.equals("cancel") && !set(value, line); line = readLine()) {
					_out.println("  not a value of " + field.getGomElementTag() + ", again:");
				}
				if (line == null || line.equals("cancel")) {
					_out.println("cancelled");
					return null;
				}
			}
		}
		return result;
	}

	/** Sets the value the line gives; false when the line doesn't fit the field. */
	private static boolean set(Value value, String line) {
		try {
			if (!line.isEmpty()) {
				value.set(line.equals("-") ? null : parse(value.getField().getGomElementTag(), line.trim()));
			}
			return true;
		} catch (IllegalArgumentException | ClassCastException | InappropriateValueException e) {
			return false;
		}
	}

	private static Object parse(String tag, String line) {
		switch (tag) {
		case "CMS_INPUT_NUMBER":
			return line.matches("-?\\d+") ? (Number) Long.valueOf(line) : (Number) Double.valueOf(line);
		case "CMS_INPUT_TOGGLE":
			if (!line.matches("yes|no|true|false")) {
				throw new IllegalArgumentException(line);
			}
			return line.equals("yes") || line.equals("true");
		case "CMS_INPUT_CHECKBOX":
			return Arrays.asList(line.split("\\s+"));
		case "CMS_INPUT_TEXTAREA":
			return line.replace("\\n", "\n");
		default:
			return line;
		}
	}

	private String readLine() {
		_out.print("> ");
		_out.flush();
		try {
			return _in.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
