/*
 * Maven goal uninstall-projectapp removes, from one named project, each project app component that
 * a module declares. execute connects, fetches the module administration agent and hands it,
 * together with the connection, to uninstallProjectApps. That method reads the module descriptor
 * and calls uninstallProjectApp once per ProjectAppDescriptor component. Checked connection
 * failures become MojoExecutionException, and the connection is disconnected and closed in finally
 * when it is still connected.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;

import lombok.Data;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * This mojo serves the purpose of uninstalling module project apps.
 */
@Data
@Mojo(name = "uninstall-projectapp")
public class UninstallProjectApp extends ModuleAbstractMojo {

    /**
     * Name of the project from which the module is to be removed.
     */
    @Parameter(property = "fs.server.project.name", required = true)
    private String projectName;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        final Connection connection = openConnection();

        try {

            connection.connect();

            final ModuleAdminAgent moduleAdminAgent = connection.getBroker().requireSpecialist(ModuleAdminAgent.TYPE);

            // projectName is marked required on its @Parameter, so Maven rejects the goal before
            // execute runs if fs.server.project.name is not set.
            uninstallProjectApps(getModuleName(), getProjectName(), moduleAdminAgent, connection);

        } catch (final IOException e) {
            throw new MojoExecutionException("Encountered error during module installation. IOException:", e);
        } catch (final AuthenticationException e) {
            throw new MojoExecutionException("Encountered error during module installation. AuthenticationException:", e);
        } catch (final MaximumNumberOfSessionsExceededException e) {
            throw new MojoExecutionException("Encountered error during module installation. MaximumNumberOfSessionsExceededException:", e);
        } finally {
            if (connection.isConnected()) {
                try {
                    connection.disconnect();
                    connection.close();
                } catch (final IOException e) {
                    getLog().error("IOException:", e);
                }
            }
        }
    }

    /**
     * Does nothing when getModuleDescriptor yields null. Components of other descriptor types are
     * skipped, and the project is looked up by name again for each matching component.
     */
    private void uninstallProjectApps(String moduleName, String projectName, ModuleAdminAgent moduleAdminAgent, Connection connection) {
        final ModuleDescriptor descriptor = getModuleDescriptor(moduleAdminAgent, moduleName);
        if (descriptor != null) {
            final ComponentDescriptor[] componentDescriptors = descriptor.getComponents();
            for (final ComponentDescriptor componentDescriptor : componentDescriptors) {
                if (componentDescriptor instanceof ProjectAppDescriptor) {
                    // Each call uses the component's own name as the app name, so a module with
                    // two project app components results in two uninstall calls against the same
                    // project.
                    moduleAdminAgent.uninstallProjectApp(moduleName, componentDescriptor.getName(), connection.getProjectByName(projectName));
                }
            }
        }
    }
}
