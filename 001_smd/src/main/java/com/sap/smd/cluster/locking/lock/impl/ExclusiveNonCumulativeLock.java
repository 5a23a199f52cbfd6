/*
 * Fixes the locking mode of an AbstractLock to exclusive non-cumulative; the constructors only
 * pass their values on, and AbstractLock stores them and routes lock and unlock to the
 * LockingManager call chosen by the lifetime.
 */
package com.sap.smd.cluster.locking.lock.impl;

import com.sap.smd.cluster.locking.type.LockingLifetime;
import com.sap.smd.cluster.locking.type.LockingMode;

/**
 * A ExclusiveNonCumulativeLock is an Exclusive Non-Cumulative Lock.
 */

final class ExclusiveNonCumulativeLock extends AbstractLock
{
    //
    // Constructor method(s).
    //
    
    public ExclusiveNonCumulativeLock (String name,
                                       LockingLifetime lockingLifetime)
    {
      // AbstractLock fills in an argument of "" and a timeout of 0 for this form.
      super(name,
            lockingLifetime);
    }
    
    public ExclusiveNonCumulativeLock (String name,
                                       String argument,
                                       LockingLifetime lockingLifetime)
    {
      super(name,
            argument,
            lockingLifetime);
    }
    
    /**
     * The argument defaults to "", so two locks with the same name but different timeouts still
     * compare equal.
     */
    public ExclusiveNonCumulativeLock (String name,
                                       int timeOutInSeconds,
                                       LockingLifetime lockingLifetime)
    {
      super(name,
            timeOutInSeconds,
            lockingLifetime);
    }
    
    public ExclusiveNonCumulativeLock (String name,
                                       String argument,
                                       int timeOutInSeconds,
                                       LockingLifetime lockingLifetime)
    {
      super(name,
            argument,
            timeOutInSeconds,
            lockingLifetime);
    }
    
    //
    // Access method(s).
    //

    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#getLockingMode()
     */
    public LockingMode getLockingMode ()
    {
      // Returns the shared constant because LockingMode.equals compares references, which
      // AbstractLock.equals relies on.
      return LockingMode.EXCLUSIVE_NON_CUMULATIVE;
    }
      
}
