// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.script;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/** Code that a script, a button or a schedule runs with named parameters. */
public interface Executable {
	Object execute(Map<String, Object> context, Writer out, Writer err) throws ExecutionException;

	default Object execute(Map<String, Object> context) throws ExecutionException {
		return execute(context, new StringWriter(), new StringWriter());
	}
}
