// Stand-in for the engine security service's login failure, which carries a cause code.
package com.sap.engine.services.security.exceptions;

import javax.security.auth.login.LoginException;

public class BaseLoginException extends LoginException {

  private static final long serialVersionUID = 1L;

  /** Cause codes; -1 is an unknown cause. */
  public static final byte UNKNOWN_CAUSE = -1;
  public static final byte WRONG_USERNAME_PASSWORD_COMBINATION = 0;
  public static final byte NO_USER_MAPPED_TO_THIS_CERTIFICATE = 5;

  private final byte cause;

  public BaseLoginException(String message, byte cause) {
    super(message);
    this.cause = cause;
  }

  public byte getExceptionCause() {
    return cause;
  }
}
