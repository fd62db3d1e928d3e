// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/** Installs modules and their components on the server. */
public interface ModuleAdminAgent {
	SpecialistType<ModuleAdminAgent> TYPE = new SpecialistType<>("ModuleAdminAgent");

	Collection<ModuleDescriptor> getModules();

	/** Installs the module file (.fsm) read from the stream; with updateUsages, its installed components are updated. */
	ModuleResult install(InputStream fsm, boolean updateUsages) throws IOException;

	void setTrusted(String moduleName, boolean trusted);

	/** Removes the module; one still used in a project is only removed with removeUsages. */
	void uninstall(String moduleName, boolean removeUsages);

	/**
	 * The configuration files of an installed component: a project app's or a web app's in the
	 * project, or, without a project, a service's. Null when that component isn't installed.
	 */
	FileSystem<?> getProjectAppConfig(String moduleName, String componentName, Project project);

	void installProjectApp(String moduleName, String componentName, Project project);

	void uninstallProjectApp(String moduleName, String componentName, Project project);

	void installWebApp(String moduleName, String componentName, WebAppId webAppId);

	void uninstallWebApp(String moduleName, String componentName, WebAppId webAppId);

	GlobalWebAppId createGlobalWebApp(String id, String contextName, String description);

	/** Builds the web app's war from its components; false when it has nothing to deploy. */
	boolean deployWebApp(WebAppId webAppId);

	/** The web app's deployed war. */
	InputStream downloadWebApp(WebAppId webAppId) throws IOException;

	void setAutostart(String serviceName, boolean autostart);

	void startService(String serviceName);

	void stopService(String serviceName);

	interface ModuleResult {
		ModuleDescriptor getDescriptor();
	}
}
