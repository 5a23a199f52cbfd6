// Stand-in for the engine's unchecked P4 runtime exception.
package com.sap.engine.services.rmi_p4;

public class P4RuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public P4RuntimeException(String message) {
    super(message);
  }

  public P4RuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
