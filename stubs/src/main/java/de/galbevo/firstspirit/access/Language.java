// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access;

public final class Language {
	private final String _abbreviation;

	public Language(String abbreviation) {
		_abbreviation = abbreviation;
	}

	public String getAbbreviation() {
		return _abbreviation;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Language && ((Language) o)._abbreviation.equals(_abbreviation);
	}

	@Override
	public int hashCode() {
		return _abbreviation.hashCode();
	}

	@Override
	public String toString() {
		return _abbreviation;
	}
}
