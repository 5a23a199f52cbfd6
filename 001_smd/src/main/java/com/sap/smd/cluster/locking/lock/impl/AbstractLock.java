package com.sap.smd.cluster.locking.lock.impl;

import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.lock.Lock;
import com.sap.smd.cluster.locking.type.LockingLifetime;

/**
 * An AbstractLock is the base lock implementation providing generic functionality
 * of all AbstractLock.
 */

abstract class AbstractLock implements Lock
{
    //
    // Instance variable(s).
    //

    private String _name;
    private String _argument;
    private int _timeout;
    private LockingLifetime _lockingLifetime;
    
    //
    // Constructor method(s).
    //
    
    public AbstractLock (String name, String argument, int timeOutInSeconds, LockingLifetime lockingLifetime)
    {
        _name = name;
        _argument = argument;
        _timeout = timeOutInSeconds;
        _lockingLifetime = lockingLifetime;
    }

    /**
     * Convenience constructors default a missing argument to an empty string and a missing timeout
     * to 0. With the empty argument, equals and hashCode always have a non-null argument for locks
     * built this way.
     */
    public AbstractLock (String name, LockingLifetime lockingLifetime)
    {
        this(name,
            "",
            0,
            lockingLifetime);
    }

    public AbstractLock (String name, int timeOutInSeconds, LockingLifetime lockingLifetime)
    {
        this(name,
            "",
            timeOutInSeconds,
            lockingLifetime);
    }

    public AbstractLock (String name, String argument, LockingLifetime lockingLifetime)
    {
        this(name,
            argument,
            0,
            lockingLifetime);
    }

    //
    // Access method(s)
    //
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#getName()
     */
    public String getName ()
    {
      return _name;
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#getArgument()
     */
    public String getArgument ()
    {
      return _argument;
    }

    //
    // Action method(s).
    //
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#lock()
     */
    public final void lock ()
      throws LockingException
    {
      // Uses the timeout fixed at construction, which is 0 when none was given.
      lock(_timeout);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#lock(int)
     */
    public final void lock (int timeOutInSeconds)
      throws LockingException
    {
      // Lifetime picks the LockingManager call. Anything other than USER_SESSION and
      // USER_TRANSACTION goes to the plain lock call, including FOREVER and null. Reference
      // comparison is enough because LockingLifetime has a private constructor and only its public
      // constants.
      if (_lockingLifetime == LockingLifetime.USER_SESSION)
        LockingManager.lockUserSession(getName(),
                                       getArgument(),
                                       getLockingMode(),
                                       timeOutInSeconds);
      else if (_lockingLifetime == LockingLifetime.USER_TRANSACTION)
        LockingManager.lockUserTransaction(getName(),
                                           getArgument(),
                                           getLockingMode(),
                                           timeOutInSeconds);
      else
        LockingManager.lock(getName(),
                            getArgument(),
                            getLockingMode(),
                            timeOutInSeconds);
    }

    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#unlock()
     */
    public final void unlock ()
      throws UnlockingException
    {
      // Must mirror the branches in lock(int), so a lock is released through the call that matches
      // the lifetime it was taken with. The timeout plays no part here.
      if (_lockingLifetime == LockingLifetime.USER_SESSION)
        LockingManager.unlockUserSession(getName(),
                                         getArgument(),
                                         getLockingMode());
      else if (_lockingLifetime == LockingLifetime.USER_TRANSACTION)
        LockingManager.unlockUserTransaction(getName(),
                                             getArgument(),
                                             getLockingMode());
      else
        LockingManager.unlock(getName(),
                              getArgument(),
                              getLockingMode());
    }

    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#getLockingLifetime()
     */
    public LockingLifetime getLockingLifetime ()
    {
      return _lockingLifetime;
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.lock.Lock#getTimeout()
     */
    public int getTimeout ()
    {
      return _timeout;
    }
    
    //
    // Override method(s)
    //
    
    /**
     * Utility method to test the equality of two Lock objects. Two Locks will be treated as
     * the same, if they have the same LockingMode, the same LockingLifetime, the same name
     * and the same argument.
     *
     * @param unknownLock the Lock object to compare.
     */
    public boolean equals (Object unknownLock)
    {
      // Accepts any Lock implementation, not only AbstractLock. Two locks are equal when mode,
      // lifetime, name and argument match. The timeout is ignored, so the same lock with different
      // timeouts compares equal.
      if ((unknownLock != null)  &&
          (unknownLock instanceof Lock))
      {
        Lock lock = (Lock)unknownLock;
      	return ((getLockingMode().equals(lock.getLockingMode())) &&
                  (getLockingLifetime().equals(lock.getLockingLifetime())) &&
                  (getName().equals(lock.getName())) &&
                  (getArgument().equals(lock.getArgument())));
      }
      else return false;
    }
    
    /**
     * Utility method for transforming a Lock object to the hash code.
     *
     * By doing so, the class will be ready for using in the different hash sets.
     */
    public int hashCode ()
    {
      // Built from exactly the four parts that equals compares, so equal locks always hash alike.
      // Two locks differing only in timeout get the same hash code.
      return getLockingMode().hashCode() ^ getLockingLifetime().hashCode() ^ getName().hashCode() ^ getArgument().hashCode();
    }

    /**
     * Utility method to print the Lock to a string.
     */
    public String toString ()
    {
      return new StringBuffer().append("Lock mode=").append(getLockingMode()).append(", lifetime=").append(getLockingLifetime()).append(", name=").append(getName()).append(", argument=").append(getArgument()).append(", timeout=").append(getTimeout()).append("ms.").toString();
    }

}
