/*
 * Maven goal uninstall-module removes a whole module from the server reached through the inherited
 * openConnection. execute connects, obtains the module administration agent from the broker and
 * passes it the module name and the removeUsages flag. Connection, authentication and
 * session-limit failures are rethrown as MojoExecutionException, which fails the build. The
 * finally block tears the connection down whatever the outcome.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;

import lombok.Data;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Data
@Mojo(name = "uninstall-module")
public class Uninstall extends ModuleAbstractMojo {

    /**
     * Set to {@code true} if a module is to be removed regardless of usages
     */
    @Parameter(property = "fs.module.removeAllUsages", defaultValue = "false", required = false)
    protected Boolean removeUsages;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        final Connection connection = openConnection();

        try {

            connection.connect();

            final ModuleAdminAgent moduleAdminAgent = connection.getBroker().requireSpecialist(ModuleAdminAgent.TYPE);

            moduleAdminAgent.uninstall(getModuleName(), getRemoveUsages());
        } catch (final IOException e) {
            throw new MojoExecutionException("Encountered error during module installation. IOException:", e);
        } catch (final AuthenticationException e) {
            throw new MojoExecutionException("Encountered error during module installation. AuthenticationException:", e);
        } catch (final MaximumNumberOfSessionsExceededException e) {
            throw new MojoExecutionException("Encountered error during module installation. MaximumNumberOfSessionsExceededException:", e);
        } finally {
            // Cleanup runs only for a connection still in the connected state. An IOException
            // while disconnecting or closing is logged rather than thrown, so it cannot replace an
            // exception already leaving the try block.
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
}
