/*
 * Maven goal install-module: it connects to the server, uploads a module file through the
 * ModuleAdminAgent and then sets the trust flag of the installed module. execute handles
 * connection setup, error translation and teardown. installModule owns the file stream: it opens
 * the file, passes it to install, applies the permission setting to the module named in the
 * install result and closes the stream itself.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "install-module")
@Data
@ToString
@EqualsAndHashCode(callSuper = false)
public class Install extends ModuleAbstractMojo {

	@Parameter(property = "fs.module.name", required = false)
	private String moduleName;

	@Parameter(property = "fs.module.file", required = true)
	private String moduleFile;

	/**
	 * With the default false, setTrusted is still called, with false, so it runs on every install,
	 * not only when permissions are granted.
	 */
	@Parameter(property = "fs.module.grantAllPermissions", defaultValue = "false", required = false)
	private Boolean moduleGrantAllPermissions;

	@Parameter(property = "fs.module.update.usages", defaultValue = "false", required = false)
	private Boolean updateUsages;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		final Connection connection = openConnection();

		try {
			connection.connect();

			final ModuleAdminAgent moduleAdminAgent = connection.getBroker()
					.requireSpecialist(ModuleAdminAgent.TYPE);

			installModule(this.getModuleFile(), moduleAdminAgent);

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

	private void installModule(final String fsm, final ModuleAdminAgent moduleAdminAgent) {

		FileInputStream fisFsm = null;

		try {
			fisFsm = new FileInputStream(fsm);
			// Install must finish before setTrusted, because the module name used there comes from
			// the descriptor in the install result.
			final ModuleAdminAgent.ModuleResult result = moduleAdminAgent.install(fisFsm, this.getUpdateUsages());
			moduleAdminAgent.setTrusted(result.getDescriptor().getName(), this.getModuleGrantAllPermissions());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// The stream is still null when opening failed, for example on a wrong fs.module.file
			// path; that FileNotFoundException has already been wrapped above, and there is
			// nothing to close.
			if (fisFsm != null) {
				try {
					fisFsm.close();
				} catch (IOException e) {
					// A close failure is only logged, so it neither hides an earlier exception nor
					// fails an install that already succeeded.
					getLog().error("IOException:", e);
				}
			}
		}
	}

}
