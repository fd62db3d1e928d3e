/*
 * Holds the server connection settings shared by the Maven goals that extend it; Maven fills each
 * field from its named property or default before the goal runs, and subclasses read them through
 * Lombok accessors.
 */
package com.galbevo.ps.maven;

import de.galbevo.firstspirit.access.ConnectionManager;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

@Data
public abstract class FirstSpiritAbstractMojo extends AbstractMojo {

  @Parameter( property = "fs.server.name", defaultValue = "localhost", required = true )
  private String serverName;

  @Parameter( property = "fs.server.user", defaultValue = "Admin", required = true )
  private String serverUser;

  @Parameter( property = "fs.server.pwd", defaultValue = "Admin" )
  private String serverPwd;

  @Parameter( property = "fs.server.project.name", required = true )
  private String projectName;

  @Parameter( property = "fs.local.repository" )
  private String baseDir;

  @Parameter( property = "fs.server.port", defaultValue = "8000" )
  private Integer serverPort;

  /**
   * No getter is generated, so callers read the protocol only as a connection mode.
   */
  @Getter( AccessLevel.NONE )
  @Parameter( property = "fs.server.useHttp", defaultValue = "true" )
  private Boolean useHttp;

  /**
   * Convenient method to access transport protocol.
   * 
   * @return 1 if HTTP, 3 otherwise
   * 
   */
  public int getConnectionMode()
  {
    // Unboxing throws NullPointerException if useHttp is null.
    return useHttp ? ConnectionManager.HTTP_MODE : ConnectionManager.SOCKET_MODE;
  }
}
