/*
 * Registers an SFTP deployment as a schedule task application. It supplies a fixed name and
 * description, and it reports itself applicable only when the task definition context has a
 * project. Each request for an executor or for data gets a new SFTPDeployExecutor or a new empty
 * SFTPDeployConfigData. Optional features are offered through an aspect map that the constructor
 * fills once, and the only aspect it puts there is the icon provider.
 */
package com.galbevo.ps.sftp.application;

import com.galbevo.ps.sftp.config.SFTPDeployConfigData;
import com.galbevo.ps.sftp.executor.SFTPDeployExecutor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Streams;
import de.galbevo.firstspirit.scheduling.ScheduleTaskApplication;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutor;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectMap;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;
import de.galbevo.firstspirit.scheduling.aspects.IconProviding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SFTPDeployApplication implements ScheduleTaskApplication<SFTPDeployConfigData> {

  /**
   * This is not a logger but the class object that the static Logging calls receive to tag their
   * messages.
   */
  private static final Class<SFTPDeployApplication> LOGGER = SFTPDeployApplication.class;
  /**
   * getAspect returns whatever is stored under the requested type, so any aspect type not put here
   * is answered by the map's own lookup.
   */
  private final ApplicationAspectMap _aspects = new ApplicationAspectMap();

  public SFTPDeployApplication() {
    _aspects.put(IconProviding.TYPE, new IconProviding() {

      @Override
      public Icon getIcon() {
        // The image is loaded from the classpath root through the class loader, and when it is
        // absent the method returns null instead of an icon.
        final  InputStream inputStream = getClass().getClassLoader().getResourceAsStream("application.png");
        if (inputStream == null)
          return null;
        try {
          return new ImageIcon(Streams.toByteArray(inputStream));
        }
        catch (IOException e) {
          // A read failure is logged and yields no icon instead of being passed on to the caller.
          Logging.logError("There was an IOException rendering the application icon", LOGGER);
          Logging.logDebug(e.getMessage(), LOGGER);
          return null;
        }
      }
    });
  }

  @Override
  public <A> A getAspect(final ApplicationAspectType<A> applicationAspectType) {
    return _aspects.get(applicationAspectType);
  }

  @Override
  public String getName(final Locale locale) {
    return "SFTP-Deployment";
  }

  @Override
  public String getDescription(final Locale locale) {
    return "Deployment using a SFTP connection";
  }

  @Override
  public boolean isApplicable(final ScheduleTaskDefinitionContext scheduleTaskDefinitionContext){
    return scheduleTaskDefinitionContext.hasProject();
  }

  @Override
  public ScheduleTaskExecutor<SFTPDeployConfigData> getExecutor() {
    // Each call returns a new executor, so its counters and its list of uploaded files start
    // empty.
    return new SFTPDeployExecutor();
  }

  @Override
  public SFTPDeployConfigData createData() {
    return new SFTPDeployConfigData();
  }

}
