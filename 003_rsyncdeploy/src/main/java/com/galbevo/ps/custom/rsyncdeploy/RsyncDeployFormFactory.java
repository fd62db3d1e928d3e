/*
 * Creates a new RsyncDeployForm, with its own form data, on each call and passes the broker
 * through.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.firstspirit.scheduling.ScheduleTaskFormFactory;

public class RsyncDeployFormFactory implements ScheduleTaskFormFactory<RsyncDeployData> {
  @Override
  public ScheduleTaskForm<RsyncDeployData> createForm(SpecialistsBroker broker) {
    return new RsyncDeployForm(broker);
  }
}
