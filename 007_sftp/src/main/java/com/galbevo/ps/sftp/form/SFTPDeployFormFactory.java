/*
 * Factory that returns a new SFTPDeployForm on every call, passing the broker through so the form
 * can look up its forms, language and operation agents.
 */
package com.galbevo.ps.sftp.form;

import com.galbevo.ps.sftp.config.SFTPDeployConfigData;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.firstspirit.scheduling.ScheduleTaskFormFactory;

public class SFTPDeployFormFactory implements ScheduleTaskFormFactory<SFTPDeployConfigData> {
	private static final Class<SFTPDeployFormFactory> LOGGER = SFTPDeployFormFactory.class;

	public ScheduleTaskForm<SFTPDeployConfigData> createForm(SpecialistsBroker specialistsBroker) {
		return new SFTPDeployForm(specialistsBroker);
	}
}
