// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.client.access.editor.lists;

/** The value of an FS_INDEX field: records of an outside source. */
public interface Index extends Iterable<Index.Record> {
	interface Record {
		String getIdentifier();
	}
}
