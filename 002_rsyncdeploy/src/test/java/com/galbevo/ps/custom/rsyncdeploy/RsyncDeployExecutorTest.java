/*
 * Runs RsyncDeployExecutor against a real sshd on loopback, started once per class by
 * scripts/ssh-host on a free port; its key and known_hosts live in target/ssh-host. Before each
 * test, gen receives a small generated tree with a deletelist.txt, and remote is recreated, owned
 * by the fsdeploy user and preloaded with old files. data() points the settings at that host and
 * folder. deploy() runs the executor on a ScheduleRun that carries the generated path, the server
 * version and whether a generation preceded, so the log lines and the aborted flag can be checked.
 * The cases cover deletion, key text with nice, subfolders, the agent socket, version paths,
 * refusals, clones and FileFinder.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galbevo.standin.ScheduleRun;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deploys over the loopback SSH host of scripts/ssh-host (needs root, sshd and rsync). */
class RsyncDeployExecutorTest {
	/**
	 * Absolute because the path is passed to the script and into the ssh options.
	 */
	private static final Path HOST = Path.of("target/ssh-host").toAbsolutePath();
	private static int port;

	@TempDir
	Path gen;
	@TempDir
	Path remoteParent;
	Path remote;

	@BeforeAll
	static void startHost() throws Exception {
		// The port is read from a socket bound to port 0 and closed again, so sshd can bind it
		// next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		sh(Map.of(), "../scripts/ssh-host", "start", HOST.toString(), String.valueOf(port));
	}

	@AfterAll
	static void stopHost() throws Exception {
		sh(Map.of(), "../scripts/ssh-host", "stop", HOST.toString());
	}

	/**
	 * stderr is merged so that a nonzero exit fails with the whole output as its message. Removing
	 * TMPDIR makes ssh-agent create its socket under /tmp, where the executor's search looks for
	 * it.
	 */
	static String sh(Map<String, String> env, String... command) throws IOException, InterruptedException {
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().remove("TMPDIR");
		builder.environment().putAll(env);
		final Process process = builder.start();
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@BeforeEach
	void folders() throws IOException {
		Files.createDirectories(gen.resolve("css"));
		Files.writeString(gen.resolve("index.html"), "<p>hi</p>");
		Files.writeString(gen.resolve("css/a.css"), "a{}");
		// The listed names contain an apostrophe and spaces, and there is a blank line, so
		// deletion has to get through shell quoting of awkward names.
		Files.writeString(gen.resolve("deletelist.txt"), "it's a file.txt\n\nold page.html\n");
		// The parent must be traversable for fsdeploy, and chown to that user needs root.
		Files.setPosixFilePermissions(remoteParent, PosixFilePermissions.fromString("rwxr-xr-x"));
		remote = Files.createDirectory(remoteParent.resolve("remote"));
		Files.setOwner(remote, FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("fsdeploy"));
		Files.writeString(remote.resolve("it's a file.txt"), "old");
		Files.writeString(remote.resolve("old page.html"), "old");
		Files.writeString(remote.resolve("kept.html"), "old");
	}

	private RsyncDeployData data() {
		final RsyncDeployData data = new RsyncDeployData();
		data.setHost("127.0.0.1");
		data.setUser("fsdeploy");
		data.setPath(remote.toString());
		data.setSshkeyfile(HOST.resolve("id_ed25519").toString());
		// The known_hosts option is wrapped in double quotes here, while the refusal cases pass it
		// bare.
		data.setSshaddopts("-p " + port + " \"-oUserKnownHostsFile=" + HOST.resolve("known_hosts") + "\"");
		return data;
	}

	private ScheduleRun deploy(RsyncDeployData data, String serverVersion, boolean generated) {
		final ScheduleRun run = new ScheduleRun(gen.toString(), serverVersion, generated);
		new RsyncDeployExecutor().execute(run.control("deploy"), data, run);
		return run;
	}

	private static boolean logged(ScheduleRun run, String text) {
		return run.getLog().stream().anyMatch(line -> line.contains(text));
	}

	@Test
	void deploysTheTreeAndDeletesTheListedFiles() {
		final RsyncDeployData data = data();
		data.setUseDelete(true);
		final ScheduleRun run = deploy(data, "5.2.2500", true);
		assertTrue(logged(run, "deployment successfully completed"), run.getLog().toString());
		assertFalse(run.isAborted());
		assertTrue(Files.isRegularFile(remote.resolve("index.html")));
		assertTrue(Files.isRegularFile(remote.resolve("css/a.css")));
		assertFalse(Files.exists(remote.resolve("deletelist.txt")));
		assertFalse(Files.exists(remote.resolve("it's a file.txt")));
		assertFalse(Files.exists(remote.resolve("old page.html")));
		assertTrue(Files.exists(remote.resolve("kept.html")));
	}

	@Test
	void keyTextWithNiceDeploysTheSubfolder() throws IOException {
		final RsyncDeployData data = data();
		data.setSshkeyfile(null);
		data.setSshkey(Files.readString(HOST.resolve("id_ed25519")));
		data.setUseNice(true);
		data.setSubfolder("css");
		final ScheduleRun run = deploy(data, "5.2.2500", true);
		assertTrue(logged(run, "external command: 'nice' 'rsync'"), run.getLog().toString());
		assertTrue(logged(run, "deployment successfully completed"), run.getLog().toString());
		assertTrue(Files.isRegularFile(remote.resolve("css/a.css")));
		assertFalse(Files.exists(remote.resolve("index.html")));
	}

	@Test
	void missingSubfolderSkipsTheDeployment() {
		final RsyncDeployData data = data();
		data.setSubfolder("none");
		final ScheduleRun run = deploy(data, "5.2.2500", true);
		assertTrue(logged(run, "doesn't exist! Deployment will be skipped!"));
		assertFalse(logged(run, "'rsync'"));
		assertFalse(run.isAborted());
	}

	@Test
	void sshAgentSocketIsFoundAndUsed() throws Exception {
		// Starts a real agent, takes its socket and pid from the -s output, loads the host key
		// into it, and kills the agent in finally.
		final Matcher agent = Pattern.compile("SSH_AUTH_SOCK=([^;]+);.*SSH_AGENT_PID=(\\d+);", Pattern.DOTALL)
			.matcher(sh(Map.of(), "ssh-agent", "-s"));
		assertTrue(agent.find());
		final Map<String, String> env = Map.of("SSH_AUTH_SOCK", agent.group(1), "SSH_AGENT_PID", agent.group(2));
		try {
			sh(env, "ssh-add", HOST.resolve("id_ed25519").toString());
			final RsyncDeployData data = data();
			data.setSshkeyfile(null);
			data.setUseSSHAgent(true);
			final ScheduleRun run = deploy(data, "5.2.2500", true);
			// With no key file and useSSHAgent set, the log names the socket that was found, which
			// must be the one the agent printed.
			assertTrue(logged(run, "ssh Agent search result [" + agent.group(1) + "]"), run.getLog().toString());
			assertTrue(logged(run, "deployment successfully completed"), run.getLog().toString());
			assertTrue(Files.isRegularFile(remote.resolve("css/a.css")));
		} finally {
			sh(env, "ssh-agent", "-k");
		}
	}

	@Test
	void serverBefore5_2_202UsesTheLegacyPathAndNoGenerationCheck() {
		final ScheduleRun run = deploy(data(), "5.2.201", false);
		assertTrue(logged(run, "using LegacySchedulingAgent.getOriginalContext()"));
		assertTrue(logged(run, "deployment successfully completed"), run.getLog().toString());
	}

	@Test
	void refusals() {
		ScheduleRun run = new ScheduleRun(gen.toString(), "5.2.2500", true);
		new RsyncDeployExecutor().execute(run.control("deploy"), null, run);
		// Missing settings and an empty generated path each abort the run.
		assertTrue(logged(run, "all configuration parameters missing") && run.isAborted());

		run = new ScheduleRun("", "5.2.2500", true);
		new RsyncDeployExecutor().execute(run.control("deploy"), data(), run);
		assertTrue(logged(run, "could not resolve pathname of generated files") && run.isAborted());

		// From 5.2.2500 on, the folder comes from the job agent, and without a generation the run
		// aborts before any external command.
		for (String laterVersion : List.of("5.2.2500", "5.3.100", "6.0.0")) {
			run = deploy(data(), laterVersion, false);
			assertTrue(logged(run, "using JobAgent.getFolderPath()"), laterVersion);
			assertTrue(logged(run, "no preceding generation action") && run.isAborted(), laterVersion);
			assertFalse(logged(run, "external command"));
		}

		// A wrong port fails the ssh check; an empty known_hosts fails host key verification; a
		// missing key file aborts before rsync. Each aborts the run.
		final RsyncDeployData wrongPort = data();
		wrongPort.setSshaddopts("-p 1 -oUserKnownHostsFile=/dev/null");
		run = deploy(wrongPort, "5.2.2500", true);
		assertTrue(logged(run, "ssh test failed! Deployment not started.") && run.isAborted());

		final RsyncDeployData unknownHost = data();
		unknownHost.setSshaddopts("-p " + port + " -oUserKnownHostsFile=/dev/null");
		run = deploy(unknownHost, "5.2.2500", true);
		assertTrue(logged(run, "Host key verification failed") && run.isAborted(), run.getLog().toString());

		final RsyncDeployData noKey = data();
		noKey.setSshkeyfile("/nonexistent/key");
		run = deploy(noKey, "5.2.2500", true);
		assertTrue(logged(run, "ssh private key file does not exists or is not readable") && run.isAborted());
		assertFalse(logged(run, "'rsync'"));
	}

	@Test
	void aCloneHasItsOwnOptions() {
		final RsyncDeployData data = data();
		final RsyncDeployData copy = (RsyncDeployData) data.clone();
		copy.addRsyncopt("--delete");
		copy.getSshopts().clear();
		assertEquals(new RsyncDeployData().getRsyncopts(), data.getRsyncopts());
		assertEquals(new RsyncDeployData().getSshopts(), data.getSshopts());
	}

	@Test
	void fileFinderTakesOnlySocketsOfMatchingFolders(@TempDir Path tmp) throws IOException {
		Files.createDirectories(tmp.resolve("ssh-abc"));
		Files.createDirectories(tmp.resolve("other"));
		Files.writeString(tmp.resolve("ssh-abc/notes.txt"), "");
		final List<Path> sockets = List.of(tmp.resolve("ssh-abc/agent.1"), tmp.resolve("other/agent.2"));
		for (Path socket : sockets) {
			java.nio.channels.ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX)
				.bind(java.net.UnixDomainSocketAddress.of(socket));
		}
		final FileFinder finder = new FileFinder(new ScheduleRun(tmp.toString(), "5.2.2500", true), "ssh-*");
		Files.walkFileTree(tmp, finder);
		assertEquals(List.of(sockets.get(0)), finder.getMatchingPaths());
	}
}
