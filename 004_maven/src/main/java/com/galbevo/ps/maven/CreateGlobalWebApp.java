/*
 * Maven goal webapp-createglobal: it opens a server connection, gets the ModuleAdminAgent from the
 * broker, creates a global web app from three configured values and then deploys it. Lombok
 * generates the getters that the private helper reads. Every exception raised inside the try block
 * is rethrown as a MojoExecutionException, and the finally block ends the session only while it is
 * still connected.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.GlobalWebAppId;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "webapp-createglobal")
@Data
@ToString
@EqualsAndHashCode(callSuper=false)
public class CreateGlobalWebApp extends ModuleAbstractMojo {

	/**
	 * Required, so Maven stops before execute runs when neither the POM nor -Dfs.global.webapp.id
	 * supplies a value; it becomes the first argument of createGlobalWebApp.
	 */
	@Parameter(property = "fs.global.webapp.id", required=true)
	protected String globalWebAppId;

	@Parameter(property = "fs.global.webapp.contextName", required=true)
	protected String globalWebAppContextName;

	/**
	 * Optional; with nothing configured, the web app is created with an empty description.
	 */
	@Parameter(property = "fs.global.webapp.description", defaultValue = "", required=false)
	protected String globalWebAppDescription = "";

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		final Connection connection = openConnection();

		try {
			connection.connect();

			final ModuleAdminAgent moduleAdminAgent = connection.getBroker()
					.requireSpecialist(ModuleAdminAgent.TYPE);

			createGlobalWebApp(moduleAdminAgent);

		} catch (IOException e) {
			throw new MojoExecutionException("Encountered error during module installation. IOException:", e);
		} catch (AuthenticationException e) {
			throw new MojoExecutionException("Encountered error during module installation. AuthenticationException:", e);
		} catch (MaximumNumberOfSessionsExceededException e) {
			throw new MojoExecutionException("Encountered error during module installation. MaximumNumberOfSessionsExceededException:", e);
		} catch (Exception e) {
			throw new MojoExecutionException("Encountered error during module installation. Exception:", e);
		} finally {
			// Teardown runs only while still connected. An IOException here is logged instead of
			// thrown, so it cannot replace an exception already leaving the try block.
			if (connection.isConnected()) {
				try {
					connection.disconnect();
					connection.close();
				} catch (IOException e) {
					getLog().error("IOException:", e);
				}
			}
		}
	}

	private void createGlobalWebApp(final ModuleAdminAgent moduleAdminAgent) {

		final GlobalWebAppId globalWebApp = moduleAdminAgent.createGlobalWebApp(this.getGlobalWebAppId(), this.getGlobalWebAppContextName(), this.getGlobalWebAppDescription());
		// The id returned by creation is deployed at once, and the boolean that deployWebApp
		// returns is not checked here.
		moduleAdminAgent.deployWebApp(globalWebApp);

	}

}
