package com.sap.smd.cluster.locking.exception;

/**
 * A LockingInitializationException indicates a problem during
 * the initialization of the Locking Manager.  It has been done
 * using the LockingManager API.
 */
public final class LockingInitializationException extends Exception
  {
  /**
   * Fixed serial version, so serialized instances stay readable across builds as long as the
   * fields and hierarchy stay compatible.
   */
  static final long serialVersionUID = -8932495599121403250L;
  
  //
  // Constructor method(s).
  //
  
  
  /**
   * Creates a LockingInitializationException with the given detail message and
   * exception.
   *
   * @param message  the detail message of this throwable.
   * @param cause  the exceptions that caused this throwable.
   */
  public LockingInitializationException(String message,
                                        Throwable cause)
    {
    super(message, cause);
    }
  
  }
