/*
 * Maven goal uninstall-webapp removes a module's web apps from one named project. execute
 * connects, obtains the module administration agent and passes it to uninstallProjectWebApps. That
 * method walks the module descriptor's components and, for each WebAppDescriptor, issues one
 * uninstallWebApp call per non-global web scope. Checked connection failures are rethrown as
 * MojoExecutionException, and finally disconnects and closes a still-connected connection.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.WebAppId;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;

import lombok.Data;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * This mojo serves the purpose of uninstalling module web apps.
 */
@Data
@Mojo(name = "uninstall-webapp")
public class UninstallWebApp extends ModuleAbstractMojo {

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

            uninstallProjectWebApps(getModuleName(), getProjectName(), moduleAdminAgent, connection);

        } catch (final IOException e) {
            throw new MojoExecutionException("Encountered error during module installation. IOException:", e);
        } catch (final AuthenticationException e) {
            throw new MojoExecutionException("Encountered error during module installation. AuthenticationException:", e);
        } catch (final MaximumNumberOfSessionsExceededException e) {
            throw new MojoExecutionException("Encountered error during module installation. MaximumNumberOfSessionsExceededException:", e);
        } finally {
            // An IOException from disconnect or close is only logged, so cleanup cannot mask an
            // exception thrown from the try block or fail an otherwise successful run.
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
     * Skips everything when the descriptor is null, and ignores null entries and non-web-app
     * components in the component array.
     */
    private void uninstallProjectWebApps(String moduleName, String projectName, ModuleAdminAgent moduleAdminAgent, Connection connection) {
        final ModuleDescriptor descriptor = getModuleDescriptor(moduleAdminAgent, moduleName);
        if (descriptor != null) {
            final ComponentDescriptor[] componentDescriptors = descriptor.getComponents();
            for (final ComponentDescriptor componentDescriptor : componentDescriptors) {
                if (componentDescriptor != null && componentDescriptor instanceof WebAppDescriptor) {
                    // project web apps live in every scope except the global one
                    for (final WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
                        // Scopes come from WebScope.values(), so every enum constant other than
                        // GLOBAL is visited; with GLOBAL plus three other scopes, two web app
                        // components would give six uninstallWebApp calls.
                        if (!scope.equals(WebEnvironment.WebScope.GLOBAL)) {
                            // The id pairs the project, fetched by name anew on every iteration,
                            // with the current scope.
                            WebAppId webAppId = WebAppId.Factory.create(connection.getProjectByName(projectName), scope);
                            // The component's descriptor name selects which of the module's web
                            // apps to remove from the scope the id addresses.
                            moduleAdminAgent.uninstallWebApp(moduleName, componentDescriptor.getName(), webAppId);
                        }
                    }
                }
            }
        }
    }
}
