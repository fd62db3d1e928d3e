// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.agency.OperationAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Makes a new operation of a registered type on each request. */
public class Operations implements OperationAgent {
	private final Map<OperationType<?>, Supplier<?>> _factories = new HashMap<>();

	public <T> Operations put(OperationType<T> type, Supplier<? extends T> factory) {
		_factories.put(type, factory);
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getOperation(OperationType<T> type) {
		final Supplier<?> factory = _factories.get(type);
		return factory == null ? null : (T) factory.get();
	}
}
