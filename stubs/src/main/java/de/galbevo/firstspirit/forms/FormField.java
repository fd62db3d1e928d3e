// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.forms;

public interface FormField<T> {
	String getName();

	/** The class of the values the field holds. */
	Class<?> getType();

	T get();

	/**
	 * Sets the value. Throws ClassCastException for a value the field can't hold and
	 * InappropriateValueException for an option its entries don't hold.
	 */
	void set(Object value);
}
