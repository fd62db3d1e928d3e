// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.editor.value;

/** One entry of a choice field. */
public final class Option {
	private final String _key;
	private final Object _value;

	public Option(String key, Object value) {
		_key = key;
		_value = value;
	}

	public String getKey() {
		return _key;
	}

	public Object getValue() {
		return _value;
	}

	@Override
	public String toString() {
		return _key;
	}
}
