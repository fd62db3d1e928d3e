package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.maven.plugins.annotations.Parameter;

/**
 * All Module abstract mojos are derived from this base class.
 */
@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public abstract class ModuleAbstractMojo
    extends FirstSpiritAbstractMojo
{
    @Parameter(property = "fs.local.repository", required = false) protected String baseDir;

    /**
     * determine project context !
     */
    @Parameter(property = "fs.server.project.name", required = false) protected String projectName;

    @Parameter(property = "fs.module.name", required = true) protected String moduleName;

    /**
     * fetches complete module descriptor from firstspirit
     *
     * @param moduleAdminAgent
     * @return the first module descriptor with the given name, or null
     */
    protected ModuleDescriptor getModuleDescriptor( ModuleAdminAgent moduleAdminAgent, String moduleName )
    {
        // Exact, case-sensitive match; the first module with that name wins.
        for ( ModuleDescriptor md : moduleAdminAgent.getModules() )
        {
            if ( md.getModuleName().equals( moduleName ) )
            {
                return md;
            }
        }
        return null;
    }

    /**
     * open Connection to firstspirit client server via {@linkplain Connection} impl
     *
     * @return FirstSpirit Connection
     */
    protected Connection openConnection()
    {
        return ConnectionManager.getConnection( getServerName(), getServerPort(), getConnectionMode(), getServerUser(),
            getServerPwd() );
    }

    /**
     * copy configuration file to modules configuration dir in firstspirit server environment
     *
     * @param configurations
     */
    protected void createConfigurationFiles( ComponentDescriptor componentDescriptor,
                                             final Map<String, String> configurations, String moduleName,
                                             ModuleAdminAgent moduleAdminAgent, Project project)
    {
        // Stays empty when no entry matches or the lookup throws, and then nothing is copied.
        List<String> configurationFile = new ArrayList<String>();
        try
        {
            // Map keys may use underscores for spaces, e.g. a component "My App" matches the key
            // "My_App".
            final String replacement = componentDescriptor.getName().replace( " ", "_" );
            // A null map throws here; the catch below logs it and leaves the list empty.
            if (configurations.get( componentDescriptor.getName() ) != null || configurations.get(replacement) != null)
            {
                // The underscore key takes priority for names with spaces; names without spaces
                // are looked up again below by their own name.
                URL configurationFileUrl = getClass().getClassLoader().getResource( configurations.get( replacement ) );
                if ( componentDescriptor.getName().contains( " " ))
                {
                    if (configurationFileUrl != null)
                    {
                        // A value found on the classpath is used as one file URL and is never
                        // split on commas.
                        configurationFile.add(configurationFileUrl.toString() );
                    } else {
                        // Otherwise the value is split on commas and the spaces around them, so
                        // "a.ini, b.ini" yields "a.ini" and "b.ini".
                        configurationFile = Arrays.asList(configurations.get( replacement ).trim().split( "\\s*,\\s*" ));
                    }

                }
                else
                {
                    configurationFileUrl = getClass().getClassLoader()
                        .getResource( configurations.get( componentDescriptor.getName() ) );
                    if (configurationFileUrl != null)
                    {
                        configurationFile.add(configurationFileUrl.toString());
                    } else
                    {
                        configurationFile = Arrays.asList(configurations.get( componentDescriptor.getName()).trim().split( "\\s*,\\s*" ));
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // Logs the cause and continues with an empty list, so a failed lookup never fails
            // the goal.
            if ( configurations != null && componentDescriptor != null )
            {
                getLog().info( "configurations: " + configurations );
                getLog().info( "name: " + componentDescriptor.getName() );
                getLog().info( "configurationfile '" + configurations.get( componentDescriptor.getName() ) +
                    "' not found", e );
            }
            else
            {
                getLog().info( "No configuration file found !" );
                getLog().info( "configurations: " + configurations );
                getLog().info( "componentdescriptor: " + componentDescriptor );
            }
        }

        // An IOException fails the goal, and the files after the failing one are not copied.
        try
        {
            //config file can be both...simple string or comma separated string
            if (! configurationFile.isEmpty()) {
                for (String confFile : configurationFile) {
                    // Fetched per file; when it returns null the file is skipped without a
                    // message.
                    FileSystem<?> fs = moduleAdminAgent.getProjectAppConfig(moduleName, componentDescriptor.getName(), project);
                    if (fs != null) {
                        // Only the part after the last '/' is kept as the target name, e.g.
                        // "conf/app/app.ini" becomes "app.ini".
                        final FileHandle handle = fs.obtain(confFile.indexOf('/') >= 0 ? confFile.substring(confFile.lastIndexOf('/') + 1) : confFile);
                        // A file found on the class path is read from its URL, in a jar or a folder.
                        handle.save(confFile.startsWith("jar:") || confFile.startsWith("file:") ? new URL(confFile).openStream() : new FileInputStream(confFile));
                    }
                }
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

}
