/*
 * Defines the remote file operations used for deployment: connecting, checking, creating,
 * deleting, transferring, renaming, listing and disconnecting.
 */
package com.galbevo.ps.sftp.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface SFTPClient {

  void connect();

  boolean exists(String path);

  void delete(String path) throws IOException;

  void createDirectory(String path) throws IOException;

  InputStream get(String path) throws IOException;

  void put(String path, InputStream in) throws IOException;
  
  void rename(String path) throws IOException;

  void disconnect();

  List<String> list(String path) throws IOException;

}
