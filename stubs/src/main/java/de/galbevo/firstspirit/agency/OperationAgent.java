// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

public interface OperationAgent {
	SpecialistType<OperationAgent> TYPE = new SpecialistType<>("OperationAgent");

	/** A new operation of the type, or null when the environment has none. */
	<T> T getOperation(OperationType<T> type);

	final class OperationType<T> {
		private final String _name;

		public OperationType(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}
	}
}
