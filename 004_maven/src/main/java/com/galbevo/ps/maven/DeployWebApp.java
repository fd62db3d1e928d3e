/*
 * Maven goal webapp-deploy: it connects to the server, gets the ModuleAdminAgent, builds the web
 * app id of a named project for one scope and asks the agent to deploy it. execute owns the
 * connection lifecycle and turns every exception from connecting, agent lookup or deployment into
 * a MojoExecutionException. The helper takes the live connection because it needs it to resolve
 * the project.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.WebAppId;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "webapp-deploy")
@Data
@ToString
@EqualsAndHashCode(callSuper=false)
public class DeployWebApp extends ModuleAbstractMojo {

	@Parameter(property = "fs.project.name", required=true)
	protected String projectName;

	/**
	 * Maven turns the text into the WebScope value of that name, so an unset property deploys the
	 * PREVIEW web app.
	 */
	@Parameter(property = "fs.webapp.scope", defaultValue = "PREVIEW")
	private WebEnvironment.WebScope scope;


	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		final Connection connection = openConnection();

		try {
			connection.connect();

			final ModuleAdminAgent moduleAdminAgent = connection.getBroker()
					.requireSpecialist(ModuleAdminAgent.TYPE);

			deployWebApp(this.getProjectName(), this.getScope(), moduleAdminAgent, connection);

		} catch (IOException e) {
			throw new MojoExecutionException("Encountered error during module installation. IOException:", e);
		} catch (AuthenticationException e) {
			throw new MojoExecutionException("Encountered error during module installation. AuthenticationException:", e);
		} catch (MaximumNumberOfSessionsExceededException e) {
			throw new MojoExecutionException("Encountered error during module installation. MaximumNumberOfSessionsExceededException:", e);
		} catch (Exception e) {
			throw new MojoExecutionException("Encountered error during module installation. Exception:", e);
		} finally {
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

	private void deployWebApp(final String projectName, final WebEnvironment.WebScope scope, final ModuleAdminAgent moduleAdminAgent, final Connection connection) {

		// The project is looked up by name on the open connection, so this must run after connect
		// and before the finally block disconnects.
		final WebAppId webAppId = WebAppId.Factory.create(connection.getProjectByName(projectName), scope);
		final boolean updateSuccessful = moduleAdminAgent.deployWebApp(webAppId);
		// On a false result nothing is logged and the goal still ends normally; only an exception
		// makes the build fail.
		if (updateSuccessful) {

			getLog().info("deploy webApp for project " + projectName + " successful");

		}
	}

}
