/*
 * Wraps a JSch SSH session and its SFTP channel behind SFTPClient. The constructor loads the known
 * hosts, then records a password or registers a key identity depending on the configured auth
 * method, and it creates the session without opening it. connect must be called before any file
 * operation, because each one goes through getSFTP, which throws while the channel is missing or
 * closed. Directory creation and recursive deletion change the channel's current remote directory
 * and return it to where they began, so relative paths used afterwards resolve as before.
 * disconnect closes the channel first and then the session.
 */
package com.galbevo.ps.sftp.client;

import com.galbevo.ps.sftp.config.SFTPDeployConfigData;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import de.galbevo.common.base.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class JSchSFTPClientImpl implements SFTPClient {

  private static final Class<?> LOGGER = JSchSFTPClientImpl.class;
  /**
   * This stays null until connect succeeds. All operations share it, and it carries the remote
   * working directory from one call to the next.
   */
  private ChannelSftp sftp;
  /**
   * It is set only for the password method and stays null otherwise, and connect hands it to the
   * session in either case.
   */
  private String _password;
  private final Session session;

  public JSchSFTPClientImpl(SFTPDeployConfigData _deployConfigData) throws JSchException {

    final JSch jSch = new JSch();
    Logging.logDebug(MessageFormat.format("Reading known hosts configuration file ''{0}''.", _deployConfigData.getKnownHostsPath()), LOGGER);
    // StrictHostKeyChecking=yes is set in connect, so the host must have a key in this file or the
    // connection is rejected.
    jSch.setKnownHosts(_deployConfigData.getKnownHostsPath());

    // Only "password" and "pubkey" are acted on, and any other non-empty value registers no
    // credentials while the session is still created.
    if(_deployConfigData.getAuthMethod() == null || _deployConfigData.getAuthMethod().isEmpty()){
      throw new JSchException("No Auth Method selected");
    }else {

      if ("password".equals(_deployConfigData.getAuthMethod())) {
        Logging.logDebug("Using password authentication", LOGGER);
        _password = _deployConfigData.getPassword();

      } else if ("pubkey".equals(_deployConfigData.getAuthMethod())) {
        Logging.logDebug("Using private/publickey authentication", LOGGER);

        // The key material and the passphrase are passed as the bytes of the strings in the
        // platform default charset, and a blank passphrase takes the else branch with an empty
        // array.
        if (!_deployConfigData.getPassphrase().isEmpty()) {
          jSch.addIdentity("FS SFTP Deployment", _deployConfigData.getPrivateKey().getBytes(), _deployConfigData.getPublicKey().getBytes(), _deployConfigData.getPassphrase().getBytes());
        } else {
          jSch.addIdentity("FS SFTP Deployment", _deployConfigData.getPrivateKey().getBytes(), _deployConfigData.getPublicKey().getBytes(), "".getBytes());
        }
      }
    }
    Logging.logDebug(MessageFormat.format("Initializing secure channel session for: host=''{0}'', username=''{1}'', port=''{2}''.", _deployConfigData.getHost(), _deployConfigData.getUser(), _deployConfigData.getPort()), LOGGER);
    // This only creates the session object, and no network traffic happens until connect.
    session = jSch.getSession(_deployConfigData.getUser(), _deployConfigData.getHost(), _deployConfigData.getPort());
  }

  @Override
  public void connect() {
    try {
      Logging.logDebug("Set auth config", LOGGER);
      // The public key is tried first and then the password.
      session.setConfig("PreferredAuthentications", "publickey,password");
      session.setConfig("StrictHostKeyChecking", "yes");
      session.setPassword(_password);
      Logging.logDebug("Connecting session", LOGGER);
      session.connect();
      Logging.logDebug("Opening SFTP channel", LOGGER);
      final Channel channel = session.openChannel("sftp");
      Logging.logDebug("Connecting SFTP channel", LOGGER);
      channel.connect();
      this.sftp = (ChannelSftp) channel;
      if (!this.sftp.isConnected()) {
        throw new IllegalStateException("SFTP connection failed.");
      }
      Logging.logDebug("SFTP channel connection established.", LOGGER);

    } catch (JSchException e) {
      // JSch failures are rethrown unchecked, so callers see a RuntimeException instead of an
      // IOException.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public boolean exists(final String path) {
    Logging.logDebug(MessageFormat.format("Checking whether path ''{0}'' exists.", path), LOGGER);
    // Any SFTP error from lstat, not only a missing path, makes stat return null, and the path
    // then counts as not existing.
    final SftpATTRS stat = this.stat(path);
    if (stat != null) {
      Logging.logDebug(stat.toString(), LOGGER);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns null instead of throwing on any SftpException, and lstat does not follow a final
   * symbolic link.
   */
  private SftpATTRS stat(final String path) {
    try {
      Logging.logDebug(MessageFormat.format("Statting path ''{0}''.", path), LOGGER);
      return this.getSFTP().lstat(path);
    } catch (SftpException e) {
      Logging.logTrace(MessageFormat.format("Could not stat file ''{0}'': {1}", path, e.getMessage()), LOGGER);
      return null;
    }
  }

  @Override
  public void delete(final String path) throws IOException {
    // The existence check runs first so that a missing path gets its own message.
    if (!this.exists(path)) {
      throw new IOException(MessageFormat.format("Could not delete resource ''{0}'': It does not exist.", path));
    }
    try {
      if (this.isDir(path)) {
        this.deleteRecursively(path);
      } else {
        this.getSFTP().rm(path);
      }
    } catch (SftpException e) {
      throw new IOException(MessageFormat.format("Failed to delete resource ''{0}'': {1}.", path, e.getMessage()));
    }
  }

  /**
   * Works relative to the current remote directory. It enters the directory, deletes entries by
   * their bare names, then steps back to where it started before rmdir, because a directory must be
   * empty and not current to be removed.
   */
  private void deleteRecursively(final String path) throws SftpException {
    if (this.isDir(path)) {
      final String start = this.sftp.pwd();
      this.sftp.cd(path);
      // Lists the directory just entered, so the entry names are relative to it and each recursive
      // call resolves its bare name there.
      final Vector<ChannelSftp.LsEntry> entries = this.sftp.ls(".");
      for (ChannelSftp.LsEntry entry : entries) {
        final String filename = entry.getFilename();
        if (".".equals(filename) || "..".equals(filename)) {
          continue; // skip back- and current directory ("." and "..") to prevent infinite recursion
        }
        Logging.logDebug(MessageFormat.format("Deleting ''{0}''.", filename), LOGGER);
        this.deleteRecursively(filename);
      }

      // change back to the starting directory and remove directory
      this.sftp.cd(start);
      // path is resolved against start again, so a relative path names the same directory that was
      // entered above.
      this.sftp.rmdir(path);
    } else {
      this.sftp.rm(path);
    }
  }

  /**
   * lstat, as in exists, so a symbolic link to a directory is removed as a link.
   */
  private boolean isDir(final String resource) throws SftpException {
    return this.sftp.lstat(resource).isDir();
  }

  @Override
  public void createDirectory(final String path) throws IOException {
    // A null path is logged and ignored instead of causing a failure.
    if (path == null) {
      Logging.logWarning("No path provided.", LOGGER);
      return;
    }

    // replace windows paths with slashes instead of backslashes
    String p = path.replaceAll("\\\\", "/");
    // Example: "a\b\c\" becomes "a/b/c/" and then "a/b/c", so split gives the segments "a", "b"
    // and "c".
    if (p.endsWith("/")) {
      // remove trailing slash if there is one
      p = p.substring(0, p.length() - 1);
    }

    final String start;
    try {
      start = this.getSFTP().pwd();
    } catch (SftpException e) {
      throw new IOException("Failed to read the current directory.");
    }
    final String[] segments = p.split("/");
    // Each segment is created and entered relative to the previous one, so missing parents are
    // created along the way. An absolute path starts with an empty segment, which enters the root.
    for (String segment : segments) {
      // Example for "/base/x": the segments are "", "base" and "x". The first becomes "/", is
      // found to exist, and cd moves to the root before "base" and "x" are checked and created
      // there.
      segment = segment.isEmpty() ? "/" : segment;
      // The check is relative to the directory entered for the previous segment.
      if (!this.exists(segment)) {
        try {
          Logging.logDebug(MessageFormat.format("Creating new directory with path ''{0}''.", segment), LOGGER);
          this.getSFTP().mkdir(segment);
          Logging.logDebug(MessageFormat.format("Directory with path ''{0}'' was created successfully.", segment), LOGGER);
        } catch (SftpException e) {
          throw new IOException(MessageFormat.format("Failed to create directory with name ''{0}''.", segment));
        }
      }
      try {
        Logging.logDebug(MessageFormat.format("Changing directory to path ''{0}''.", segment), LOGGER);
        this.getSFTP().cd(segment);
      } catch (SftpException e) {
        throw new IOException(MessageFormat.format("Failed to change directory to ''{0}''.", segment));
      }
    }
    try {
      // walk back up to the starting directory
      getSFTP().cd(start);
    } catch (SftpException e) {
      throw new IOException("Failed to change directory to ''..''.");
    }
  }

  @Override
  public InputStream get(final String path) throws IOException {
    try {
      // The returned stream reads through the channel, and the caller owns it and must close it.
      return this.getSFTP().get(path);
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void put(final String path, final InputStream in) throws IOException {
    try {
      // JSch takes the stream first and the remote path second. By JSch's default mode an existing
      // remote file is overwritten, and the caller still owns and closes the stream.
      this.getSFTP().put(in, path);
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void rename(String path) throws IOException {
    // The ".temp" at the end of the path is removed. Example: "base/x.temp.html.temp" is renamed
    // to "base/x.temp.html".
    String newPath = path.replaceFirst("\\.temp$","");
    try {
      // When path does not end in ".temp", newPath equals path and the rename is requested with
      // identical names.
      this.getSFTP().rename(path, newPath);
    } catch (SftpException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public void disconnect() {
    // shutdown ssh
    if (this.sftp == null) {
      Logging.logWarning("SFTP client is not initialized.", LOGGER);
    } else if (!this.sftp.isConnected()) {
      Logging.logWarning("SFTP client is not connected.", LOGGER);
    } else {
      Logging.logDebug("Disconnecting SFTP client.", LOGGER);
      this.sftp.disconnect();
    }

    // shutdown session
    if (this.session == null) {
      Logging.logWarning("Channel session is not initialized.", LOGGER);
    } else if (!this.session.isConnected()) {
      Logging.logWarning("Channel session is not connected.", LOGGER);
    } else {
      Logging.logDebug("Disconnecting channel session.", LOGGER);
      this.session.disconnect();
    }
  }

  /**
   * Every file operation passes through this check except isDir and deleteRecursively, which use
   * the field directly. They are reached only from delete, after exists has already gone through
   * here.
   */
  private ChannelSftp getSFTP() {
    if (this.sftp == null || !this.sftp.isConnected()) {
      throw new RuntimeException("SFTP connection is not active");
    }
    return this.sftp;
  }

  @Override
  public List<String> list(final String path) throws IOException {
    try {
      final List<String> result = new LinkedList<>();
      // Only the bare names are kept and the attributes are dropped, and "." and ".." appear
      // whenever the server lists them.
      final Vector<ChannelSftp.LsEntry> files = this.getSFTP().ls(path);
      for (ChannelSftp.LsEntry file : files) {
        result.add(file.getFilename());
      }
      return result;
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
