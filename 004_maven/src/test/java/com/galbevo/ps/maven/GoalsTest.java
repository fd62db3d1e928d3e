/*
 * Runs each Maven goal class end to end and checks the files that ModuleServer keeps in a
 * temporary server folder. Every test builds a goal through mojo(), sets that goal's own
 * parameters and calls execute. Before each test, serverWithModule points
 * ModuleServer.FOLDER_PROPERTY at the server folder, creates the project folder and installs a
 * small module, so every test starts with that module installed. The folder is chosen only through
 * that system property, so errors() can repoint it at its end, and the next @BeforeEach sets it
 * again.
 */
package com.galbevo.ps.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galbevo.firstspirit.module.WebEnvironment.WebScope;
import de.galbevo.standin.ModuleServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each goal through its mojo class, against the stand-in server in a temporary folder. */
class GoalsTest {
	/**
	 * Root folder of the server; read() resolves its paths against it.
	 */
	@TempDir
	Path server;
	/**
	 * Holds the inputs the goals read and write: the module archive, configuration files and
	 * downloaded wars.
	 */
	@TempDir
	Path work;
	/**
	 * Set in serverWithModule to projects/Mithras under the server folder, the project that mojo()
	 * names for every goal.
	 */
	Path project;

	@BeforeEach
	void serverWithModule() throws Exception {
		// Must run before any goal executes, because the server folder is looked up through this
		// property; errors() shows that a folder that does not exist makes goals fail with an
		// IOException cause.
		System.setProperty(ModuleServer.FOLDER_PROPERTY, server.toString());
		// The project folder has to exist; errors() shows that an unknown project name makes
		// InstallProjectApp throw IllegalArgumentException.
		project = Files.createDirectories(server.resolve("projects/Mithras"));
		final Path fsm = work.resolve("demo.fsm");
		// Builds a minimal module archive whose only entry, META-INF/module.xml, declares module
		// demo with one project app, one web app and one service; the tests below use those
		// component names, and try-with-resources closes the zip before Install reads it.
		try (OutputStream out = Files.newOutputStream(fsm); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("META-INF/module.xml"));
			zip.write(("<module><name>demo</name><version>1.0</version><components><project-app><name>Demo App</name></project-app>"
				+ "<web-app><name>demo-web</name></web-app><service><name>DemoService</name></service></components></module>").getBytes());
		}
		// Grants all permissions and skips updating usages; installModuleKeepsItTrusted checks the
		// state this leaves behind.
		final Install install = mojo(new Install());
		install.setModuleFile(fsm.toString());
		install.setModuleGrantAllPermissions(true);
		install.setUpdateUsages(false);
		install.execute();
	}

	/**
	 * Sets the connection and target settings that all goals share; tests then change single
	 * settings, such as useHttp or the module name, to vary one input.
	 */
	private static <M extends ModuleAbstractMojo> M mojo(M mojo) {
		mojo.setServerName("localhost");
		mojo.setServerPort(8000);
		mojo.setServerUser("Admin");
		mojo.setUseHttp(true);
		mojo.setModuleName("demo");
		mojo.setProjectName("Mithras");
		return mojo;
	}

	/**
	 * Overwrites any earlier file of that name, so a test can change a source between runs; the
	 * returned path's toString is the form the goals take as a configuration value.
	 */
	private Path file(String name, String content) throws IOException {
		return Files.writeString(work.resolve(name), content);
	}

	private String read(String path) throws IOException {
		return Files.readString(server.resolve(path));
	}

	@Test
	void installModuleKeepsItTrusted() throws IOException {
		// Installing with all permissions leaves the module trusted and its service installed but
		// not running.
		assertTrue(read("modules/demo/module.properties").contains("trusted=true"));
		assertTrue(read("services/DemoService/service.properties").contains("running=false"));
	}

	@Test
	void installProjectAppWritesItsConfigurationOnce() throws Exception {
		final InstallProjectApp goal = mojo(new InstallProjectApp());
		// The key Demo_App reaches the app folder Demo App, and the comma splits the value into
		// two files, each installed under its own name.
		goal.setProjectAppConfigurations(Map.of("Demo_App", file("app.ini", "v=1") + "," + file("more.ini", "m")));
		goal.execute();
		assertEquals("v=1", read("projects/Mithras/projectapps/demo/Demo App/app.ini"));
		assertEquals("m", read("projects/Mithras/projectapps/demo/Demo App/more.ini"));

		// The source now says v=2, yet the second run leaves v=1 in place, so a configuration file
		// that is already installed is not replaced.
		file("app.ini", "v=2");
		goal.execute();
		assertEquals("v=1", read("projects/Mithras/projectapps/demo/Demo App/app.ini"));
	}

	@Test
	void installProjectWebAppGoesIntoEachScopeWithAFileFromAJar() throws Exception {
		final InstallProjectWebApp goal = mojo(new InstallProjectWebApp());
		// A comma list with spaces around the names; LIVE is left out, so it gets no folder.
		goal.setWebAppScopes(Map.of("demo-web", "PREVIEW, STAGING"));
		// Not a file in the work folder but a name the goal finds on the class path; only its last
		// segment names the installed file, whose content from=classpath comes from that resource.
		goal.setWebAppConfigurations(Map.of("demo-web", "cfg/classpath-config.ini"));
		goal.execute();
		for (String scope : new String[] {"PREVIEW", "STAGING"}) {
			assertEquals("from=classpath\n", read("projects/Mithras/webapps/" + scope + "/demo/demo-web/classpath-config.ini"));
		}
		assertFalse(Files.exists(project.resolve("webapps/LIVE")));
	}

	@Test
	void installServiceConfiguresAndRestartsIt() throws Exception {
		final InstallService goal = mojo(new InstallService());
		// Only this goal switches to the socket connection; the server log then records the call
		// as via socket.
		goal.setUseHttp(false);
		goal.setServiceConfigurations(Map.of("DemoService", file("service.ini", "interval=60").toString()));
		// With autostart on, the service ends up both marked autostart and running, after its
		// configuration file is written.
		goal.setServiceAutostart(true);
		goal.execute();
		assertEquals("interval=60", read("services/DemoService/service.ini"));
		assertTrue(read("services/DemoService/service.properties").contains("autostart=true"));
		assertTrue(read("services/DemoService/service.properties").contains("running=true"));
		assertTrue(read("server.log").contains("via socket"));
	}

	@Test
	void createGlobalWebAppCreatesAndDeploysIt() throws Exception {
		final CreateGlobalWebApp goal = mojo(new CreateGlobalWebApp());
		goal.setGlobalWebAppId("shop");
		goal.setGlobalWebAppContextName("/shop");
		goal.execute();
		assertTrue(read("webapps/shop/webapp.properties").contains("contextName=/shop"));
		// A line that is exactly description= shows that an empty description is written when none
		// is set.
		assertTrue(read("webapps/shop/webapp.properties").lines().anyMatch("description="::equals));
		// Creating also deploys: the war lies next to the web app's folder.
		assertTrue(Files.exists(server.resolve("webapps/shop.war")));
	}

	@Test
	void deployAndDownloadAProjectWebApp() throws Exception {
		// Three goals in a chain on STAGING: install the web app with one configuration file,
		// deploy it into a war, then download that war into baseDir.
		final InstallProjectWebApp install = mojo(new InstallProjectWebApp());
		install.setWebAppScopes(Map.of("demo-web", "STAGING"));
		install.setWebAppConfigurations(Map.of("demo-web", file("web.properties", "context=/demo").toString()));
		install.execute();
		final DeployWebApp deploy = mojo(new DeployWebApp());
		deploy.setScope(WebScope.STAGING);
		deploy.execute();
		final DownloadWebApp download = mojo(new DownloadWebApp());
		download.setScope(WebScope.STAGING);
		download.setBaseDir(work.resolve("wars").toString());
		download.execute();
		// The downloaded war is named after the project and the scope.
		try (ZipInputStream war = new ZipInputStream(Files.newInputStream(work.resolve("wars/Mithras-STAGING.war")))) {
			// The war's first entry is the configuration file under module name and web app name.
			assertEquals("demo/demo-web/web.properties", war.getNextEntry().getName());
			assertEquals("context=/demo", new String(war.readAllBytes()));
		}
	}

	@Test
	void uninstallGoalsRemoveWebAppsProjectAppsAndTheModule() throws Exception {
		final InstallProjectWebApp webApp = mojo(new InstallProjectWebApp());
		// Installs into two scopes, so UninstallWebApp has to remove the web app from both.
		webApp.setWebAppScopes(Map.of("demo-web", "PREVIEW,LIVE"));
		webApp.execute();
		mojo(new InstallProjectApp()).execute();
		final Uninstall uninstall = mojo(new Uninstall());
		uninstall.setRemoveUsages(false);
		// While the web app and project app are still installed and removeUsages is false,
		// Uninstall refuses; the same goal object runs again below once they are gone.
		assertThrows(IllegalStateException.class, uninstall::execute);

		// With no scope set, the goal removes the web app from every scope it was installed in.
		mojo(new UninstallWebApp()).execute();
		assertFalse(Files.exists(project.resolve("webapps/PREVIEW/demo/demo-web")));
		assertFalse(Files.exists(project.resolve("webapps/LIVE/demo/demo-web")));
		mojo(new UninstallProjectApp()).execute();
		assertFalse(Files.exists(project.resolve("projectapps/demo/Demo App")));
		// Now succeeds, and removing the module also removes the folder of its service.
		uninstall.execute();
		assertFalse(Files.exists(server.resolve("modules/demo")));
		assertFalse(Files.exists(server.resolve("services/DemoService")));
	}

	@Test
	void uninstallModuleWithRemoveUsagesRemovesThem() throws Exception {
		mojo(new InstallProjectApp()).execute();
		final Uninstall uninstall = mojo(new Uninstall());
		// With removeUsages on, the module goes even while its project app is installed, and the
		// app's folder goes with it.
		uninstall.setRemoveUsages(true);
		uninstall.execute();
		assertFalse(Files.exists(project.resolve("projectapps/demo")));
		assertFalse(Files.exists(server.resolve("modules/demo")));
	}

	@Test
	void errors() throws Exception {
		// An unknown module fails before anything is written, so no projectapps folder appears.
		final InstallProjectApp unknownModule = mojo(new InstallProjectApp());
		unknownModule.setModuleName("nope");
		assertThrows(MojoExecutionException.class, unknownModule::execute);
		assertFalse(Files.exists(project.resolve("projectapps")));

		final Install missingFile = mojo(new Install());
		missingFile.setModuleFile(work.resolve("none.fsm").toString());
		// The IOException for the missing archive sits two causes deep below the
		// MojoExecutionException.
		assertInstanceOf(IOException.class, assertThrows(MojoExecutionException.class, missingFile::execute).getCause().getCause());

		// Without webAppScopes the web app goal fails.
		assertThrows(MojoExecutionException.class, mojo(new InstallProjectWebApp())::execute);

		final InstallProjectApp unknownProject = mojo(new InstallProjectApp());
		unknownProject.setProjectName("Nope");
		// An unknown project is not wrapped and surfaces as IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, unknownProject::execute);

		final DownloadWebApp notDeployed = mojo(new DownloadWebApp());
		notDeployed.setScope(WebScope.PREVIEW);
		notDeployed.setBaseDir(work.toString());
		// Nothing was deployed to PREVIEW, so the download fails and leaves no war file behind.
		assertThrows(MojoExecutionException.class, notDeployed::execute);
		assertFalse(Files.exists(work.resolve("Mithras-PREVIEW.war")));

		// Kept last because it points the server folder at a path that does not exist; here the
		// IOException is the direct cause.
		System.setProperty(ModuleServer.FOLDER_PROPERTY, server.resolve("missing").toString());
		final MojoExecutionException noServer = assertThrows(MojoExecutionException.class, mojo(new Uninstall())::execute);
		assertInstanceOf(IOException.class, noServer.getCause());
	}
}
