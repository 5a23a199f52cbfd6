/*
 * Builds every Lock handed out by this factory as an ExclusiveNonCumulativeLock, so each differs
 * only in lifetime, name, argument and timeout. The three method groups pick USER_SESSION,
 * USER_TRANSACTION or FOREVER, and that lifetime later decides which LockingManager pair
 * AbstractLock calls on lock and unlock. Overloads without an argument leave it as the empty
 * string, and those without a timeout leave it at 0.
 */
package com.sap.smd.cluster.locking.lock.impl;

import com.sap.smd.cluster.locking.LockingFactory;
import com.sap.smd.cluster.locking.lock.Lock;
import com.sap.smd.cluster.locking.type.LockingLifetime;

/**
 * A LockingFactory reference to the given lock engine.
 */
public final class LockingFactoryImpl extends LockingFactory
  {
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserSessionLock(java.lang.String)
     */
    public Lock createUserSessionLock (String name)
    {
      // The lock has argument "" and stored timeout 0; lock() passes that 0 on to
      // LockingManager.lockUserSession, while lock(int) uses its own value instead.
      return new ExclusiveNonCumulativeLock(name,
                                            LockingLifetime.USER_SESSION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserSessionLock(java.lang.String, int)
     */
    public Lock createUserSessionLock (String name, int timeOutInSeconds)
    {
      // The timeout is only stored and used when lock() is called without a value, e.g. a lock
      // made with 30 calls lockUserSession with 30.
      return new ExclusiveNonCumulativeLock(name,
                                            timeOutInSeconds,
                                            LockingLifetime.USER_SESSION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserSessionLock(java.lang.String, java.lang.String)
     */
    public Lock createUserSessionLock (String name, String argument)
    {
      // Equality covers the argument, so locks on "order" with arguments "1" and "2" are distinct,
      // while two with the same name and argument are equal whatever their timeout.
      return new ExclusiveNonCumulativeLock(name,
                                            argument,
                                            LockingLifetime.USER_SESSION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserSessionLock(java.lang.String, java.lang.String, int)
     */
    public Lock createUserSessionLock (String name, String argument, int timeOutInSeconds)
    {
      // The only session overload that sets every field; the others reach the same four-argument
      // AbstractLock constructor with defaults filled in.
      return new ExclusiveNonCumulativeLock(name,
                                            argument,
                                            timeOutInSeconds,
                                            LockingLifetime.USER_SESSION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserTransactionLock(java.lang.String)
     */
    public Lock createUserTransactionLock (String name)
    {
      // USER_TRANSACTION routes lock and unlock to LockingManager.lockUserTransaction and
      // unlockUserTransaction.
      return new ExclusiveNonCumulativeLock(name,
                                            LockingLifetime.USER_TRANSACTION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserTransactionLock(java.lang.String, int)
     */
    public Lock createUserTransactionLock (String name, int timeOutInSeconds)
    {
      return new ExclusiveNonCumulativeLock(name,
                                            timeOutInSeconds,
                                            LockingLifetime.USER_TRANSACTION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserTransactionLock(java.lang.String, java.lang.String)
     */
    public Lock createUserTransactionLock (String name, String argument)
    {
      // A transaction lock and a session lock with the same name and argument are not equal, since
      // the lifetime is part of equals and hashCode.
      return new ExclusiveNonCumulativeLock(name,
                                            argument,
                                            LockingLifetime.USER_TRANSACTION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createUserTransactionLock(java.lang.String, java.lang.String, int)
     */
    public Lock createUserTransactionLock (String name, String argument, int timeOutInSeconds)
    {
      return new ExclusiveNonCumulativeLock(name,
                                            argument,
                                            timeOutInSeconds,
                                            LockingLifetime.USER_TRANSACTION);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createLock(java.lang.String)
     */
    public Lock createLock (String name)
    {
      // FOREVER falls to the final else branch in AbstractLock, so it uses the plain
      // LockingManager.lock and unlock.
      return new ExclusiveNonCumulativeLock(name,
                                            LockingLifetime.FOREVER);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createLock(java.lang.String, int)
     */
    public Lock createLock (String name, int timeOutInSeconds)
    {
      return new ExclusiveNonCumulativeLock(name,
                                            timeOutInSeconds,
                                            LockingLifetime.FOREVER);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createLock(java.lang.String, java.lang.String)
     */
    public Lock createLock (String name, String argument)
    {
      return new ExclusiveNonCumulativeLock(name,
                                            argument,
                                            LockingLifetime.FOREVER);
    }
    
    /* (non-Javadoc)
     * @see com.sap.smd.cluster.locking.LockingFactory#createLock(java.lang.String, java.lang.String, int)
     */
    public Lock createLock (String name, String argument, int timeOutInSeconds)
    {
      // As with the other groups, the timeout given here is left out of equals and hashCode, but
      // toString still prints it.
      return new ExclusiveNonCumulativeLock(name,
                                            argument,
                                            timeOutInSeconds,
                                            LockingLifetime.FOREVER);
    }
    
  
  }
