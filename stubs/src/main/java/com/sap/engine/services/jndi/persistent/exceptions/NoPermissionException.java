// Stand-in for the engine naming's permission failure (a javax.naming.NoPermissionException).
package com.sap.engine.services.jndi.persistent.exceptions;

public class NoPermissionException extends javax.naming.NoPermissionException {

  private static final long serialVersionUID = 1L;

  public NoPermissionException(String message, Throwable rootCause) {
    super(message);
    setRootCause(rootCause);
  }
}
