package com.sap.smd.cluster.locking.lock;

import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.type.LockingLifetime;
import com.sap.smd.cluster.locking.type.LockingMode;

/**
 * A Lock encapsulates the additional data that are required
 * by the Locking Manager during locking.
 */
public interface Lock
{
  //
  // Actions.
  //
  
  public void lock () throws LockingException;
  /**
   * Same as lock(), but this timeout replaces the one returned by getTimeout for this call only.
   */
  public void lock (int timeOutInSeconds) throws LockingException;
  public void unlock () throws UnlockingException;
  //
  // Access methods.
  //
  
  public String getName ();
  /**
   * Defaults to an empty string when no argument was given.
   */
  public String getArgument ();
  public int getTimeout ();
  public LockingMode getLockingMode ();
  public LockingLifetime getLockingLifetime ();
}
