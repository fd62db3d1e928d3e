/*
 * Builds a single ssh argument list from the map values and the RsyncDeployData defaults, then
 * uses it twice. The first use calls it directly against user@host. The second joins it into the
 * one -e string that rsync needs. Each command, its output and its exit code go to the given
 * writer and to the log.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Tests the settings of an rsync deployment, given under the form's field names (host, user,
 * path, and optionally sshkeyfile, sshaddopts, ssh, rsync): an ssh call, then an rsync dry run
 * of an empty folder to the remote path. Returns Boolean.TRUE only when both succeed.
 */
public class RsyncDeployConnectionTest implements Executable {

    private static final Class<?> LOGGER = RsyncDeployConnectionTest.class;

    @Override
    public Object execute(Map<String, Object> map) throws ExecutionException {
        // The reports are discarded here, but report still logs every one of them.
        return this.execute(map, Writer.nullWriter(), Writer.nullWriter());
    }

    @Override
    public Object execute(Map<String, Object> map, Writer out, Writer err) throws ExecutionException {
        final RsyncDeployData defaults = new RsyncDeployData();
        // The values stay raw Objects, and they are turned into strings only when the commands are
        // built. If any of the three is missing, no process is started.
        final Object host = map.get("host"), user = map.get("user"), path = map.get("path");
        boolean result = false;
        File emptyFolder = null;
        try {
            if (host == null || user == null || path == null) {
                report(out, "ERROR", "host, user and path are needed");
                return Boolean.FALSE;
            }
            // The order is the executable, then the default options, then the extra options, then
            // the key options. All of them must come before the destination that is appended
            // later.
            final List<String> ssh = new ArrayList<>(List.of(value(map, "ssh", defaults.getSsh())));
            ssh.addAll(defaults.getSshopts());
            // The pattern splits on spaces but keeps double-quoted parts together, then strips the
            // quotes. For example, -p 2222 "-oX=a b" gives -p, 2222 and -oX=a b.
            final Matcher addopts = Pattern.compile("([^\" ]+|\"[^\"]*\")").matcher(value(map, "sshaddopts", ""));
            while (addopts.find()) {
                ssh.add(addopts.group(1).replace("\"", ""));
            }
            final String keyFile = value(map, "sshkeyfile", "");
            if (!keyFile.isEmpty()) {
                ssh.addAll(List.of("-oIdentitiesOnly=yes", "-i", keyFile));
            }
            Logging.logInfo("testing 1 ssh connection...", LOGGER);
            final List<String> sshTest = new ArrayList<>(ssh);
            // This works on a copy, so that ssh stays free of the destination and can be reused
            // for rsync.
            sshTest.addAll(List.of(user + "@" + host, "echo", "success"));
            result = run(sshTest, out);
            Logging.logInfo("testing 2 rsync ...", LOGGER);
            emptyFolder = Files.createTempDirectory("rsynctest").toFile();
            // Arguments that contain spaces are wrapped in double quotes so that rsync splits the
            // -e string back correctly. For example, -oX=a b becomes "-oX=a b".
            final String sshCommand = ssh.stream().map(s -> s.contains(" ") ? '"' + s + '"' : s).collect(Collectors.joining(" "));
            // The trailing separator makes rsync copy the contents of an empty folder, so the dry
            // run transfers nothing. Because of the && order, rsync still runs after a failed ssh
            // test.
            result = run(Arrays.asList(value(map, "rsync", defaults.getRsync()), "--dry-run", "-r", "-e", sshCommand,
                    emptyFolder + File.separator, user + "@" + host + ":" + path), out) && result;
        } catch (Exception ex) {
            Logging.logError("testing interrupted: " + ex.getMessage(), LOGGER);
        } finally {
            if (emptyFolder != null) {
                // The folder stays empty, so a plain delete removes it.
                emptyFolder.delete();
            }
        }

        return Boolean.valueOf(result);
    }

    private static String value(Map<String, Object> map, String name, String defaultValue) {
        final Object value = map.get(name);
        // A present value is trimmed and used even if it is blank. The default applies only when
        // the key is absent.
        return value == null ? defaultValue : value.toString().trim();
    }

    /** Runs the command and reports it, its output and its exit code or error. */
    private static boolean run(List<String> command, Writer out) throws IOException {
        report(out, "INFO", "command: '" + String.join("' '", command) + "'");
        try {
            // Merging stderr into stdout lets a single read drain all output before waitFor, so
            // the process cannot stall on a full pipe.
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!output.isEmpty()) {
                report(out, "INFO", output);
            }
            final int exitCode = process.waitFor();
            report(out, exitCode == 0 ? "INFO" : "ERROR", "exit code " + exitCode);
            return exitCode == 0;
        } catch (IOException | InterruptedException ex) {
            report(out, "ERROR", "failed: " + ex);
            return false;
        }
    }

    private static void report(Writer out, String level, String message) throws IOException {
        if ("ERROR".equals(level)) {
            Logging.logError(message, LOGGER);
        } else {
            Logging.logInfo(message, LOGGER);
        }
        // Each message gets its level as a prefix. The flush makes the caller see progress before
        // the next command starts.
        out.write(level + " " + message + System.lineSeparator());
        out.flush();
    }

}
