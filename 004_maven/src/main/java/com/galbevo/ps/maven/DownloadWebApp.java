/*
 * Maven goal webapp-download: it connects to the server, resolves the web app of a named project
 * and scope, streams its war from the ModuleAdminAgent and saves it as a file under getBaseDir. It
 * uses the same connect, agent lookup and teardown steps as the other goals. An I/O failure while
 * saving is wrapped unchecked, so the generic catch in execute reports it as a
 * MojoExecutionException.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.WebAppId;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "webapp-download")
@Data
@ToString
@EqualsAndHashCode(callSuper=false)
public class DownloadWebApp extends ModuleAbstractMojo {

	@Parameter(property = "fs.project.name", required=true)
	protected String projectName;

	/**
	 * Defaults to PREVIEW; the value also becomes part of the saved file name.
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

			downloadWebApp(this.getProjectName(), this.getScope(), moduleAdminAgent, connection);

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

	private void downloadWebApp(final String projectName, final WebEnvironment.WebScope scope, final ModuleAdminAgent moduleAdminAgent, final Connection connection) {

		final WebAppId webAppId = WebAppId.Factory.create(connection.getProjectByName(projectName), scope);
		// The war is written to the folder fs.local.repository names, as PROJECT-SCOPE.war.
		try (InputStream war = moduleAdminAgent.downloadWebApp(webAppId)) {
			// Creating the directory first lets the copy succeed on a fresh build; the call does
			// nothing when the directory already exists.
			Files.createDirectories(Paths.get(getBaseDir()));
			// REPLACE_EXISTING lets a repeated run overwrite the war saved by an earlier run
			// instead of failing with FileAlreadyExistsException.
			Files.copy(war, Paths.get(getBaseDir(), projectName + "-" + scope + ".war"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// The helper declares no checked exceptions, so the IOException is wrapped; the catch
			// of Exception in execute turns it into a build failure.
			throw new UncheckedIOException(e);
		}

	}

}
