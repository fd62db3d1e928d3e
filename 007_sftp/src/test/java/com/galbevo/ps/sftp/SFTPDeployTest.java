/*
 * Runs the SFTP deployment task and its client against a local SSH host that scripts/ssh-host
 * starts once for the class on a free port and stops at the end. Before each test, gen gets a
 * small generated tree and remote becomes an empty folder owned by the fsdeploy account. data()
 * builds settings for password login to that host, and deploy() hands them to the application's
 * executor together with a ScheduleRun, which records the log lines and whether the run was
 * aborted. Tests then compare the remote tree, the log and any thrown exceptions.
 */
package com.galbevo.ps.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbevo.ps.sftp.application.SFTPDeployApplication;
import com.galbevo.ps.sftp.client.JSchSFTPClientImpl;
import com.galbevo.ps.sftp.config.SFTPDeployConfigData;
import com.galbevo.ps.sftp.executor.SFTPDeployExecutor;
import com.galbevo.ps.sftp.form.SFTPDeployFormFactory;

import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.firstspirit.scheduling.aspects.IconProviding;
import de.galbevo.standin.Broker;
import de.galbevo.standin.ScheduleRun;
import de.galbevo.standin.TaskConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The task's classes as the schedule joins them, against the loopback SSH host of scripts/ssh-host. */
class SFTPDeployTest {
	/**
	 * The script keeps known_hosts and the key pairs that the key tests read in this folder.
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
		// Binding port 0 yields a free port; the socket is closed again so that the SSH host can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Setup fails unless the script exits with 0.
		assertEquals(0, new ProcessBuilder("../scripts/ssh-host", "start", HOST.toString(), String.valueOf(port)).inheritIO().start().waitFor());
	}

	@AfterAll
	static void stopHost() throws Exception {
		new ProcessBuilder("../scripts/ssh-host", "stop", HOST.toString()).inheritIO().start().waitFor();
	}

	@BeforeEach
	void folders() throws IOException {
		Files.createDirectories(gen.resolve("css/img"));
		Files.writeString(gen.resolve("index.html"), "new");
		Files.writeString(gen.resolve("my.template.html"), "new");
		Files.writeString(gen.resolve("css/img/p.png"), "new");
		// The parent must be traversable by others so that the fsdeploy account can reach remote,
		// which it owns and can write to.
		Files.setPosixFilePermissions(remoteParent, PosixFilePermissions.fromString("rwxr-xr-x"));
		remote = Files.createDirectory(remoteParent.resolve("remote"));
		Files.setOwner(remote, FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("fsdeploy"));
	}

	/**
	 * A null baseDir suits clientOperations, which passes full paths to the client.
	 */
	private SFTPDeployConfigData data(String baseDir) {
		final SFTPDeployConfigData data = new SFTPDeployConfigData();
		data.setHost("127.0.0.1");
		data.setPort((long) port);
		data.setUser("fsdeploy");
		data.setAuthMethod("password");
		data.setPassword("fsdeploy");
		data.setKnownHostsPath(HOST.resolve("known_hosts").toString());
		data.setSFTPBaseDir(baseDir);
		return data;
	}

	private ScheduleRun deploy(SFTPDeployConfigData data, boolean generated) {
		return deploy(data, "5.2.2500", generated);
	}

	private ScheduleRun deploy(SFTPDeployConfigData data, String serverVersion, boolean generated) {
		// The arguments are the generated folder, the server version, and whether a generation
		// action came before this task.
		final ScheduleRun run = new ScheduleRun(gen.toString(), serverVersion, generated);
		new SFTPDeployApplication().getExecutor().execute(run.control("upload"), data, run);
		return run;
	}

	/**
	 * Sorted relative paths give a stable list to compare against.
	 */
	private List<String> remoteFiles(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString()).sorted().toList();
		}
	}

	@Test
	void applicationDescribesTheTaskType() {
		final SFTPDeployApplication application = new SFTPDeployApplication();
		// The icon is 16 wide, applicability follows the given supplier, and new data starts with
		// port 22.
		assertEquals("SFTP-Deployment", application.getName(Locale.ENGLISH));
		assertEquals(16, application.getAspect(IconProviding.TYPE).getIcon().getIconWidth());
		assertTrue(application.isApplicable(() -> true));
		assertFalse(application.isApplicable(() -> false));
		assertEquals(22, application.createData().getPort());
		assertInstanceOf(SFTPDeployExecutor.class, application.getExecutor());
	}

	@Test
	void formStoresTheDefaultsAndTheEditedSettingsAndAClearedPortAsDefault() {
		// A configuration with no custom data yet, so the form starts from the defaults.
		final TaskConfiguration<SFTPDeployConfigData> configuration = new TaskConfiguration<>("new", null);
		// name host port user auth_method password privkey pubkey passphrase knownHostsPath baseDir overwrite
		final String answers = String.join("\n", "upload", "example.org", "-", "web", "pubkey", "", "-----KEY-----\\nabc", "", "", "", "/srv", "") + "\n";
		final ScheduleTaskForm<SFTPDeployConfigData> form = new SFTPDeployFormFactory().createForm(Broker.desktopClient(
			new BufferedReader(new StringReader(answers)), new PrintStream(OutputStream.nullOutputStream())));
		form.load(configuration);
		assertTrue(form.openAndWait(null, "SFTP"));
		form.store(configuration);
		final SFTPDeployConfigData data = configuration.getCustomData();
		assertEquals("upload", configuration.getName());
		assertEquals(22, data.getPort());
		assertTrue(data.getOverwriteExistingFiles());
		assertEquals("pubkey", data.getAuthMethod());
		assertEquals("-----KEY-----\nabc", data.getPrivateKey());
		assertEquals("", data.getPassphrase());
		assertEquals("/srv", data.getSFTPBaseDir());
		// Loading again from the stored settings must not fail.
		form.load(configuration);
	}

	@Test
	void uploadsTheTreeWithFinalNamesByPassword() throws IOException {
		final ScheduleRun run = deploy(data(remote.toString()), true);
		// All three files arrive under their final names, with the dotted name my.template.html
		// kept whole, and the summary line counts 3 uploads.
		assertEquals(List.of("css/img/p.png", "index.html", "my.template.html"), remoteFiles(remote));
		assertTrue(run.getLog().contains("INFO  Upload successfully completed. Uploaded files: 3 Warnings: 0 Errors: 0"), run.getLog().toString());
	}

	@Test
	void keyLoginUploadsBelowARelativeBaseDirectory() throws Exception {
		// A relative base directory resolves below the account's home, as the path checked below
		// shows; the timestamp keeps runs apart, and the folder is removed at the end.
		final String base = "sftp-test-" + System.nanoTime();
		for (String key : List.of("id_ed25519", "id_ed25519_pass")) {
			final SFTPDeployConfigData data = data(base + "/" + key);
			data.setAuthMethod("pubkey");
			data.setPrivateKey(Files.readString(HOST.resolve(key)));
			data.setPublicKey(Files.readString(HOST.resolve(key + ".pub")));
			// The unprotected key gets a null passphrase, which getPassphrase turns into an empty
			// string.
			data.setPassphrase(key.endsWith("pass") ? "secret" : null);
			deploy(data, true);
			assertEquals(List.of("img/p.png"), remoteFiles(Path.of("/home/fsdeploy", base, key, "css")));
		}
		new ProcessBuilder("rm", "-rf", Path.of("/home/fsdeploy", base).toString()).start().waitFor();
	}

	@Test
	void overwriteDecidesAboutExistingTargets() throws IOException {
		// With overwriting off, the existing index.html keeps its old content and a WARN line
		// names it, while the other files are still uploaded; the second run, with the default of
		// overwriting on, replaces it.
		Files.writeString(remote.resolve("index.html"), "old");
		SFTPDeployConfigData data = data(remote.toString());
		data.setOverwriteExistingFiles(false);
		final ScheduleRun run = deploy(data, true);
		assertEquals("old", Files.readString(remote.resolve("index.html")));
		assertEquals("new", Files.readString(remote.resolve("my.template.html")));
		assertTrue(run.getLog().stream().anyMatch(l -> l.startsWith("WARN  Skipped uploading file") && l.contains("index.html")));

		deploy(data(remote.toString()), true);
		assertEquals("new", Files.readString(remote.resolve("index.html")));
		assertEquals(List.of("css/img/p.png", "index.html", "my.template.html"), remoteFiles(remote));
	}

	@Test
	void refusals() throws IOException {
		// Without settings the run aborts, and the first log line says why.
		ScheduleRun run = deploy(null, true);
		assertTrue(run.isAborted() && run.getLog().get(0).contains("all configuration parameters are missing"));

		// For these versions, a run with no generation before it is aborted.
		for (String laterVersion : List.of("5.2.2500", "5.3.100", "6.0.0")) {
			run = deploy(data(remote.toString()), laterVersion, false);
			assertTrue(run.isAborted() && run.getLog().toString().contains("no preceding generation action"), laterVersion);
		}

		final SFTPDeployConfigData unknownHost = data(remote.toString());
		// An empty known_hosts file leaves the host key unknown, and the deploy throws.
		unknownHost.setKnownHostsPath(Files.createFile(gen.resolve("empty_known_hosts")).toString());
		assertThrows(RuntimeException.class, () -> deploy(unknownHost, true));

		final SFTPDeployConfigData noAuth = data(remote.toString());
		// Without an auth method the deploy returns without an exception and uploads nothing.
		noAuth.setAuthMethod(null);
		deploy(noAuth, true);
		assertEquals(List.of(), remoteFiles(remote));

		// At version 5.2.201 the missing generation does not abort the run, and the files are
		// uploaded.
		run = deploy(data(remote.toString()), "5.2.201", false);
		assertFalse(run.isAborted());
		assertTrue(Files.isRegularFile(remote.resolve("css/img/p.png")));
	}

	@Test
	void clientOperations() throws Exception {
		final JSchSFTPClientImpl client = new JSchSFTPClientImpl(data(null));
		client.connect();
		final String dir = remote + "/a/b";
		client.createDirectory(dir);
		assertTrue(client.exists(dir));
		// The file is written under a .temp name; rename with one argument drops that suffix, as
		// the read of f.txt shows.
		client.put(dir + "/f.txt.temp", new ByteArrayInputStream("content".getBytes()));
		client.rename(dir + "/f.txt.temp");
		try (InputStream in = client.get(dir + "/f.txt")) {
			assertEquals("content", new String(in.readAllBytes()));
		}
		assertTrue(client.list(dir).contains("f.txt"));
		// Deleting a directory removes its contents too, while the parent stays; deleting again or
		// reading a missing file throws IOException.
		client.delete(remote + "/a");
		assertFalse(client.exists(remote + "/a"));
		assertTrue(client.exists(remote.toString()));
		assertThrows(IOException.class, () -> client.delete(remote + "/a"));
		assertThrows(IOException.class, () -> client.get(remote + "/none"));
		final String relative = "sftp-rel-" + System.nanoTime();
		// A relative path resolves against the login folder, and intermediate directories are
		// created.
		client.createDirectory(relative + "/a/b");
		client.delete(relative + "/a");
		assertFalse(client.exists(relative + "/a"));
		client.delete(relative);
		assertFalse(client.exists(relative));
		Files.writeString(Files.createDirectory(remote.resolve("target")).resolve("kept.txt"), "kept");
		Files.createSymbolicLink(remote.resolve("link"), remote.resolve("target"));
		// Deleting a symbolic link removes only the link, not the directory it points to or that
		// directory's contents.
		client.delete(remote + "/link");
		assertFalse(client.exists(remote + "/link"));
		assertTrue(Files.exists(remote.resolve("target/kept.txt")));
		client.disconnect();
		// After disconnect, client calls throw.
		assertThrows(RuntimeException.class, () -> client.exists(dir));
	}
}
