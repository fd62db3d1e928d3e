// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.scheduling.ScheduleTaskData;
import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;

/** A schedule task's name and settings as the schedule keeps them. */
public class TaskConfiguration<T extends ScheduleTaskData> implements ScheduleTaskForm.ScheduleTaskConfiguration<T> {
	private String _name;
	private T _data;

	public TaskConfiguration(String name, T data) {
		_name = name;
		_data = data;
	}

	@Override
	public T getCustomData() {
		return _data;
	}

	@Override
	public void setCustomData(T data) {
		_data = data;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}
}
