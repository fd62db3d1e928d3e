/*
 * Starts the loopback ssh host on a free port just for this test and stops it in finally.
 * RsyncDeployConnectionTest reads host, user, path, key file and extra ssh options from a map and
 * writes its progress to the given writer. A reachable host gives TRUE and an rsync --dry-run in
 * the output. A wrong port gives FALSE and reports exit code 255. A missing host gives FALSE with
 * a single output line.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Against the loopback SSH host of scripts/ssh-host (needs root, sshd and rsync). */
class RsyncDeployConnectionTestTest {
	private static final Path HOST = Path.of("target/ssh-host").toAbsolutePath();

	@Test
	void succeedsOnlyWhenSshAndRsyncReachTheHost() throws Exception {
		final int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertEquals(0, new ProcessBuilder("../scripts/ssh-host", "start", HOST.toString(), String.valueOf(port)).inheritIO().start().waitFor());
		try {
			// A mutable copy, so the later steps can replace and remove keys.
			final Map<String, Object> settings = new HashMap<>(Map.of("host", "127.0.0.1", "user", "fsdeploy", "path", "/tmp",
				"sshkeyfile", HOST.resolve("id_ed25519").toString(), "sshaddopts", "-p " + port + " -oUserKnownHostsFile=" + HOST.resolve("known_hosts")));
			StringWriter out = new StringWriter();
			assertEquals(Boolean.TRUE, new RsyncDeployConnectionTest().execute(settings, out, null), out.toString());
			assertTrue(out.toString().contains("--dry-run"));

			settings.put("sshaddopts", "-p 1 -oUserKnownHostsFile=/dev/null");
			out = new StringWriter();
			assertEquals(Boolean.FALSE, new RsyncDeployConnectionTest().execute(settings, out, null));
			assertTrue(out.toString().contains("exit code 255"), out.toString());

			settings.remove("host");
			out = new StringWriter();
			assertEquals(Boolean.FALSE, new RsyncDeployConnectionTest().execute(settings, out, null));
			assertEquals(1, out.toString().lines().count(), out.toString());
		} finally {
			new ProcessBuilder("../scripts/ssh-host", "stop", HOST.toString()).inheritIO().start().waitFor();
		}
	}
}
