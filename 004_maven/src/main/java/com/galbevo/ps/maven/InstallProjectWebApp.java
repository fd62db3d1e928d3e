/*
 * Maven goal that installs the web app components of one module for one project, once per
 * configured web scope. execute connects with the inherited server settings, stores the
 * ModuleAdminAgent in a field, finds the module by exact name and passes each WebAppDescriptor,
 * with the project named by projectName, to installProjectWebApp. That method reads the app's
 * scope list from webAppScopes, installs the app into each scope, then copies its files from
 * webAppConfigurations. Connection errors, a missing module and NullPointerExceptions become a
 * MojoExecutionException, and a connected session is closed in finally.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.WebAppId;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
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
 * Installs the web applications of a module.
 */
@Mojo(name = "install-projectwebapp")
@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class InstallProjectWebApp
    extends ModuleAbstractMojo
{
    /**
     * Set by execute before any install runs and read by installProjectWebApp, both directly and
     * through its Lombok getter; it stays null until execute has connected.
     */
    private ModuleAdminAgent moduleAdminAgent;

    /**
     * webapp scopes
     */
    @Parameter(property = "fs.module.webapp.scopes")
    protected Map<String, String> webAppScopes;

    /**
     * configuration files for each web app, mapped by web app name to a single file or a comma separated list of
     * files.
     */
    @Parameter(property = "fs.module.webapp.configurations")
    protected Map<String, String> webAppConfigurations;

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
            // Must be assigned before the loop below, since installProjectWebApp reads this field
            // rather than taking the agent as an argument.
            moduleAdminAgent =
                connection.getBroker().requireSpecialist( ModuleAdminAgent.TYPE );

            // A null result means no installed module has exactly this name; the goal then
            // fails.
            final ModuleDescriptor moduleDescriptor = getModuleDescriptor( moduleAdminAgent, getModuleName() );
            if ( moduleDescriptor != null )
            {
                // Any NullPointerException thrown while installing, not only a null component
                // list, is logged here and fails the goal.
                try
                {
                    for ( ComponentDescriptor componentDescriptor : moduleDescriptor.getComponents() )
                    {
                        // Only WebAppDescriptor components are installed; any other kind is
                        // skipped.
                        if ( componentDescriptor instanceof WebAppDescriptor )
                        {
                            // The project is looked up by name again for every web app component.
                            installProjectWebApp( componentDescriptor, connection.getProjectByName(getProjectName()) );
                        }
                    }
                }
                catch ( NullPointerException e )
                {
                    getLog().error( "no components found for module: " + getModuleName() );
                    throw new MojoExecutionException( "Encountered error during module installation. NullPointerException:", e );
                }
            }
            else
            {
                throw new MojoExecutionException( "no descriptor for " + getModuleName() + " found!" );
            }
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
            // Only a connected session is disconnected and closed, and a failure while closing is
            // only logged.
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

    /**
     * Takes the descriptor as a ComponentDescriptor and uses only its name. The scope key is that
     * name with spaces replaced by underscores, so a web app named "Web App" is looked up under
     * "Web_App"; with no entry for that key, split is called on null and the NullPointerException
     * fails the goal in execute.
     */
    private void installProjectWebApp( ComponentDescriptor webAppDescriptor, Project project )
    {
        // Installs without checking for an existing installation, unlike the project app goal.
        // It goes into each scope that webAppScopes names for it, separated by commas.
        for ( String scope : getWebAppScopes().get( webAppDescriptor.getName().replace( " ", "_" ) ).split( "," ) )
        {
            // Each comma-separated part is trimmed and must exactly match a WebScope constant
            // name; Enum.valueOf otherwise throws IllegalArgumentException, which execute does not
            // catch.
            moduleAdminAgent.installWebApp( getModuleName(), webAppDescriptor.getName(),
                WebAppId.Factory.create( project, WebEnvironment.WebScope.valueOf( scope.trim() ) ) );
        }
        // Configuration files are copied once per web app, after all its scopes are installed, and
        // createConfigurationFiles finds the app's entry by its name or the underscore form.
        createConfigurationFiles( webAppDescriptor, getWebAppConfigurations(), getModuleName(), getModuleAdminAgent(), project );
    }

}
