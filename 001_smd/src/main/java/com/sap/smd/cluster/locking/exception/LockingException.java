package com.sap.smd.cluster.locking.exception;

/**
 * A LockingException indicates a problem during
 * the routines of locking a lock object.  It has been done
 * using the LockingManager API.
 */
public final class LockingException extends Exception
  {
  /**
   * Fixed serial version, so serialized instances stay readable across builds as long as the class
   * shape is kept compatible.
   */
  static final long serialVersionUID = 4926816977666370123L;
  
  //
  // Constructor method(s).
  //
  
  
  /**
   * Creates a LockingException with the given detail message and
   * exception.
   *
   * @param message  the detail message of this throwable.
   * @param cause  the exceptions that caused this throwable.
   */
  public LockingException(String message,
                          Throwable cause)
    {
    super(message, cause);
    }
  
  }
