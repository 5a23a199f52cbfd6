/*
 * Checked exception for secure store failures, always built with a message and a cause.
 */
package com.sap.smd.agent.security;

public class SecureStorageException extends Exception {

  static final long serialVersionUID = -997066085237177313L;

  public SecureStorageException(String msg, Throwable e) {
    super(msg, e);
  }
  
}
