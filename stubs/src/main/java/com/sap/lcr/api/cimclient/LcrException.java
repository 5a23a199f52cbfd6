// Stand-in for the landscape directory's older client library error.
package com.sap.lcr.api.cimclient;

public class LcrException extends Exception {

  private static final long serialVersionUID = 1L;

  public LcrException(String message) {
    super(message);
  }
}
