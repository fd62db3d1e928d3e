package com.galbevo.ps.examples;

import de.galbevo.firstspirit.scheduling.ScheduleTaskApplication;
import de.galbevo.firstspirit.scheduling.ScheduleTaskData;
import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.firstspirit.scheduling.ScheduleTaskFormFactory;
import de.galbevo.firstspirit.scheduling.aspects.IconProviding;
import de.galbevo.standin.Broker;
import de.galbevo.standin.ScheduleRun;
import de.galbevo.standin.TaskConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.swing.Icon;

/**
 * Plays the schedule's part for one task type: shows the type, edits new settings in the terminal
 * form dialog, then runs the task on a folder of generated files and prints its log.
 * <p>
 * Arguments: application class, form factory class, folder of generated files. System properties:
 * fs.server.version (default 5.2.2500) and fs.schedule.generated (whether a generation task ran
 * before, default true).
 */
public class ScheduleHost {
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: ScheduleHost <application class> <form factory class> <folder of generated files>");
			System.exit(2);
		}
		run((ScheduleTaskApplication<?>) Class.forName(args[0]).getDeclaredConstructor().newInstance(),
			(ScheduleTaskFormFactory<?>) Class.forName(args[1]).getDeclaredConstructor().newInstance(), args[2]);
	}

	@SuppressWarnings("unchecked")
	private static <T extends ScheduleTaskData> void run(ScheduleTaskApplication<T> application, ScheduleTaskFormFactory<?> formFactory,
		String folder) {
		final Locale locale = Locale.getDefault();
		final Icon icon = application.getAspect(IconProviding.TYPE).getIcon();
		System.out.println("Task type: " + application.getName(locale) + " - " + application.getDescription(locale) + " (icon "
			+ (icon == null ? "none" : icon.getIconWidth() + "x" + icon.getIconHeight()) + ")");
		if (!application.isApplicable(() -> true)) {
			System.out.println("not applicable in a project");
			return;
		}

		final TaskConfiguration<T> configuration = new TaskConfiguration<>(application.getName(locale), application.createData());
		final ScheduleTaskForm<T> form = ((ScheduleTaskFormFactory<T>) formFactory)
			.createForm(Broker.desktopClient(new BufferedReader(new InputStreamReader(System.in)), System.out));
		form.load(configuration);
		if (!form.openAndWait(null, configuration.getName())) {
			System.out.println("Settings not changed, the task doesn't run.");
			return;
		}
		form.store(configuration);

		final ScheduleRun run = new ScheduleRun(folder, System.getProperty("fs.server.version", "5.2.2500"),
			Boolean.parseBoolean(System.getProperty("fs.schedule.generated", "true")));
		System.out.println("Running task '" + configuration.getName() + "' on " + folder);
		try {
			application.getExecutor().execute(run.control(configuration.getName()), configuration.getCustomData(), run);
		} catch (RuntimeException e) {
			run.logError("task failed: ", e);
		}
		System.out.println(run.isAborted() ? "Schedule aborted." : "Task done.");
	}
}
