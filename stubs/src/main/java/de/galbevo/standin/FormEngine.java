// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalog;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses the plain form definitions this project ships: a root element whose child elements are
 * the fields, each with the attributes name and label. Choice fields list ENTRY value="..."
 * children, FS_CATALOG fields TEMPLATE uid="..." children (section templates).
 */
public class FormEngine implements FormsAgent {
	private static final Map<String, Class<?>> VALUE_TYPES = Map.of("CMS_INPUT_TEXT", String.class,
		"CMS_INPUT_TEXTAREA", String.class, "CMS_INPUT_NUMBER", Number.class, "CMS_INPUT_TOGGLE", Boolean.class,
		"CMS_INPUT_CHECKBOX", Set.class, "CMS_INPUT_COMBOBOX", Option.class, "FS_CATALOG", Catalog.class,
		"FS_INDEX", Index.class);

	@Override
	public Definition getForm(String formDefinition) {
		try {
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(formDefinition))).getDocumentElement();
			final List<GomFormElement> fields = new ArrayList<>();
			for (Element field : children(root, null)) {
				if (!VALUE_TYPES.containsKey(field.getTagName())) {
					throw new IllegalArgumentException("Unknown field type " + field.getTagName());
				}
				fields.add(new Field(field.getTagName(), field.getAttribute("name"), field.getAttribute("label"),
					attributes(field, "ENTRY", "value"), attributes(field, "TEMPLATE", "uid")));
			}
			return new Definition(fields);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Form definition not readable: " + e.getMessage(), e);
		}
	}

	private static List<Element> children(Element parent, String tag) {
		final List<Element> children = new ArrayList<>();
		final NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node node = nodes.item(i);
			if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static List<String> attributes(Element parent, String tag, String attribute) {
		final List<String> values = new ArrayList<>();
		for (Element child : children(parent, tag)) {
			values.add(child.getAttribute(attribute));
		}
		return values;
	}

	/** A form: its fields in order. */
	public static final class Definition implements Form, GomEditorProvider {
		private final List<GomFormElement> _fields;

		Definition(List<GomFormElement> fields) {
			_fields = fields;
		}

		@Override
		public Values createFormData() {
			return new Values(this);
		}

		@Override
		public List<GomFormElement> forms() {
			return _fields;
		}

		@Override
		public Field findEditor(String name) {
			return (Field) _fields.stream().filter(f -> f.name().equals(name)).findFirst().orElse(null);
		}
	}

	/** One field; every field answers as a catalog does, only FS_CATALOG fields have templates. */
	public static final class Field implements GomCatalog {
		private final String _tag;
		private final String _name;
		private final String _label;
		private final List<String> _entries;
		private final List<String> _templates;

		Field(String tag, String name, String label, List<String> entries, List<String> templates) {
			_tag = tag;
			_name = name;
			_label = label;
			_entries = entries;
			_templates = templates;
		}

		@Override
		public String name() {
			return _name;
		}

		@Override
		public String getGomElementTag() {
			return _tag;
		}

		@Override
		public String label(String languageAbbreviation) {
			// The languageAbbreviation is ignored here, so every language gets the same label. The
			// server's form elements keep a label per language. An empty or missing label
			// attribute gives null for every language.
			return _label.isEmpty() ? null : _label;
		}

		@Override
		public IDProvider.UidType templatesUidType() {
			return IDProvider.UidType.SECTION_TEMPLATE;
		}

		@Override
		public List<String> templates() {
			return _templates;
		}

		public List<String> entries() {
			return _entries;
		}

		Class<?> valueType() {
			return VALUE_TYPES.get(_tag);
		}

		Option option(Object value) {
			final String key = value instanceof Option ? ((Option) value).getKey() : String.valueOf(value);
			if (!_entries.contains(key)) {
				throw new InappropriateValueException("Field " + _name + " has no entry " + key);
			}
			return new Option(key, key);
		}
	}

	/** The values of a form; one value per field, whatever the language. */
	public static final class Values implements FormData {
		private final Definition _definition;
		private final Map<String, Value> _values = new LinkedHashMap<>();

		Values(Definition definition) {
			_definition = definition;
			for (GomFormElement field : definition.forms()) {
				_values.put(field.name(), new Value((Field) field));
			}
		}

		@Override
		public Value get(Language language, String fieldName) {
			final Value value = _values.get(fieldName);
			if (value == null) {
				throw new IllegalArgumentException("The form has no field " + fieldName);
			}
			return value;
		}

		@Override
		public Definition getForm() {
			return _definition;
		}

		/** New values of the same form holding the same values. */
		public Values copy() {
			final Values copy = _definition.createFormData();
			_values.forEach((name, value) -> copy.get(null, name).set(value.get()));
			return copy;
		}

		@Override
		public String toString() {
			return _values.values().toString();
		}
	}

	public static final class Value implements FormField<Object> {
		private final Field _field;
		private Object _value;

		Value(Field field) {
			_field = field;
			set(null);
		}

		public Field getField() {
			return _field;
		}

		@Override
		public String getName() {
			return _field.name();
		}

		@Override
		public Class<?> getType() {
			return _field.valueType();
		}

		@Override
		public Object get() {
			return _value;
		}

		/** True without a value, or with an empty text, set or list. */
		public boolean isEmpty() {
			return _value == null || "".equals(_value) || _value instanceof Collection && ((Collection<?>) _value).isEmpty();
		}

		@Override
		public void set(Object value) {
			switch (_field.getGomElementTag()) {
			case "CMS_INPUT_NUMBER":
				final Number number = (Number) value;
				_value = number == null || number.doubleValue() != Math.rint(number.doubleValue())
					? number : Long.valueOf(number.longValue());
				break;
			case "CMS_INPUT_CHECKBOX":
				final Set<Option> options = new LinkedHashSet<>();
				for (Object option : value == null ? List.of() : (Collection<?>) value) {
					options.add(_field.option(option));
				}
				_value = options;
				break;
			case "CMS_INPUT_COMBOBOX":
				_value = value == null ? null : _field.option(value);
				break;
			case "FS_CATALOG":
				_value = value == null ? new CatalogValue() : (Catalog) value;
				break;
			case "FS_INDEX":
				_value = value == null ? new IndexValue() : (Index) value;
				break;
			default:
				_value = _field.valueType().cast(value);
			}
		}

		@Override
		public String toString() {
			return getName() + "=" + _value;
		}
	}

	/** The cards of an FS_CATALOG field. */
	public static final class CatalogValue extends ArrayList<Catalog.Card> implements Catalog {
		@Override
		public Card create(Template template, FormData formData) {
			return new CardValue(template, formData);
		}
	}

	static final class CardValue implements Catalog.Card {
		private final Template _template;
		private FormData _item;

		CardValue(Template template, FormData item) {
			_template = template;
			_item = item;
		}

		@Override
		public Template getTemplate() throws ElementUnavailableException {
			if (_template instanceof StoreTemplate && !((StoreTemplate) _template).isAvailable()) {
				throw new ElementUnavailableException(_template.getUid());
			}
			return _template;
		}

		@Override
		public FormData getItem() {
			return _item;
		}

		@Override
		public void loadItem(FormData formData) {
			_item = formData;
		}

		@Override
		public String toString() {
			return _template.getUid() + _item;
		}
	}

	/** The records of an FS_INDEX field, given by their identifiers. */
	public static final class IndexValue extends ArrayList<Index.Record> implements Index {
		public IndexValue(String... identifiers) {
			for (String identifier : identifiers) {
				add(() -> identifier);
			}
		}
	}
}
