// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.forms;

/** A form definition that values can be made for. */
public interface Form {
	FormData createFormData();
}
