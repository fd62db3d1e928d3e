// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.scheduling;

import java.awt.Window;

/** Edits a task's settings in a dialog. */
public interface ScheduleTaskForm<T extends ScheduleTaskData> {
	void load(ScheduleTaskConfiguration<T> configuration);

	void store(ScheduleTaskConfiguration<T> configuration);

	/** Shows the dialog; false when it was cancelled. */
	boolean openAndWait(Window parent, String title);

	interface ScheduleTaskConfiguration<T extends ScheduleTaskData> {
		T getCustomData();

		void setCustomData(T data);

		String getName();

		void setName(String name);
	}
}
