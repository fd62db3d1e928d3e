// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.agency.OperationAgent.OperationType;

/** Runs a script in the web client's page. */
public interface ClientScriptOperation {
	OperationType<ClientScriptOperation> TYPE = new OperationType<>("ClientScriptOperation");

	/**
	 * Runs the script, a function of one callback. With waitForResult it waits for the value the
	 * callback gets and returns it (objects as Map, numbers as Double), null for none.
	 */
	Object perform(String script, boolean waitForResult);
}
