/*
 * Runs one SFTP deployment as a scheduled task step. It resolves the folder that holds the
 * generated files, and on newer servers it requires a preceding generating task. It then connects
 * through JSchSFTPClientImpl and mirrors the local folder tree under the configured remote base
 * directory. Files are written with a ".temp" suffix and renamed only after the whole tree has
 * been walked. Failures for single files are counted instead of thrown, and the counters decide
 * whether the final summary is logged as info, warning or error. The state is held in fields set
 * at the start of execute and shared by the helper methods.
 */
package com.galbevo.ps.sftp.executor;

import com.galbevo.ps.sftp.client.JSchSFTPClientImpl;
import com.galbevo.ps.sftp.config.SFTPDeployConfigData;
import com.jcraft.jsch.JSchException;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.scheduling.LegacySchedulingAgent;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutor;
import de.galbevo.firstspirit.scheduling.agency.JobAgent;
import de.galbevo.firstspirit.scheduling.agency.ScheduleTaskControlsAgent;
import de.galbevo.firstspirit.scheduling.aspects.Generating;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SFTPDeployExecutor implements ScheduleTaskExecutor<SFTPDeployConfigData> {

  private static final Class<SFTPDeployExecutor> LOGGER = SFTPDeployExecutor.class;

  /**
   * Used to abort the whole job when the configuration, the source path or a prior generation step
   * is missing.
   */
  private JobAgent _jobAgent;

  private String _logPrefix;

  /**
   * Holds the remote ".temp" paths written successfully in this run, and removeTempMarker renames
   * exactly these.
   */
  private final List<String> _uploadedFiles = new ArrayList<>();

  private JSchSFTPClientImpl _sftpClient;

  private SFTPDeployConfigData _deployConfigData;

  private ScheduleTaskExecutionContext _context;

  /**
   * Incremented for each failed directory creation or upload, while rename failures are logged but
   * not counted.
   */
  private int _numberOfErrors;

  private int _numberOfUploadedFiles;

  /**
   * Counts local entries that are neither files nor directories. Files skipped because they
   * already exist remotely are logged as warnings but not counted, so they do not change the
   * summary level.
   */
  private int _numberOfWarnings;

  public SFTPDeployExecutor() {
    this._context = null;
    this._deployConfigData = null;
  }

  public SFTPDeployExecutor(final ScheduleTaskExecutionContext context, final SFTPDeployConfigData deployConfigData) {
    this._context = context;
    this._deployConfigData = deployConfigData;
    // execute overwrites all of these fields from its own arguments.
    this._jobAgent = context.requireSpecialist(JobAgent.TYPE);
  }

  @Override
  public void execute(final ScheduleTaskControl scheduleTaskControl, final SFTPDeployConfigData deployConfigData, final ScheduleTaskExecutionContext context) {
    _logPrefix = "task " + scheduleTaskControl.getName() + ": ";
    // The job agent is fetched before the null check so that the abort below has an agent to call.
    _jobAgent = context.requireSpecialist(JobAgent.TYPE);
    _deployConfigData = deployConfigData;
    _context = context;

    // Check configuration data
    if (deployConfigData == null) {
      context.logError(_logPrefix + "failed: all configuration parameters are missing");
      _jobAgent.abort();
      return;
    }

    String srcPathString = this.getSrcPath();
    context.logDebug(_logPrefix + "source path: " + srcPathString);
    
    // getSrcPath has already logged the problem and aborted the job in this case, so returning
    // here just ends the task.
    if (srcPathString == null) {
      _context.logError(_logPrefix + "No source path detected.");
      return;
    }

    // On servers that use the newer API, the deployment stops when no preceding generating task
    // has started, and older servers skip this check.
    if(!checkForPriorGenerationAction()) return;

    try{
      // A RuntimeException from connect, such as a rejected host key or login, is not caught here
      // and leaves execute.
      this._sftpClient = new JSchSFTPClientImpl(deployConfigData);
      this._sftpClient.connect();
      InputStream inputStream = this._sftpClient.get(".");
      inputStream.close();  // only used to check that the connection is usable
    }catch (IOException e){
      context.logError(_logPrefix + "There was a problem establishing the connection");
      this._sftpClient.disconnect();
      return;
    } catch (JSchException e) {
      Logging.logError("There was an exception trying to establish the connection",e,LOGGER);
      Logging.logDebug(e.getMessage(), LOGGER);
      return;
    }
    File srcDir = new File(srcPathString);
    // The upload and the final renames both run inside this call, before disconnect.
    this.uploadDirectory(srcDir, deployConfigData.getOverwriteExistingFiles());
    this._sftpClient.disconnect();
    
    // Errors outrank warnings: any error gives an error summary, and warnings alone give a warning
    // summary.
    if (this._numberOfErrors == 0 && this._numberOfWarnings == 0) {
      this._context.logInfo(MessageFormat.format("Upload successfully completed. Uploaded files: {0} Warnings: {1} Errors: {2}", 
                                                  this._numberOfUploadedFiles, this._numberOfWarnings, this._numberOfErrors));
    } else if (this._numberOfErrors == 0) {
      this._context.logWarning(MessageFormat.format("Upload completed with warnings. Uploaded files: {0} Warnings: {1} Errors: {2}", 
                                                    this._numberOfUploadedFiles, this._numberOfWarnings, this._numberOfErrors));
    } else {
      this._context.logError(MessageFormat.format("Upload completed with errors. Uploaded files: {0} Warnings: {1} Errors: {2}", 
                             this._numberOfUploadedFiles, this._numberOfWarnings, this._numberOfErrors));
    }
  }

  @Override
  public void validate(final ScheduleTaskControl scheduleTaskControl, final SFTPDeployConfigData deployData,
                       final ScheduleTaskExecutionContext scheduleTaskExecutionContext) {
    scheduleTaskExecutionContext.logError(_logPrefix + "Validate is not implemented");
  }

  private String getSrcPath() {
    String srcpathName = null;

    if (this.useNewAPI()) {
      _context.logDebug(_logPrefix + "using JobAgent.getFolderPath()");
      srcpathName = _jobAgent.getFolderPath();
    } else {
      _context.logDebug(_logPrefix + "using LegacySchedulingAgent.getOriginalContext()");
      final LegacySchedulingAgent legacyAgent = _context.requireSpecialist(LegacySchedulingAgent.TYPE);
      final ScheduleContext legacyContext = legacyAgent.getOriginalContext();
      srcpathName = legacyContext.getPath();
    }

    // An empty path is treated the same as a missing one.
    if (srcpathName == null || srcpathName.isEmpty()) {
      // cannot find files, cancel action
      _context.logError(_logPrefix + "failed. cause: could not resolve pathname of generated files");
      _jobAgent.abort();
      return null;
    }
    return srcpathName;
  }

  /**
   * Returns true for a major version above 5, for 5 with a minor version above 2, or for 5.2 with
   * build 202 or higher. Examples: 5.2.201 gives false, 5.2.202 gives true, 5.3.0 gives true and
   * 4.9.999 gives false. Each call asks the server information specialist again.
   */
  boolean useNewAPI() {
    final ServerInformationAgent serverInfoAgent = this._context.requireSpecialist(ServerInformationAgent.TYPE);

    return
            serverInfoAgent.getServerVersion().getMajor() > 5 || serverInfoAgent.getServerVersion().getMajor() == 5 && serverInfoAgent.getServerVersion().getMinor() > 2 || serverInfoAgent.getServerVersion().getMajor() == 5 &&
                    serverInfoAgent.getServerVersion().getMinor() >= 2 &&
                    serverInfoAgent.getServerVersion().getBuild() >= 202;
  }

  /**
   * Only tasks before this one that carry the Generating aspect count, and any state other than
   * NOT_STARTED passes, whatever its outcome.
   */
  boolean checkForPriorGenerationAction() {
    if (this.useNewAPI()) {
      // new logic, check prior generation task
      boolean generateActionFound = false;

      final ScheduleTaskControlsAgent scheduleTaskControlsAgent = this._context.requireSpecialist(ScheduleTaskControlsAgent.TYPE);
      final Iterable<ScheduleTaskControl> taskControlIterable = scheduleTaskControlsAgent.getControlsOfPrecedentTasks();
      for (final ScheduleTaskControl taskControl : taskControlIterable) {
        if (taskControl.getAspect(Generating.TYPE) != null) {
          if (taskControl.getState() != RunState.NOT_STARTED) {
            generateActionFound = true;
          }
        }
      }

      if (!generateActionFound) {
        // no prior generation action found, but sftp deployment => cancel sftp deployment
        _context.logError(_logPrefix + "failed. cause: no preceding generation action");
        _jobAgent.abort();
        return false;
      }
    }
    return true;
  }

  private void uploadDirectory(final File srcDir, final boolean overwriteExistingFiles) {
    // The empty destination marks the root of the local folder, so its direct children go directly
    // under the remote base directory.
    this.uploadDirectory(srcDir, "", overwriteExistingFiles);
    // The renames run after the whole walk even when some uploads failed, because only successful
    // uploads are in the list.
    this.removeTempMarker(this._uploadedFiles);
    
  }

  private void uploadDirectory(final File srcDir, final String destDir, final boolean overwriteExistingFiles) {
    if (!srcDir.isDirectory()) {
      // A source that is not a directory, or that cannot be listed, uploads nothing and counts no
      // error.
      return;
    }
    final File[] files = srcDir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        // Example: destDir "" with folder "css" gives "css", and destDir "css" with folder "img"
        // gives "css/img", so no leading slash is added at the root.
        final String newDir = destDir + (destDir.isEmpty() ? "" : "/") + file.getName();
        final String targetDir = this._deployConfigData.getSFTPBaseDir() + '/' + newDir;
        try {
          // createDirectory walks from the current remote directory, so a relative base dir
          // resolves against the directory the session started in.
          if (!this._sftpClient.exists(targetDir)) {
            this._context.logInfo(_logPrefix + MessageFormat.format("Creating directory ''{0}''.", targetDir));
            this._sftpClient.createDirectory(targetDir);
          }
          this.uploadDirectory(file, newDir, overwriteExistingFiles);
        } catch (IOException ex) {
          final StringWriter trace = new StringWriter();
          ex.printStackTrace(new PrintWriter(trace));
          this._context.logError(_logPrefix + MessageFormat.format("Failed to create directory ''{0}'': {1}", targetDir, ex.getMessage()));
          this._context.logDebug(trace.toString());
          this._numberOfErrors++;
        }
      } else if (file.isFile()) {
        // Example: at the root destDir is "", so src becomes "/index.html" and target is the base
        // dir followed by "//index.html". Inside "css", the file "site.css" gives "css/site.css".
        String src = destDir + (destDir.endsWith("/") ? "" : "/") + file.getName();
        // uploaded under a temporary name, renamed once all files are transferred
        final String target = this._deployConfigData.getSFTPBaseDir() + "/" + src;
        final String dest = target + ".temp";
        // The check uses the final name, not the ".temp" one, and with overwriting enabled put
        // also replaces any leftover ".temp" file.
        if (this._sftpClient.exists(target) && !overwriteExistingFiles) {
          this._context.logWarning(MessageFormat.format("Skipped uploading file ''{0}'': Target file ''{1}'' already exists.", file.getAbsolutePath(), target));
        } else {
          // try-with-resources closes the local file stream after put, whether or not the upload
          // succeeded.
          try (final InputStream i = new FileInputStream(file)) {
            this._context.logInfo(_logPrefix + MessageFormat.format("Uploading ''{0}'' to ''{1}''.", file.getAbsolutePath(), dest));
            this._sftpClient.put(dest, i);
            this._numberOfUploadedFiles++;
            // The path is recorded only after put returns, so a failed upload is never renamed.
            this._uploadedFiles.add(dest);
          } catch (IOException ex) {
            final StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter((trace)));
            this._context.logError(_logPrefix + MessageFormat.format("Failed uploading of ''{0}'' to ''{1}'': {2}", file.getAbsolutePath(), dest, ex.getMessage()));
            this._context.logDebug(trace.toString());
            this._numberOfErrors++;
          }
        }
      } else {
        // Entries that File reports as neither a regular file nor a directory are reported and
        // counted as warnings.
        this._context.logWarning(MessageFormat.format("File type not supported: {0}",file.getAbsolutePath()));
        this._numberOfWarnings++;
      }
    }
  }

  private void removeTempMarker(List<String> listOfFilenames){
    for (String fileName:listOfFilenames) {
      try {
        // Each rename is independent: a failure is logged with its trace and the remaining files
        // are still renamed.
        this._sftpClient.rename(fileName);
      } catch (IOException e) {
        this._context.logError("Could not rename file " + fileName + " Error: " + e.getMessage());
        final StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter((trace)));
        this._context.logDebug(trace.toString());
      }
    }
  }
}
