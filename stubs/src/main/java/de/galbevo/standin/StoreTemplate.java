// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.forms.FormData;

import java.util.Map;

/**
 * A template of the store: its form, default values, snippet header and display names. Made with
 * an executable, it is a script.
 */
public class StoreTemplate implements Template, Script {
	private final String _uid;
	private final UidType _uidType;
	private final Map<Language, String> _displayNames;
	private final String _gomSource;
	private final FormEngine.Values _formDefaults;
	private final String _snippetHeader;
	private Executable _executable;
	private boolean _available = true;

	public StoreTemplate(String uid, UidType uidType, Map<Language, String> displayNames, String gomSource, String snippetHeader) {
		_uid = uid;
		_uidType = uidType;
		_displayNames = displayNames;
		_gomSource = gomSource;
		_formDefaults = new FormEngine().getForm(gomSource).createFormData();
		_snippetHeader = snippetHeader;
	}

	/** A script of the template store with an empty form, running the executable. */
	public static StoreTemplate script(String uid, Executable executable) {
		final StoreTemplate script = new StoreTemplate(uid, UidType.SCRIPT, Map.of(), "<form/>", "");
		script._executable = executable;
		return script;
	}

	@Override
	public Executable getExecutable(TemplateSet templateSet) {
		return _executable;
	}

	public UidType getUidType() {
		return _uidType;
	}

	/** Whether the template is still in the store; elements made from a removed one can't reach it. */
	public boolean isAvailable() {
		return _available;
	}

	void remove() {
		_available = false;
	}

	@Override
	public String getUid() {
		return _uid;
	}

	@Override
	public String getDisplayName(Language language) {
		return _displayNames.getOrDefault(language, _uid);
	}

	@Override
	public String getGomSource() {
		return _gomSource;
	}

	@Override
	public FormEngine.Values getFormDefaults() {
		return _formDefaults;
	}

	@Override
	public String getRulesetDefinition() {
		return "<RULES/>";
	}

	@Override
	public Snippet getSnippet() {
		return () -> _snippetHeader;
	}

	/** A page or section made from this template, with its own form data. */
	public Element createElement(String uid, String name, Map<Language, String> displayNames) {
		return new Element(uid, name, displayNames, _formDefaults.copy());
	}

	public static final class Element implements de.galbevo.firstspirit.access.store.pagestore.DataProvider,
		de.galbevo.firstspirit.access.store.sitestore.PageRef {
		private final String _uid;
		private final String _name;
		private final Map<Language, String> _displayNames;
		private final FormData _formData;

		Element(String uid, String name, Map<Language, String> displayNames, FormData formData) {
			_uid = uid;
			_name = name;
			_displayNames = displayNames;
			_formData = formData;
		}

		@Override
		public String getUid() {
			return _uid;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public String getDisplayName(Language language) {
			return _displayNames.getOrDefault(language, _name);
		}

		@Override
		public FormData getFormData() {
			return _formData;
		}
	}
}
