/*
 * Holds the settings of one SFTP deployment schedule task as a serialisable and cloneable bean.
 * New instances start with the same defaults as the form, and the getters smooth over null: port
 * gives 22, overwriting gives false and the passphrase gives an empty string, while the other
 * getters return what was set.
 */
package com.galbevo.ps.sftp.config;

import de.galbevo.firstspirit.scheduling.ScheduleTaskData;

import java.io.Serializable;

/**
 * Settings of one SFTP deployment schedule task. The field initialisers are the defaults a new
 * task starts with, the same as the form's: port 22 and overwriting on.
 */
public class SFTPDeployConfigData implements ScheduleTaskData, Serializable, Cloneable
{
	/**
	 * Fixed so that serialised settings stay readable while this field stays unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String name = "SFTP-Deployment";
	private String host;
	/**
	 * Boxed so that it can be null; getPort reads null as 22.
	 */
	private Long port = Long.valueOf(22);
	private String user;
	private String password;
	/**
	 * The boxed Boolean may be null. Its getter reads null as false.
	 */
	private Boolean overwriteExistingFiles = Boolean.TRUE;
	private String knownHostsPath;
	private String sftpBaseDir;
	/**
	 * "password" or "pubkey".
	 */
	private String authMethod;
	private String privateKey;
	private String publicKey;
	private String passphrase;

	/**
	 * Object.clone copies the fields one for one; every field is a String or a boxed value, and
	 * both kinds are immutable, so the copy's fields can only change through its own setters.
	 */
	@Override
	public ScheduleTaskData clone()
	{
		try
		{
			return (SFTPDeployConfigData) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen while the class implements Cloneable, so it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	/**
	 * Narrows the stored Long to int; null gives the SSH default port 22.
	 */
	public int getPort()
	{
		return port == null ? 22 : port.intValue();
	}
	public void setPort(Long port)
	{
		this.port = port;
	}
	public String getUser()
	{
		return user;
	}
	public void setUser(String user)
	{
		this.user = user;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	/**
	 * Declared Boolean, but the result is never null.
	 */
	public Boolean getOverwriteExistingFiles()
	{
		return overwriteExistingFiles == null ? false : overwriteExistingFiles.booleanValue();
	}
	public void setOverwriteExistingFiles(Boolean overwriteExistingFiles)
	{
		this.overwriteExistingFiles = overwriteExistingFiles;
	}
	public String getKnownHostsPath()
	{
		return knownHostsPath;
	}
	public void setKnownHostsPath(String knownHostsPath)
	{
		this.knownHostsPath = knownHostsPath;
	}
	public String getSFTPBaseDir()
	{
		return sftpBaseDir;
	}
	public void setSFTPBaseDir(String sftpBaseDir)
	{
		this.sftpBaseDir = sftpBaseDir;
	}
	public String getAuthMethod()
	{
		return authMethod;
	}
	public void setAuthMethod(String authMethod)
	{
		this.authMethod = authMethod;
	}
	public String getPrivateKey()
	{
		return privateKey;
	}
	public void setPrivateKey(String privateKey)
	{
		this.privateKey = privateKey;
	}
	public String getPublicKey()
	{
		return publicKey;
	}
	public void setPublicKey(String publicKey)
	{
		this.publicKey = publicKey;
	}
	/**
	 * Never null: a missing passphrase reads as "".
	 */
	public String getPassphrase()
	{
		return passphrase == null ? "" : passphrase;
	}
	public void setPassphrase(String passphrase)
	{
		this.passphrase = passphrase;
	}
}
