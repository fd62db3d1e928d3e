/*
 * Holds the settings of one rsync deployment task as a serializable, cloneable bean: target user,
 * host and path, SSH key material, command names, option sets, and the nice and remote-delete
 * switches. Field initialisers supply defaults, so a new instance already names the commands
 * "rsync", "ssh", "nice" and "rm" and carries a base option set for rsync and for ssh.
 * RsyncDeployExecutor reads every value through the getters. The Boolean getters turn a null field
 * into false, so callers can unbox them without a null check.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.firstspirit.scheduling.ScheduleTaskData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

public class RsyncDeployData implements ScheduleTaskData, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	private String name = "rsync-Deployment";
	private String user;
	private String host;
	private String subfolder;
	private String path;
	private String sshkey;
	private String sshkeyfile;
	private Boolean useSSHAgent;
	/**
	 * Default rsync options. As a HashSet, duplicates collapse and iteration order is not
	 * insertion order, so the executor appends them to the command line in hash order.
	 */
	private HashSet<String> rsyncopts = new HashSet<String>(Arrays.asList("-v", "-c", "-r", "-t", "--chmod=u=rwX,og=rX", "--exclude=WEB-INF"));
	/**
	 * BatchMode=yes stops ssh from prompting for passwords, and StrictHostKeyChecking=yes refuses
	 * hosts missing from known_hosts, so an unattended run fails instead of hanging.
	 */
	private HashSet<String> sshopts = new HashSet<String>(Arrays.asList("-oBatchMode=yes", "-oStrictHostKeyChecking=yes"));
	private String rsync = "rsync";
	private String ssh = "ssh";
    /**
     * Free-text extra options. The executor splits them on spaces and keeps double-quoted groups
     * together as one argument.
     */
    private String rsyncaddopts;
	private String sshaddopts;
	/**
	 * May be set to null through the setter; getUseNice maps null to false.
	 */
	private Boolean useNice = Boolean.valueOf(false);
	private String nice = "nice";
	private Boolean useDelete = Boolean.valueOf(false);
	/**
	 * Remote command that the executor runs over ssh once for each line of the delete-list file.
	 */
	private String delete = "rm";
	/**
	 * File name, relative to the generated source folder, that lists remote paths to delete. The
	 * executor also excludes this file from the rsync upload.
	 */
	private String deleteListFile = "deletelist.txt";

	@Override
	public ScheduleTaskData clone()
	{
		try
		{
			// Object.clone copies field references, so both option sets are copied here, and edits
			// to the clone leave the original's options alone.
			RsyncDeployData std = (RsyncDeployData) super.clone();
			std.rsyncopts = rsyncopts == null ? null : new HashSet<String>(rsyncopts);
			std.sshopts = sshopts == null ? null : new HashSet<String>(sshopts);
			return std;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
	public String getUser()
	{
		return user;
	}
	public void setUser(String user)
	{
		this.user = user;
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
	public String getSubfolder() { return subfolder; }
	public void setSubfolder(String subfolder) { this.subfolder = subfolder; }
	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public String getSsh()
	{
		return ssh;
	}
	public void setSsh(String ssh)
	{
		this.ssh = ssh;
	}
	public String getRsync()
	{
		return rsync;
	}
	public void setRsync(String rsync)
	{
		this.rsync = rsync;
	}
	public String getSshkey()
	{
		return sshkey;
	}
	public void setSshkey(String sshkey)
	{
		this.sshkey = sshkey;
	}
	public String getSshkeyfile()
	{
		return sshkeyfile;
	}
	public void setSshkeyfile(String sshkeyfile)
	{
		this.sshkeyfile = sshkeyfile;
	}
	public HashSet<String> getRsyncopts()
	{
		return rsyncopts;
	}
	/**
	 * Stores the caller's set itself, not a copy, so later changes to that set show up here. Only
	 * clone() copies it.
	 */
	public void setRsyncopts(HashSet<String> rsyncopts)
	{
		this.rsyncopts = rsyncopts;
	}
	/**
	 * Needs a non-null set; after setRsyncopts(null) this call throws NullPointerException.
	 */
	public void addRsyncopt(String opt)
	{
		rsyncopts.add(opt);
	}
	public HashSet<String> getSshopts()
	{
		return sshopts;
	}
	public void setSshopts(HashSet<String> opts)
	{
		sshopts = opts;
	}
	public void addSshopt(String opt)
	{
		sshopts.add(opt);
	}
	public String getRsyncaddopts()
	{
		return rsyncaddopts;
	}
	public void setRsyncaddopts(String rsyncaddopts)
	{
		this.rsyncaddopts = rsyncaddopts;
	}
	public String getSshaddopts()
	{
		return sshaddopts;
	}
	public void setSshaddopts(String sshaddopts)
	{
		this.sshaddopts = sshaddopts;
	}
	public Boolean getUseNice()
	{
		// Autoboxing turns the primitive result back into a Boolean, which is never null here.
		return useNice == null ? false : useNice.booleanValue();
	}
	public void setUseNice(Boolean useNice)
	{
		this.useNice = useNice;
	}
	public String getNice()
	{
		return nice;
	}
	public void setNice(String nice)
	{
		this.nice = nice;
	}
	public Boolean getUseDelete()
	{
		return useDelete == null ? false : useDelete.booleanValue();
	}
	public void setUseDelete(Boolean useDelete)
	{
		this.useDelete = useDelete;
	}
	public String getDelete()
	{
		return delete;
	}
	public void setDelete(String delete)
	{
		this.delete = delete;
	}
	public String getDeleteListFile()
	{
		return deleteListFile;
	}
	public void setDeleteListFile(String deleteListFile)
	{
		this.deleteListFile = deleteListFile;
	}
	public Boolean getUseSSHAgent() {
		return useSSHAgent == null ? false : useSSHAgent.booleanValue();
	}

	public void setUseSSHAgent(Boolean useSSHAgent) {
		this.useSSHAgent = useSSHAgent;
	}
}
