package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.firstspirit.scheduling.ScheduleTaskData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

/**
 * this is the configuration data class of the scheduling action
 */
public class RsyncDeployData implements ScheduleTaskData, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name = "rsync-Deployment";
    private String user;
    private String host;
    private String path;
    private String sshkey;
    private String sshkeyfile;
    private HashSet<String> rsyncopts = new HashSet<>(Arrays.asList("-v", "-c", "-r", "-t", "--chmod=u=rwX,og=rX", "--exclude=WEB-INF"));
    private HashSet<String> sshopts = new HashSet<>(Arrays.asList("-oBatchMode=yes", "-oStrictHostKeyChecking=no"));
    private String rsync = "rsync";
    private String ssh = "ssh";
    private String rsyncaddopts;
    private String sshaddopts;
    private Boolean useNice = false;
    private String nice = "nice";
    private Boolean useDelete = false;
    private String delete = "rm";
    private String deleteListFile = "deletelist.txt";

    @Override
    public ScheduleTaskData clone() {
        try {
            RsyncDeployData std = (RsyncDeployData) super.clone();
            return std;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSsh() {
        return ssh;
    }

    public void setSsh(String ssh) {
        this.ssh = ssh;
    }

    public String getRsync() {
        return rsync;
    }

    public void setRsync(String rsync) {
        this.rsync = rsync;
    }

    public String getSshkey() {
        return sshkey;
    }

    public void setSshkey(String sshkey) {
        this.sshkey = sshkey;
    }

    public String getSshkeyfile() {
        return sshkeyfile;
    }

    public void setSshkeyfile(String sshkeyfile) {
        this.sshkeyfile = sshkeyfile;
    }

    public HashSet<String> getRsyncopts() {
        return rsyncopts;
    }

    public void setRsyncopts(HashSet<String> rsyncopts) {
        this.rsyncopts = rsyncopts;
    }

    public void addRsyncopt(String opt) {
        rsyncopts.add(opt);
    }

    public HashSet<String> getSshopts() {
        return sshopts;
    }

    public void setSshopts(HashSet<String> opts) {
        this.sshopts = opts;
    }

    public void addSshopt(String opt) {
        this.sshopts.add(opt);
    }

    public String getRsyncaddopts() {
        return rsyncaddopts;
    }

    public void setRsyncaddopts(String rsyncaddopts) {
        this.rsyncaddopts = rsyncaddopts;
    }

    public String getSshaddopts() {
        return sshaddopts;
    }

    public void setSshaddopts(String sshaddopts) {
        this.sshaddopts = sshaddopts;
    }

    public Boolean getUseNice() {
        return useNice;
    }

    public void setUseNice(Boolean useNice) {
        this.useNice = useNice;
    }

    public String getNice() {
        return nice;
    }

    public void setNice(String nice) {
        this.nice = nice;
    }

    public Boolean getUseDelete() {
        return useDelete;
    }

    public void setUseDelete(Boolean useDelete) {
        this.useDelete = useDelete;
    }

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDeleteListFile() {
        return deleteListFile;
    }

    public void setDeleteListFile(String deleteListFile) {
        this.deleteListFile = deleteListFile;
    }

}
