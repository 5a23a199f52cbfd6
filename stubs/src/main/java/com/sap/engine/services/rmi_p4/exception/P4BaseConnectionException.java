// Stand-in for the engine's P4 connection failure: a remote call could not reach the other side.
package com.sap.engine.services.rmi_p4.exception;

import java.rmi.RemoteException;

public class P4BaseConnectionException extends RemoteException {

  private static final long serialVersionUID = 1L;

  public P4BaseConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
