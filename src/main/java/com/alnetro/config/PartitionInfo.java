package com.alnetro.config;

import java.util.OptionalLong;

/**
 *  The configuration information that are passed in to the extractor when they are needed by the extractor.
 *  These include things like the filename to read if the extractor is a script extractor, or
 *  info stored from the previous batch in a row if the extractor supports orchestration.
 */
public class PartitionInfo {
  String m_connectionString;
  String m_config;
  String m_credentials;
  String m_handle;
  String m_fileName;

  byte[] m_cookie;
  /**
   * Left null until setSyncId is called; after that, empty means the header carried zero.
   */
  public OptionalLong m_syncId;
  public boolean m_willCommitMetadata;

  /**
   * Set directly by the protocol reader without setters; startOffset and endOffset are filled only
   * for data commands.
   */
  public int commandId;
  public long startOffset;
  public long endOffset;

  /**
   * @return Connection String of the pipeline
   */
  public String getConnectionString() {
    return m_connectionString;
  }

  /**
   * @return Configuration line of the pipeline
   */
  public String getConfig() {
    return m_config;
  }

  /**
   * @return Credentials in the source field of the pipeline
   */
  public String getCredentials() {
    return m_credentials;
  }

   /**
   * @return The cookie written out for this batch of the pipeline, if one was written.
   */
  public byte[] getCookie() {
    return m_cookie;
  }

  /**
   * @return The handle used by the pipeline
   */
  public String getHandle() {
    return m_handle;
  }

  /**
   * @return The file name this script should extract from.
   */
  public String getFileName() {
    return m_fileName;
  }

  /**
   * Set the connection string
   * @param connectionString The connection string
   */
  public void setConnectionString(String connectionString) {
    m_connectionString = connectionString;
  }

  /**
   * Set the configuration string
   * @param config The configuration string
   */
  public void setConfig(String config) {
    m_config = config;
  }

  /**
   * Set the credentials
   * @param credentials The credentials
   */
  public void setCredentials(String credentials) {
    m_credentials = credentials;
  }

   /**
   * Set the cookie
   * @param cookie The cookie
   */
  public void setCookie(byte[] cookie) {
    // Stores the caller's array itself, and getCookie returns that same array, so changes on
    // either side are shared.
    m_cookie = cookie;
  }

  /**
   * Set the syncID; zero means no syncID
   * @param syncId The syncID
   */
  public void setSyncId(long syncId) {
    // Zero is the only "no syncID" value: setSyncId(0) gives empty, setSyncId(42) gives
    // OptionalLong.of(42), and negative values are kept.
    m_syncId = syncId != 0 ? OptionalLong.of(syncId) : OptionalLong.empty();
  }

  /**
   * Set the handle
   * @param handle The handle to set
   */
  public void setHandle(String handle) {
    m_handle = handle;
  }

  /**
   * Set the file name for the extractor
   * @param fileName The name of the file
   */
  public void setFileName(String fileName) {
    m_fileName = fileName;
  }

}
