package com.sap.smd.cluster.locking.exception;

/**
 * A UnlockingException indicates a problem during
 * the routines of unlocking a lock object.  It has been done
 * using the LockingManager API.
 */
public final class UnlockingException extends Exception
  {
  /**
   * Fixed serial version, so serialized instances stay readable across builds while the class
   * shape remains compatible.
   */
  static final long serialVersionUID = 5621440746024592287L;
  
  //
  // Constructor method(s).
  //
  
  
  /**
   * Creates a UnlockingException with the given detail message and
   * exception.
   *
   * @param message  the detail message of this throwable.
   * @param cause  the exceptions that caused this throwable.
   */
  public UnlockingException(String message,
                            Throwable cause)
    {
    super(message, cause);
    }
  
  }
