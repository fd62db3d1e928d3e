// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

/** Starts real processes; their output goes to the log of the context, or nowhere. */
public class Processes implements ProcessAgent {
	private final ScheduleTaskExecutionContext _context;

	public Processes(ScheduleTaskExecutionContext context) {
		_context = context;
	}

	@Override
	public ProcessAgent.ProcessBuilder getBuilder() {
		// Until redirectOutput is called, java.lang.ProcessBuilder discards the output, so the
		// process's getInputStream reads nothing.
		final java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder().redirectErrorStream(true)
			.redirectOutput(java.lang.ProcessBuilder.Redirect.DISCARD);
		final String[] logPrefix = {null};
		return new ProcessAgent.ProcessBuilder() {
			@Override
			public ProcessAgent.ProcessBuilder command(List<String> command) {
				builder.command(command);
				return this;
			}

			@Override
			public ProcessAgent.ProcessBuilder redirectOutput(String prefix) {
				builder.redirectOutput(java.lang.ProcessBuilder.Redirect.PIPE);
				logPrefix[0] = prefix;
				return this;
			}

			@Override
			public Map<String, String> environment() {
				return builder.environment();
			}

			@Override
			public Process start() throws IOException {
				final Process process = builder.start();
				final Thread reader = new Thread(() -> log(process.getInputStream(), logPrefix[0]));
				if (logPrefix[0] != null) {
					reader.start();
				}
				return new LoggedProcess(process, reader);
			}
		};
	}

	private void log(InputStream output, String prefix) {
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(output))) {
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				_context.logInfo(prefix + line);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A process whose waitFor also waits until all its output is logged. */
	private static final class LoggedProcess extends Process {
		private final Process _process;
		private final Thread _reader;

		LoggedProcess(Process process, Thread reader) {
			_process = process;
			_reader = reader;
		}

		/**
		 * Only this untimed waitFor joins the reader thread; the timed waitFor stays
		 * java.lang.Process's default, which polls exitValue and returns once the process ends
		 * without waiting for the reader.
		 */
		@Override
		public int waitFor() throws InterruptedException {
			final int exitValue = _process.waitFor();
			if (_reader.isAlive()) {
				_reader.join();
			}
			return exitValue;
		}

		@Override
		public OutputStream getOutputStream() {
			return _process.getOutputStream();
		}

		@Override
		public InputStream getInputStream() {
			return _process.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return _process.getErrorStream();
		}

		@Override
		public int exitValue() {
			return _process.exitValue();
		}

		@Override
		public void destroy() {
			_process.destroy();
		}
	}
}
