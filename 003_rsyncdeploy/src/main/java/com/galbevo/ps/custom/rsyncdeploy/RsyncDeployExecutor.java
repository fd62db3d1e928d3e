package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.common.io.FileUtilities;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.scheduling.LegacySchedulingAgent;
import de.galbevo.firstspirit.scheduling.ScheduleTaskControl;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutor;
import de.galbevo.firstspirit.scheduling.agency.JobAgent;
import de.galbevo.firstspirit.scheduling.agency.ScheduleTaskControlsAgent;
import de.galbevo.firstspirit.scheduling.aspects.Generating;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * this is the main class of the RsyncDeploy action. It executes the scheduling action
 */
public class RsyncDeployExecutor implements ScheduleTaskExecutor<RsyncDeployData> {

    @Override
    public void execute(ScheduleTaskControl control, RsyncDeployData customData, ScheduleTaskExecutionContext context) {
        final String taskName = control.getName();
        final JobAgent jobAgent = context.requireSpecialist(JobAgent.TYPE);
        final String log = this.getClass().getName() + " action \"" + taskName + "\": ";
        context.logDebug(log + "version " + this.getClass().getPackage().getImplementationVersion());

        if (customData == null) {
            context.logError(log + "failed: all configuration parameters missing");
            jobAgent.abort();
            return;
        }

        String srcpathName = null;
        ServerInformationAgent serverInfoAgent = context.requireSpecialist(ServerInformationAgent.TYPE);
        if (serverInfoAgent.getServerVersion().getMajor() < 5 || serverInfoAgent.getServerVersion().getMinor() < 2 || serverInfoAgent.getServerVersion().getBuild() < 202) {
            // making the good old code compatible for deprecated LegacySchedulingAgent (Versions before 5.2 Build 202)
            context.logDebug(log + "using LegacySchedulingAgent.getOriginalContext()");
            LegacySchedulingAgent legacyAgent = context.requireSpecialist(LegacySchedulingAgent.TYPE);
            ScheduleContext legacyContext = legacyAgent.getOriginalContext();
            srcpathName = legacyContext.getPath();
        } else {
            // the modern way of realizing that
            context.logDebug(log + "using JobAgent.getFolderPath()");
            srcpathName = jobAgent.getFolderPath();
        }

        if ((srcpathName == null) || srcpathName.equals("")) {
            context.logError(log + "failed. cause: could not resolve pathname of generated files");
            jobAgent.abort();
            return;
        } else {
            if (serverInfoAgent.getServerVersion().getMajor() >= 5 && serverInfoAgent.getServerVersion().getMinor() >= 2 && serverInfoAgent.getServerVersion().getBuild() >= 202) {
                boolean generateActionFound = false;
                ScheduleTaskControlsAgent stca = context.requireSpecialist(ScheduleTaskControlsAgent.TYPE);
                for (ScheduleTaskControl taskControl : stca.getControlsOfPrecedentTasks()) {
                    if (taskControl.getAspect(Generating.TYPE) != null) {
                        if (taskControl.getState() != RunState.NOT_STARTED) {
                            generateActionFound = true;
                        }
                    }
                }
                if (!generateActionFound) {
                    context.logError(log + "failed. cause: no preceding generation action");
                    jobAgent.abort();
                    return;
                }
            }
        }

        final String webuser = customData.getUser();
        final String webhost = customData.getHost();
        final String webpath = trimSpaceQuotes(customData.getPath());
        final String privkey = customData.getSshkey();
        final String privkeyfilename = trimSpaceQuotes(customData.getSshkeyfile());
        final String ssh = trimSpaceQuotes(customData.getSsh());
        final String rsync = trimSpaceQuotes(customData.getRsync());
        final Set<String> rsyncopts = customData.getRsyncopts();
        final Set<String> sshopts = customData.getSshopts();
        final ArrayList<String> rsyncextopts = new ArrayList<>();
        final ArrayList<String> sshextopts = new ArrayList<>();
        final boolean useNice = customData.getUseNice();
        final String nice = customData.getNice();
        final boolean useDelete = customData.getUseDelete();
        final String delete = customData.getDelete();
        final String deleteListFile = customData.getDeleteListFile();

        context.logInfo(log + "Deployment to " + webhost + " path: \"" + webpath + "\"");

        Pattern pattQuotedSpacedStrings = Pattern.compile("([^\" ]+|\"[^\"]*\")");

        Matcher matchSshOpts = pattQuotedSpacedStrings.matcher(customData.getSshaddopts());
        while (matchSshOpts.find()) {
            String s = trimSpaceQuotes(matchSshOpts.group(1));
            context.logDebug("ssh additional option: [" + s + "]");
            sshextopts.add(s);
        }
        Matcher matchRsyncOpts = pattQuotedSpacedStrings.matcher(customData.getRsyncaddopts());
        while (matchRsyncOpts.find()) {
            String s = trimSpaceQuotes(matchRsyncOpts.group(1));
            context.logDebug("rsync additional option: [" + s + "]");
            rsyncextopts.add(s);
        }

        if ((deleteListFile != null) && !deleteListFile.equals("")) {
            String s = "--exclude=/" + deleteListFile;
            context.logDebug("rsync additional option: [" + s + "]");
            rsyncextopts.add(s);
        }

        File tmpkeyfile = null;
        try {
            if ((privkey != null) && (privkey.trim().length() > 0)) {
                tmpkeyfile = File.createTempFile("rsyncdeploy", ".key");
                tmpkeyfile.deleteOnExit();
                FileUtilities.writeFile(tmpkeyfile, "UTF-8", privkey);
                sshextopts.add("-oIdentitiesOnly=yes");
                sshextopts.add("-i");
                sshextopts.add(tmpkeyfile.getAbsolutePath());
            } else if ((privkeyfilename != null) && (privkeyfilename.length() > 0)) {
                File keyfile = new File(privkeyfilename);
                if (keyfile.canRead()) {
                    sshextopts.add("-oIdentitiesOnly=yes");
                    sshextopts.add("-i");
                    sshextopts.add(keyfile.getAbsolutePath());
                } else {
                    context.logError("ssh private key file does not exists or is not readable: \"" + keyfile.getAbsolutePath() + "\"");
                    jobAgent.abort();
                }
            }

            Vector<String> testCmd = new Vector<>();
            testCmd.add(ssh);
            for (String s : sshopts) {
                testCmd.add(s);
            }
            testCmd.addAll(sshextopts);
            testCmd.addAll(Arrays.asList(webuser + "@" + webhost, "echo", "success"));

            boolean testCmdResult = executeCommand(testCmd, context, log);
            if (testCmdResult) {

                String os = System.getProperty("os.name");                // on windows try cygwin conversion
                if ("windows".equalsIgnoreCase(os)) {
                    if (srcpathName.indexOf(":") >= 0) {
                        String srcpathNameCygwin = "/cygdrive/" + Character.toChars(srcpathName.charAt(0))[0] + srcpathName.substring(2);
                        File checkDir = new File(srcpathNameCygwin);
                        if (checkDir.isDirectory()) {
                            srcpathName = srcpathNameCygwin;
                            context.logInfo(log + "srcpath converted for Cygwin on Windows to \"" + srcpathName + "\"");
                        }
                    }
                }

                Vector<String> deployCmd = new Vector<>();
                if (useNice) {
                    deployCmd.add(nice);
                }
                deployCmd.add(rsync);
                for (String o : rsyncopts) {
                    deployCmd.add(o);
                }
                deployCmd.addAll(rsyncextopts);
                String sshQuoted = ssh;
                if (ssh.contains(" ")) {
                    sshQuoted = '"' + ssh + '"';
                }
                String sshextoptsQuoted = "";
                for (String s : sshextopts) {
                    if (s.contains(" ")) {
                        s = '"' + s + '"';
                    }
                    sshextoptsQuoted = sshextoptsQuoted + " " + s;
                }
                deployCmd.addAll(Arrays.asList("-e", sshQuoted + " " + StringUtils.join(sshopts, " ") + sshextoptsQuoted, srcpathName, webuser + "@" + webhost + ":" + webpath));

                boolean deployCmdResult = executeCommand(deployCmd, context, log);

                boolean deleteCmdListResult = true;
                if (useDelete) {
                    final Path listFile = Paths.get(srcpathName + File.separator + deleteListFile);
                    if (Files.isReadable(listFile)) {
                        context.logDebug(log + "reading delete-list from file \"" + listFile + "\"");
                        final Vector<String> deleteBaseCmd = new Vector<>();
                        deleteBaseCmd.add(ssh);
                        for (String s : sshopts) {
                            deleteBaseCmd.add(s);
                        }
                        deleteBaseCmd.addAll(sshextopts);
                        deleteBaseCmd.addAll(Arrays.asList(webuser + "@" + webhost, delete));

                        final BufferedReader reader = Files.newBufferedReader(listFile, StandardCharsets.UTF_8);
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            if (!line.equals("")) {
                                String file = webpath.replace(" ", "\\ ") + "/" + quoteForRemoteShell(line);
                                Vector<String> deleteCmd = new Vector<>(deleteBaseCmd);
                                deleteCmd.add(file);
                                boolean deleteCmdResult = executeCommand(deleteCmd, context, log);
                                if (!deleteCmdResult) {
                                    context.logError(log + "deletion failed on file \"" + file + "\"");
                                    deleteCmdListResult = false;
                                }
                            }
                        }
                    } else {
                        context.logError("cannot read delete-list file \"" + listFile + "\"");
                    }
                }

                if (deployCmdResult && deleteCmdListResult) {
                    context.logInfo(log + "deployment successfully completed");
                } else {
                    context.logError(log + "deployment failed!");
                }
            } else {
                context.logError(log + "ssh test failed! Deployment not started.");
                jobAgent.abort();
            }

        } catch (IOException ex) {
            context.logError(log + "failed: ", ex);
            jobAgent.abort();
        } finally {
            if (tmpkeyfile != null) {
                tmpkeyfile.delete();
            }
        }
    }

    /**
     * builds, executes a forkprocess with a logging interface
     *
     * @param c            command with arguments
     * @param context      execution context used for logging and process creation
     * @param logPrefix    prefix for logging
     * @return true if the command exited with code 0
     */
    private boolean executeCommand(Vector<String> c, ScheduleTaskExecutionContext context, String logPrefix) {

        boolean cmdResult = false;
        String cmdstr = "external command: '" + StringUtils.join(c, "' '") + "'";
        context.logInfo(logPrefix + cmdstr);
        Process p = null;
        try {

            p = context.requireSpecialist(ProcessAgent.TYPE).getBuilder().command(c).redirectOutput(logPrefix).start();

            int result = p.waitFor();
            if (result == 0) {
                cmdResult = true;
                context.logInfo(logPrefix + "command completed");
            } else {
                context.logError(logPrefix + "failed with exitcode " + result + " for " + cmdstr);
            }
        } catch (InterruptedException e) {
            context.logError(logPrefix + "interruped: " + cmdstr + " - " + e);
        } catch (Exception e) {
            context.logError(logPrefix + "failed: " + cmdstr + " - " + e);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return cmdResult;
    }

    @Override
    public void validate(ScheduleTaskControl control, RsyncDeployData customData, ScheduleTaskExecutionContext executionContext) {
        final String taskName = control.getName();
        final String log = "action \"" + taskName + "\": ";

        executionContext.logError(log + "validate() not implemented");
    }

    /**
     * encloses a string in single quotes so that the remote shell takes it as one literal word
     *
     * @param s string
     * @return quoted string
     */
    private String quoteForRemoteShell(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * removes leading and ending spaces and one pair of enclosing quotes from a string
     *
     * @param s string
     * @return trimmed string
     */
    private String trimSpaceQuotes(String s) {
        if (s == null) {
            return null;
        }

        String r = s.trim();
        Pattern pattQuotedString = Pattern.compile("^\"(.*)\"$");
        Matcher matchQuotes = pattQuotedString.matcher(r);
        if (matchQuotes.matches()) {
            r = matchQuotes.group(1);
        }
        return r;
    }

}
