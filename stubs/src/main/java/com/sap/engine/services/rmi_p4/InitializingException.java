// Stand-in for the engine's P4 broker initialization error (unchecked).
package com.sap.engine.services.rmi_p4;

public class InitializingException extends P4RuntimeException {

  private static final long serialVersionUID = 1L;

  public InitializingException(String message, Throwable cause) {
    super(message, cause);
  }
}
