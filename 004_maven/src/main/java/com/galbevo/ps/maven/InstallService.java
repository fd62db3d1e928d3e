/*
 * Maven goal that, for each service component of one module, copies configuration files, sets the
 * autostart flag from serviceAutostart and restarts the service. execute connects with the
 * inherited server settings and stores the ModuleAdminAgent in a field, which installServices then
 * reads. Unlike the project app and web app goals, when no module has the given name nothing is
 * done and the goal does not fail.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Configures the services of a module, sets their autostart flag and restarts them
 */
@Mojo(name = "install-service")
@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class InstallService
    extends ModuleAbstractMojo
{
    /**
     * Assigned in execute after connecting; installServices depends on it being set first.
     */
    private ModuleAdminAgent moduleAdminAgent;

    /**
     * service configurations
     */
    @Parameter(property = "fs.module.service.configurations")
    protected Map<String, String> serviceConfigurations;

    /**
     * service should autostart
     */
    @Parameter(property = "fs.module.service.autostart", defaultValue = "false", required = false)
    protected Boolean serviceAutostart;

    /**
     * {@inheritDoc}
     */
    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
        final Connection connection = openConnection();
        try
        {
            connection.connect();
            moduleAdminAgent =
                connection.getBroker().requireSpecialist( ModuleAdminAgent.TYPE );

            // This call throws no checked exceptions, so the catches below cover connecting; an
            // UncheckedIOException from copying configuration files passes through them.
            installServices();
        }
        catch ( IOException e )
        {
            throw new MojoExecutionException( "Encountered error during module installation. IOException:", e );
        }
        catch ( AuthenticationException e )
        {
            throw new MojoExecutionException( "Encountered error during module installation. AuthenticationException:", e );
        }
        catch ( MaximumNumberOfSessionsExceededException e )
        {
            throw new MojoExecutionException( "Encountered error during module installation. MaximumNumberOfSessionsExceededException:", e );
        }
        finally
        {
            if ( connection.isConnected() )
            {
                try
                {
                    connection.disconnect();
                    connection.close();
                }
                catch ( IOException e )
                {
                    getLog().error( "IOException:", e );
                }
            }
        }
    }

    private void installServices()
    {
        // A null descriptor skips every step, and the goal succeeds without touching any service.
        final ModuleDescriptor descriptor = getModuleDescriptor( moduleAdminAgent, getModuleName() );
        if ( descriptor != null )
        {
            for ( ComponentDescriptor componentDescriptor : descriptor.getComponents() )
            {
                if ( componentDescriptor instanceof ServiceDescriptor )
                {
                    // Passes null as the project, so createConfigurationFiles asks for the
                    // component's configuration without a project.
                    createConfigurationFiles( componentDescriptor, getServiceConfigurations(), getModuleName(), moduleAdminAgent, null );
                    // serviceAutostart defaults to false, so services are set not to autostart
                    // unless the property is given.
                    moduleAdminAgent.setAutostart( componentDescriptor.getName(), getServiceAutostart() );
                    // Stopping and then starting restarts the service after its configuration
                    // files were copied and its autostart flag was set.
                    moduleAdminAgent.stopService( componentDescriptor.getName() );
                    moduleAdminAgent.startService( componentDescriptor.getName() );
                }
            }
        }
    }
}
