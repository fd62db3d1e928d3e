/*
 * Drives RsyncDeployForm through its factory with a terminal dialog fed one answer per line, in
 * the field order listed below; the printed prompts are thrown away. The first case shows that a
 * blank answer keeps the loaded value (subfolder "web/" and the agent flag survive), option fields
 * split on spaces into sets, and an empty delete-list answer leaves "deletelist.txt". Stored
 * options the form doesn't offer are dropped on load and store even when the dialog is never
 * opened. A "cancel" answer makes openAndWait return false; a later store still writes the name
 * "rsync-Deployment", neither the loaded "old" nor the typed "changed".
 */
package com.galbevo.ps.custom.rsyncdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galbevo.firstspirit.scheduling.ScheduleTaskForm;
import de.galbevo.standin.Broker;
import de.galbevo.standin.TaskConfiguration;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The form through its factory on the stand-in form engine and terminal form dialog. */
class RsyncDeployFormTest {
	private static ScheduleTaskForm<RsyncDeployData> form(String... answers) {
		// The trailing newline ends the last answer; a form opened without answers gets only an
		// empty line.
		return new RsyncDeployFormFactory().createForm(Broker.desktopClient(
			new BufferedReader(new StringReader(String.join("\n", answers) + "\n")), new PrintStream(OutputStream.nullOutputStream())));
	}

	@Test
	void loadsEditsAndStoresTheSettings() {
		final RsyncDeployData stored = new RsyncDeployData();
		// An option the form doesn't offer, so it is lost after load and store.
		stored.addRsyncopt("--no-such-option");
		stored.setSubfolder("web/");
		stored.setUseSSHAgent(true);
		final TaskConfiguration<RsyncDeployData> configuration = new TaskConfiguration<>("old", stored);
		// name host user path subfolder usesshdefaultkeyfile sshkey sshkeyfile usesshagent rsyncopts
		// rsyncaddopts sshopts sshaddopts rsync ssh usenice usedelete delete deletelistfile
		final ScheduleTaskForm<RsyncDeployData> form = form("deploy", "example.org", "web", "/srv/www", "", "", "", "/keys/id",
			"", "-r -t", "--delete", "-oBatchMode=yes", "-p 2222", "", "", "yes", "", "", "");
		form.load(configuration);
		assertTrue(form.openAndWait(null, "rsync"));
		form.store(configuration);

		final RsyncDeployData data = configuration.getCustomData();
		assertEquals("deploy", configuration.getName());
		assertEquals("example.org", data.getHost());
		assertEquals("/srv/www", data.getPath());
		assertEquals("web/", data.getSubfolder());
		assertTrue(data.getUseSSHAgent());
		assertEquals("/keys/id", data.getSshkeyfile());
		// The typed "-r -t" replaces the stored set, and "--no-such-option" is gone.
		assertEquals(Set.of("-r", "-t"), data.getRsyncopts());
		assertEquals(Set.of("-oBatchMode=yes"), data.getSshopts());
		assertEquals("--delete", data.getRsyncaddopts());
		assertTrue(data.getUseNice());
		assertFalse(data.getUseDelete());
		assertEquals("deletelist.txt", data.getDeleteListFile());
	}

	@Test
	void storedOptionsTheFormDoesNotOfferAreDropped() {
		final RsyncDeployData stored = new RsyncDeployData();
		stored.addRsyncopt("--no-such-option");
		stored.addSshopt("-oNoSuchOption=yes");
		final TaskConfiguration<RsyncDeployData> configuration = new TaskConfiguration<>("old", stored);
		final ScheduleTaskForm<RsyncDeployData> form = form();
		form.load(configuration);
		form.store(configuration);
		assertEquals(new RsyncDeployData().getRsyncopts(), configuration.getCustomData().getRsyncopts());
		assertEquals(new RsyncDeployData().getSshopts(), configuration.getCustomData().getSshopts());
	}

	@Test
	void cancelledDialogKeepsTheFormData() {
		final TaskConfiguration<RsyncDeployData> configuration = new TaskConfiguration<>("old", new RsyncDeployData());
		// "cancel" is given at the host field, after the name was changed to "changed".
		final ScheduleTaskForm<RsyncDeployData> form = form("changed", "cancel");
		form.load(configuration);
		assertFalse(form.openAndWait(null, "rsync"));
		form.store(configuration);
		assertEquals("rsync-Deployment", configuration.getName());
	}
}
