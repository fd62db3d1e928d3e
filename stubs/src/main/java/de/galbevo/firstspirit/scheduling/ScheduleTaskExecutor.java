// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

public interface ScheduleTaskExecutor<T extends ScheduleTaskData> {
	void execute(ScheduleTaskControl control, T data, ScheduleTaskExecutionContext context);

	void validate(ScheduleTaskControl control, T data, ScheduleTaskExecutionContext context);
}
