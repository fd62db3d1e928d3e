// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.scheduling.LegacySchedulingAgent;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutionContext;
import de.galbevo.firstspirit.scheduling.agency.JobAgent;
import de.galbevo.firstspirit.scheduling.agency.ScheduleTaskControlsAgent;
import de.galbevo.firstspirit.scheduling.aspects.Generating;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The run of one schedule task: its execution context, which logs to standard output and keeps the
 * lines, with the job (the folder of the generated files, abort), the server version, the tasks
 * before it and the processes it starts.
 */
public class ScheduleRun extends Broker implements ScheduleTaskExecutionContext, JobAgent, ServerInformationAgent,
	ServerInformationAgent.VersionInfo, ScheduleTaskControlsAgent, LegacySchedulingAgent {
	private final String _folder;
	private final int[] _version;
	private final List<ScheduleTaskControl> _precedingTasks = new ArrayList<>();
	private final List<String> _log = new ArrayList<>();
	private boolean _aborted;

	/**
	 * @param folder the folder of the generated files; the job gives its path ending with a separator,
	 * so that copying it copies its content
	 * @param serverVersion such as "5.2.202"
	 * @param generated whether a generation task ran before this task
	 */
	public ScheduleRun(String folder, String serverVersion, boolean generated) {
		super(BaseContext.Env.DESKTOP);
		_folder = folder == null || folder.isEmpty() || folder.endsWith(File.separator) ? folder : folder + File.separator;
		final String[] parts = serverVersion.split("\\.");
		_version = new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
		if (generated) {
			_precedingTasks.add(new Control("generate", RunState.FINISHED, true));
		}
		put(JobAgent.TYPE, this).put(ServerInformationAgent.TYPE, this).put(ScheduleTaskControlsAgent.TYPE, this)
			.put(LegacySchedulingAgent.TYPE, this).put(ProcessAgent.TYPE, new Processes(this));
	}

	/** The control of the task that runs in this context. */
	public ScheduleTaskControl control(String taskName) {
		return new Control(taskName, RunState.RUNNING, false);
	}

	public List<String> getLog() {
		return _log;
	}

	public boolean isAborted() {
		return _aborted;
	}

	private void log(String level, String message) {
		final String line = level + " " + message;
		_log.add(line);
		System.out.println(line);
	}

	@Override
	public void logDebug(String message) {
		log("DEBUG", message);
	}

	@Override
	public void logInfo(String message) {
		log("INFO ", message);
	}

	@Override
	public void logWarning(String message) {
		log("WARN ", message);
	}

	@Override
	public void logError(String message) {
		log("ERROR", message);
	}

	@Override
	public void logError(String message, Throwable t) {
		final StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		log("ERROR", message + trace);
	}

	@Override
	public String getFolderPath() {
		return _folder;
	}

	@Override
	public void abort() {
		_aborted = true;
		logInfo("job aborted");
	}

	@Override
	public ScheduleContext getOriginalContext() {
		return () -> _folder;
	}

	@Override
	public VersionInfo getServerVersion() {
		return this;
	}

	@Override
	public int getMajor() {
		return _version[0];
	}

	@Override
	public int getMinor() {
		return _version[1];
	}

	@Override
	public int getBuild() {
		return _version[2];
	}

	@Override
	public List<ScheduleTaskControl> getControlsOfPrecedentTasks() {
		return _precedingTasks;
	}

	private static final class Control implements ScheduleTaskControl {
		private final String _name;
		private final RunState _state;
		private final boolean _generating;

		Control(String name, RunState state, boolean generating) {
			_name = name;
			_state = state;
			_generating = generating;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public RunState getState() {
			return _state;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <A> A getAspect(ApplicationAspectType<A> type) {
			return _generating && type == Generating.TYPE ? (A) new Generating() {
			} : null;
		}
	}
}
