// Stand-in for the landscape directory client's CIM error (with a DMTF status code).
package com.sap.sld.api.wbem.exception;

public class CIMException extends Exception {

  private static final long serialVersionUID = 1L;

  public static final int CIM_ERR_FAILED = 1;
  public static final int CIM_ERR_ACCESS_DENIED = 2;
  public static final int CIM_ERR_INVALID_NAMESPACE = 3;
  public static final int CIM_ERR_INVALID_PARAMETER = 4;
  public static final int CIM_ERR_NOT_FOUND = 6;
  public static final int CIM_ERR_NOT_SUPPORTED = 7;
  public static final int CIM_ERR_ALREADY_EXISTS = 11;

  private final int mm_code;

  public CIMException(String message, Throwable cause) {
    super(message, cause);
    mm_code = CIM_ERR_FAILED;
  }

  public CIMException(int code, String message) {
    super(message);
    mm_code = code;
  }

  public int getStatusCode() {
    return mm_code;
  }
}
