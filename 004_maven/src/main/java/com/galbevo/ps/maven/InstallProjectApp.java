/*
 * Maven goal that installs the project app components of one module into one project on the
 * server. execute opens a connection from the inherited server settings, finds the module's
 * descriptor by exact name and hands each ProjectAppDescriptor to installProjectApps. That method
 * skips an app whose project configuration already exists, logging only a note, and otherwise
 * installs it and copies its configuration files through the inherited createConfigurationFiles.
 * Checked connection errors, a missing module and any NullPointerException end as a
 * MojoExecutionException, and the connection is torn down in finally.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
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
 * Goal which installs a project app.
 */
@Mojo(name = "install-projectapp")
@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class InstallProjectApp
    extends ModuleAbstractMojo
{

    /**
     * determine project context !
     */
    @Parameter(property = "fs.server.project.name", required = true)
    protected String projectName;

    /**
     * Lombok generates getModuleName for this class too, overriding the base class getter, so
     * getModuleName() here returns this field; the same holds for projectName above.
     */
    @Parameter(property = "fs.module.name", required = true) private String moduleName;

    /**
     * define configurations: [component name, filename]
     */
    @Parameter(property = "fs.module.project.app.configurations")
    private Map<String, String> projectAppConfigurations;

    /**
     * {@inheritDoc}
     */
    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
        // Built from the inherited server settings but not yet connected; connect() below does
        // that, and finally tears it down only when isConnected() reports true.
        final Connection connection = openConnection();
        try
        {
            // Its checked failures are IOException, AuthenticationException and
            // MaximumNumberOfSessionsExceededException, and each is wrapped in a
            // MojoExecutionException below.
            connection.connect();
            final ModuleAdminAgent moduleAdminAgent =
                connection.getBroker().requireSpecialist( ModuleAdminAgent.TYPE );

            // A null result means no installed module has exactly this name; the goal then
            // fails.
            final ModuleDescriptor moduleDescriptor = getModuleDescriptor( moduleAdminAgent, getModuleName() );
            if ( moduleDescriptor != null )
            {
                // Any NullPointerException during installation, not only a null component list, is
                // logged and fails the goal.
                try
                {
                    // Components are visited in descriptor order, and only ProjectAppDescriptor
                    // instances are installed; any other kind is skipped.
                    for ( ComponentDescriptor componentDescriptor : moduleDescriptor.getComponents() )
                    {
                        if ( componentDescriptor instanceof ProjectAppDescriptor )
                        {
                            // The whole configuration map is passed on, and
                            // createConfigurationFiles picks the entry for this component by its
                            // name or by its name with spaces replaced by underscores.
                            installProjectApps( (ProjectAppDescriptor) componentDescriptor, getProjectAppConfigurations(),
                                    moduleAdminAgent, connection );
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
            // A connection that is not connected is left alone, so disconnect and close run only
            // for a live session.
            if ( connection.isConnected() )
            {
                try
                {
                    connection.disconnect();
                    connection.close();
                }
                catch ( IOException e )
                {
                    // Only logged, so a close failure never replaces an exception already leaving
                    // the try block.
                    getLog().error( "IOException:", e );
                }
            }
        }
    }

    /**
     * Looks up the target project by name on each call, then installs the app only when it has no
     * project configuration yet.
     */
    private void installProjectApps( ProjectAppDescriptor projectAppDescriptor,
                                     Map<String, String> projectAppConfigurations,
                                     ModuleAdminAgent moduleAdminAgent, Connection connection )
    {

        final Project project = connection.getProjectByName(getProjectName());
        final FileSystem<?> projectAppConfig =
            moduleAdminAgent.getProjectAppConfig( getModuleName(), projectAppDescriptor.getName(), project );
        // A non-null configuration file system is taken to mean the app is already installed in
        // this project; nothing is installed or copied, and configuration changes must be made by
        // hand.
        if ( projectAppConfig != null )
        {
            getLog().info( "existing project: " + getProjectName() + " app config, please install configuration for " +
                    getModuleName() + " changes manually" );
        }
        else
        {
            // Installing first matters: createConfigurationFiles copies only into a non-null
            // project app configuration, which the check above found missing before this install.
            moduleAdminAgent.installProjectApp( getModuleName(), projectAppDescriptor.getName(), project );
            createConfigurationFiles( projectAppDescriptor, projectAppConfigurations, getModuleName(), moduleAdminAgent, project );
        }
    }

}
