/*
 * Deploys the files of a preceding generation task to a remote host. It resolves the generated
 * folder, optionally narrows it to a subfolder, and on newer servers requires a generation task
 * that has started. From RsyncDeployData it then builds ssh and rsync argument lists. It first
 * runs an ssh "echo success" test, then rsync over ssh, then one remote delete command per line of
 * an optional delete-list file. Every command goes through executeCommand. When the SSH agent
 * option is on, each command is wrapped in bash -cl and can get SSH_AUTH_SOCK set to a socket
 * found under /tmp. A key given as text lives in a temp file that the finally block removes.
 * Missing config, a missing source path, no generation task, a failed ssh test or an IOException
 * abort the job. A failed rsync or deletion is only logged.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RsyncDeployExecutor implements ScheduleTaskExecutor<RsyncDeployData>
{
	/**
	 * Picks the API by server version, with && binding tighter than ||. Versions from 5.2 build
	 * 202 upward use JobAgent.getFolderPath, and older ones use the legacy schedule context.
	 * Example: 5.2.201 takes the legacy path, while 5.2.202 and 5.3.0 use the job agent.
	 */
	private String getSrcPathName(ScheduleTaskExecutionContext context, JobAgent jobAgent, String log) {
		String srcpathName;
		final ServerInformationAgent serverInfoAgent = context.requireSpecialist(ServerInformationAgent.TYPE);
		if (serverInfoAgent.getServerVersion().getMajor() > 5 || serverInfoAgent.getServerVersion().getMajor() == 5 && serverInfoAgent.getServerVersion().getMinor() > 2 || serverInfoAgent.getServerVersion().getMajor() == 5 &&
				serverInfoAgent.getServerVersion().getMinor() >= 2 &&
				serverInfoAgent.getServerVersion().getBuild() >= 202) {
			context.logDebug(log + "using JobAgent.getFolderPath()");
			srcpathName = jobAgent.getFolderPath();
		} else {
			context.logDebug(log + "using LegacySchedulingAgent.getOriginalContext()");
			final LegacySchedulingAgent legacyAgent = context.requireSpecialist(LegacySchedulingAgent.TYPE);
			final ScheduleContext legacyContext = legacyAgent.getOriginalContext();

			srcpathName = legacyContext.getPath();
		}
		return srcpathName;
	}

	@Override
	public void execute(
			ScheduleTaskControl control,
			RsyncDeployData customData,
			ScheduleTaskExecutionContext context
	)
	{
		String taskName = control.getName();
		JobAgent jobAgent = context.requireSpecialist(JobAgent.TYPE);
		// Prefix put in front of every log message of this run, so the lines of one task can be
		// grepped together.
		String log = this.getClass().getName() + " action \"" + taskName + "\": ";
		context.logDebug(log+"version "+this.getClass().getPackage().getImplementationVersion());

		if (customData==null)
		{
			context.logError(log+"failed: all configuration parameters missing");
			jobAgent.abort();
			return;
		}

		String srcpathName = getSrcPathName(context, jobAgent, log);

		if ((srcpathName==null)||srcpathName.equals(""))
		{
			context.logError(log+"failed. cause: could not resolve pathname of generated files");
			jobAgent.abort();
			return;
		}

		// Remembered, because further down a missing subfolder skips the deployment instead of
		// aborting it.
		boolean isSubfolderNotEmpty = !StringUtils.isEmpty(customData.getSubfolder());
		if (isSubfolderNotEmpty) {
			String subfolder = customData.getSubfolder();
			srcpathName = generateSubfolderSrcpathName(srcpathName, subfolder);
		}

		ServerInformationAgent serverInfoAgent = context.requireSpecialist(ServerInformationAgent.TYPE);
		// Same version test as in getSrcPathName. On older servers the check for a preceding
		// generation task is skipped. Any earlier task with the Generating aspect whose state is
		// not NOT_STARTED counts, and the loop does not stop at the first match.
		if (serverInfoAgent.getServerVersion().getMajor() > 5 || serverInfoAgent.getServerVersion().getMajor() == 5 && serverInfoAgent.getServerVersion().getMinor() > 2 || (serverInfoAgent.getServerVersion().getMajor() == 5) &&
			(serverInfoAgent.getServerVersion().getMinor() >= 2) &&
			(serverInfoAgent.getServerVersion().getBuild() >= 202)) {
			boolean generateActionFound = false;
			final ScheduleTaskControlsAgent stca = context.requireSpecialist(ScheduleTaskControlsAgent.TYPE);
			for (final ScheduleTaskControl taskControl : stca.getControlsOfPrecedentTasks())
			{
				if ((taskControl.getAspect(Generating.TYPE)!=null) && (taskControl.getState() != RunState.NOT_STARTED)) {
					generateActionFound = true;
				}
			}

			if (!generateActionFound) {
				context.logError(log+"failed. cause: no preceding generation action");
				jobAgent.abort();
				return;
			}
		}

		String webuser = customData.getUser();
		String webhost = customData.getHost();
		// Trims whitespace and one pair of surrounding double quotes from path, key file, ssh and
		// rsync. The key text in privkey is not trimmed, because it is written out as-is.
		String webpath = trimSpaceQuotes(customData.getPath());
		String privkey = customData.getSshkey();
		String privkeyfilename = trimSpaceQuotes(customData.getSshkeyfile());
		String sshCommand = trimSpaceQuotes(customData.getSsh());
		String rsync = trimSpaceQuotes(customData.getRsync());
		Set<String> rsyncopts = customData.getRsyncopts();
		Set<String> sshopts = customData.getSshopts();
		ArrayList<String> rsyncextopts = new ArrayList<String>();
		ArrayList<String> sshextopts = new ArrayList<String>();
		boolean useNice = customData.getUseNice();
		String nice = customData.getNice();
		boolean useDelete = customData.getUseDelete();
		String delete = customData.getDelete();
		String deleteListFile = customData.getDeleteListFile();
		Boolean useSSHAgent = customData.getUseSSHAgent();

		context.logInfo(log+"Deployment to "+webhost+" path: \""+webpath+"\"");
		// split opts with spaces and double quote
		Pattern pattQuotedSpacedStrings = Pattern.compile("([^\" ]+|\"[^\"]*\")");
		Matcher matchSshOpts = pattQuotedSpacedStrings.matcher(StringUtils.defaultString(customData.getSshaddopts()));
		while (matchSshOpts.find())
		{
			String s = trimSpaceQuotes(matchSshOpts.group(1));
	    context.logDebug("ssh additional option: ["+s+"]");
	    sshextopts.add(s);
		}

		Matcher matchRsyncOpts = pattQuotedSpacedStrings.matcher(StringUtils.defaultString(customData.getRsyncaddopts()));
		while (matchRsyncOpts.find())
		{
			String s = trimSpaceQuotes(matchRsyncOpts.group(1));
	    context.logDebug("rsync additional option: ["+s+"]");
	    rsyncextopts.add(s);
		}
		if ((deleteListFile!=null)&&(!deleteListFile.equals("")))
		{
			// The leading slash anchors the rsync exclude to the root of the transfer, so only the
			// top-level delete list is skipped.
			String s = "--exclude=/"+deleteListFile;
	    context.logDebug("rsync additional option: ["+s+"]");
	    rsyncextopts.add(s);
		}

		File tmpkeyfile = null;

		try
		{
			// Adds -oIdentitiesOnly=yes -i <key> to sshextopts when a key is configured. It
			// returns the temp file only for key text; otherwise it returns the null passed in.
			tmpkeyfile = getSSHKey(context, privkey, privkeyfilename, sshextopts, tmpkeyfile);

			String socketPath = null;
			context.logInfo(log+" use ssh agent status : ["+ useSSHAgent + "]");
			// Each socket candidate is tested with a real ssh login. If none works, socketPath
			// stays null, and later commands are still wrapped in bash but run without an
			// SSH_AUTH_SOCK override.
			if (useSSHAgent) {
				context.logInfo(log + " start searching for ssh Agent");
				List<String> sshAgentTestCmd = new ArrayList<>();
				sshAgentTestCmd.add("/bin/bash");
				sshAgentTestCmd.add("-cl");

				List<String> sshOnlyCmd = new ArrayList<>();

				sshOnlyCmd.add(sshCommand);
				for (String s : sshopts)
				{
					sshOnlyCmd.add(s);
				}
				sshOnlyCmd.addAll(sshextopts);
				sshOnlyCmd.addAll(Arrays.asList(webuser + "@" + webhost, "echo", "ssh-agent test"));

				// Joined with plain spaces and no quoting, so bash splits any argument that
				// contains a space.
				String plainSSHCmd = StringUtils.join(sshOnlyCmd, " ");
				sshAgentTestCmd.add(plainSSHCmd);

				Path resultPath = getSSHAgentSocketPath(context, log, sshAgentTestCmd);
				context.logInfo(log + " ssh Agent search result ["+resultPath+"]");
				if (resultPath != null) {
					socketPath = resultPath.toAbsolutePath().toString();
				}
			}

			List<String> simpleTestCmd = buildSSHTestCmd(webuser, webhost, sshCommand, sshopts, sshextopts);

			// With the agent on, the list is flattened into one bash -cl string. Arguments are
			// single-quoted and joined by single spaces.
			List<String> testCmd = buildSSHAgentSaveCommand(useSSHAgent, simpleTestCmd);

			// test ssh connection
			boolean testCmdResult = executeCommand(testCmd, context, log, socketPath);

			// Runs only after the ssh test. A missing subfolder just logs and skips the upload
			// without aborting, and the temp key is still removed in finally.
			if (isSubfolderNotEmpty && !new File(srcpathName).exists()) {
				context.logInfo(log + "subfolder '" + srcpathName + "' used as rsync base doesn't exist! Deployment will be skipped!");
			} else if(testCmdResult)
			{
				// correct srcpathName for Cygwin on Windows
				String os = System.getProperty("os.name");
				// Example: C:/gen/out becomes /cygdrive/C/gen/out, and is used only if that
				// directory exists. Otherwise the original path is kept.
				if((StringUtils.startsWithIgnoreCase(os, "windows"))&&(srcpathName.indexOf(":")>=0))
				{
					String srcpathNameCygwin="/cygdrive/"+srcpathName.charAt(0)+srcpathName.substring(2);
					File checkDir = new File(srcpathNameCygwin);
					if (checkDir.isDirectory())
					{
						srcpathName=srcpathNameCygwin;
						context.logInfo(log+"srcpath converted for Cygwin on Windows to \""+srcpathName+"\"");
					}
				}

				// assemble rsync command
				List<String> deployCmd = new ArrayList<String>();
				// Resulting order: [nice] rsync, set options, extra options, -e "<ssh command>",
				// source, user@host:path.
				if(useNice)
					deployCmd.add(nice);
				deployCmd.add(rsync);
				for (String o : rsyncopts)
				{
					deployCmd.add(o);
				}
				deployCmd.addAll(rsyncextopts);
				// parameters for ssh (quote for spaced parameters)
				String sshQuoted = sshCommand;
				if (sshCommand.contains(" "))
				{
					sshQuoted='"'+sshCommand+'"';
				}
				String sshextoptsQuoted = "";
				for (String s :sshextopts)
				{
					if (s.contains(" "))
					{
						s='"'+s+'"';
					}
					sshextoptsQuoted=sshextoptsQuoted+" "+s;
				}

				// rsync copies a source folder's contents, not the folder itself, when the source
				// ends with a separator. generateSubfolderSrcpathName keeps that trailing
				// separator for this reason.
				deployCmd.addAll(
						Arrays.asList("-e", sshQuoted + " " + StringUtils.join(sshopts, " ") + sshextoptsQuoted, srcpathName,
								webuser + "@" + webhost + ":" + webpath));

				List<String> finalDeployCmd = buildSSHAgentSaveCommand(useSSHAgent, deployCmd);

				// deploy files with rsync
				boolean deployCmdResult = executeCommand(finalDeployCmd, context, log, socketPath);

				// deletion commands
				boolean deleteCmdListResult = true;
				// Each non-empty line runs its own ssh call, and one failure does not stop the
				// rest. Example: webpath /var/www site with line a b.html gives rm /var/www\
				// site/'a b.html'. The loop ends early once the thread's interrupt flag is set,
				// which executeCommand restores on interrupt.
				if (useDelete)
				{
					java.nio.file.Path listFile = Paths.get(srcpathName+ File.separator+deleteListFile);
					if (Files.isReadable(listFile))
					{
						context.logDebug(log+"reading delete-list from file \""+listFile+"\"");

						// base command for deletions
						List<String> deleteBaseCmd = new ArrayList<>();
						deleteBaseCmd.add(sshCommand);
						for (String s : sshopts)
						{
							deleteBaseCmd.add(s);
						}
						deleteBaseCmd.addAll(sshextopts);
						deleteBaseCmd.addAll(Arrays.asList(webuser + "@" + webhost, delete));

						BufferedReader reader = Files.newBufferedReader(listFile, StandardCharsets.UTF_8);
						String line = reader.readLine();
						while (line != null && !Thread.currentThread().isInterrupted()) {
							if (!line.equals(""))
							{
								String file = webpath.replace(" ", "\\ ")+"/"+quoteForRemoteShell(line);
								List<String> deleteCmd = new ArrayList<String>(deleteBaseCmd);
								// full deletion command for this file
								deleteCmd.add(file);
								boolean deleteCmdResult = executeCommand(deleteCmd, context, log, socketPath);

								if (!deleteCmdResult)
								{
									context.logError(log+"deletion failed on file \""+file+"\"");
									deleteCmdListResult=false;
								}
							}
							line = reader.readLine();
						}
						reader.close();
					}
					else
					{
						// An unreadable list is logged but leaves deleteCmdListResult true, so it
						// does not change the final success message.
						context.logError("cannot read delete-list file \"" + listFile + "\"");
					}
				}

				if (deployCmdResult && deleteCmdListResult)
				{
					context.logInfo(log+"deployment successfully completed");
				}
				else
				{
					context.logError(log+"deployment failed!");
				}
			}
			else
			{
				context.logError(log+"ssh test failed! Deployment not started.");
				jobAgent.abort();
			}
		}
		catch (IOException ex)
		{
			context.logError(log+"failed: ", ex);
			jobAgent.abort();
		}
		finally
		{
			if (tmpkeyfile!=null)
			{
				// Removes the temp key on every outcome; deleteOnExit in getSSHKey is a second
				// removal at JVM exit.
				tmpkeyfile.delete();
			}
		}
	}

	/**
	 * Key text takes precedence over a key file and is written as UTF-8 to a temp file. An
	 * unreadable key file throws IOException, which execute catches and turns into an abort. With
	 * neither set, sshextopts is left unchanged.
	 */
	private File getSSHKey(ScheduleTaskExecutionContext context, String privkey, String privkeyfilename, ArrayList<String> sshextopts, File tmpkeyfile) throws IOException {
		if (privkey!=null && privkey.trim().length()>0)
			{
				tmpkeyfile = Files.createTempFile("rsyncdeploy",".key").toFile();
				tmpkeyfile.deleteOnExit();
				FileUtilities.writeFile(tmpkeyfile, "UTF-8", privkey);
				sshextopts.add("-oIdentitiesOnly=yes");
				sshextopts.add("-i");
				sshextopts.add(tmpkeyfile.getAbsolutePath());
			}
			else if (privkeyfilename!=null && privkeyfilename.length()>0)
			{
				File keyfile = new File(privkeyfilename);
				if (keyfile.canRead())
				{
					sshextopts.add("-oIdentitiesOnly=yes");
					sshextopts.add("-i");
					sshextopts.add(keyfile.getAbsolutePath());
				}
				else
				{
					context.logError("ssh private key file does not exists or is not readable: \""+keyfile.getAbsolutePath()+"\"");
					throw new IOException("no readable ssh private key file");
				}
			}
		return tmpkeyfile;
	}

	/**
	 * With the agent on, the list becomes ["/bin/bash", "-cl", flat string]; -l starts a login
	 * shell so profile settings apply. Example: [ssh, u@h, echo, success] becomes "'ssh' 'u@h'
	 * 'echo' 'success'".
	 */
	private List<String> buildSSHAgentSaveCommand(Boolean useSSHAgent, List<String> simpleTestCmd) {
		List<String> testCmd;
		if(useSSHAgent) {
			String finalTestCmd = flatCommand(simpleTestCmd);

			List<String> modifiedTestCmd = new ArrayList<>();
			modifiedTestCmd.add("/bin/bash");
			modifiedTestCmd.add("-cl");
			modifiedTestCmd.add(finalTestCmd);

			testCmd = modifiedTestCmd;
		} else {
			testCmd = simpleTestCmd;
		}
		return testCmd;
	}

	/**
	 * Single-quotes for a POSIX shell by closing, escaping and reopening around each quote: it's
	 * becomes 'it'\''s'.
	 */
	private String quoteForRemoteShell(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Prefixes every part with a space, then removes only the first one. An empty list gives "".
	 */
	private String flatCommand(List<String> testCmd) {
		String finalTestCmd = "";
		for (String testCmdPart : testCmd) {
			finalTestCmd = finalTestCmd + " ";
			finalTestCmd = finalTestCmd + quoteForRemoteShell(testCmdPart);
		}
		finalTestCmd = finalTestCmd.replaceFirst(" ", "");
		return finalTestCmd;
	}

	/**
	 * Only the exit code of this command is checked; the echoed "success" just lands in the log
	 * through redirectOutput.
	 */
	private List<String> buildSSHTestCmd(String webuser, String webhost, String ssh, Set<String> sshopts, ArrayList<String> sshextopts) {
		// ssh key deployment test
		List<String> testCmd = new ArrayList<String>();
		testCmd.add(ssh);
		for (String s : sshopts)
		{
			testCmd.add(s);
		}
		testCmd.addAll(sshextopts);
		testCmd.addAll(Arrays.asList(webuser + "@" + webhost, "echo", "success"));
		return testCmd;
	}

	/**
	 * @param c the command as String List
	 * @param context
	 * @param logPrefix a string prefixed to log messages
	 * @param sshAgentSocketPath ssh agent socket path or null if ssh agent not in use
	 * @return true if the command successfully executed (zero returncode), false otherwise
	 */
	private boolean executeCommand(List<String> c, ScheduleTaskExecutionContext context, String logPrefix, String sshAgentSocketPath)
	{
		boolean cmdResult = false;
		String cmdstr = "external command: '"+StringUtils.join(c,"' '")+"'";
		context.logInfo(logPrefix+cmdstr);
		Process p = null;
		try
		{
			// Output is sent to the task log under logPrefix. The call blocks until the process
			// exits, and any exception other than an interrupt is logged and yields false.
			ProcessAgent.ProcessBuilder builder = context.requireSpecialist(ProcessAgent.TYPE).getBuilder();
			builder.command(c);
			builder.redirectOutput(logPrefix);
			if (sshAgentSocketPath!=null)
			{
				Map<String, String> environment = builder.environment();
				environment.put("SSH_AUTH_SOCK", sshAgentSocketPath);
				context.logInfo(logPrefix + "use socket path: [" + sshAgentSocketPath + "]");
			}

			p = builder.start();
			int result = p.waitFor();
			if (result==0)
			{
				cmdResult = true;
				context.logInfo(logPrefix+"command completed");
			}
			else
			{
				context.logError(logPrefix+"failed with exitcode "+result + " for " + cmdstr);
			}
		}
		catch (InterruptedException e)
		{
			context.logError(logPrefix+"interruped: " + cmdstr + " - " + e);
			// Restores the interrupt flag so callers such as the delete-list loop notice it and
			// stop.
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			context.logError(logPrefix + "failed: "  + cmdstr + " - " + e);
		}
		finally
		{
			if (p!=null)
			{
				// After a normal waitFor the process has already ended. destroy matters when
				// waitFor was interrupted.
				p.destroy();
			}
		}
		return cmdResult;
	}

	/**
	 * Walks /tmp with a FileFinder built on "ssh-*" and tries each path it reports as
	 * SSH_AUTH_SOCK for the bash-wrapped ssh echo; the first one that exits 0 is returned. An
	 * IOException from the walk is printed and yields null, as when no candidate works.
	 */
	private Path getSSHAgentSocketPath(ScheduleTaskExecutionContext context, String log, List<String> sshAgentTestCmd) {
		String pattern = "ssh-*";
		String startFolder = "/tmp/";
		FileFinder finder = new FileFinder(context, pattern);
		try {
			Files.walkFileTree(Paths.get(startFolder), finder);
			List<Path> matchingPaths = finder.getMatchingPaths();
			for (Path aPath: matchingPaths) {
				boolean commandResult = executeCommand(sshAgentTestCmd, context, log, aPath.toString());
				if(commandResult) {
					return aPath;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void validate(
			ScheduleTaskControl control,
			RsyncDeployData customData,
			ScheduleTaskExecutionContext executionContext
	)
	{
		String taskName = control.getName();
		String log = "action \"" + taskName + "\": ";

		// Performs no checks and logs an error on every call.
		executionContext.logError(log+"validate() not implemented");
	}

	/**
	 * removes leading and trailing spaces and the surrounding quotes
	 * (only "" (double quotes) and not '' (single quotes supported))
	 */
	private String trimSpaceQuotes(String s)
	{
		if (s==null)
		{
			return null;
		}
		String r = s.trim();
		Pattern pattQuotedString = Pattern.compile("^\"(.*)\"$");
		Matcher matchQuotes = pattQuotedString.matcher(r);
		if (matchQuotes.matches())
		{
			r = matchQuotes.group(1);
		}
		return r;
	}

	protected String generateSubfolderSrcpathName(String srcpathName, String subfolder)
	{
		// Paths.get drops a trailing separator, so it is re-added when the subfolder had one.
		// Example on Unix: /gen with sub/ gives /gen/sub/.
		srcpathName = Paths.get(srcpathName, subfolder).toString();
		if (subfolder.endsWith(File.separator)) {
			srcpathName = srcpathName + File.separator;
		}
		return srcpathName;
	}

}
