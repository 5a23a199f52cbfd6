package com.sap.smd.cluster.locking;

import com.sap.engine.frame.core.locking.AdministrativeLocking;
import com.sap.engine.frame.core.locking.LockEntry;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.services.applocking.AppLockingRuntimeInterface;
import com.sap.engine.services.applocking.LogicalLocking;
import com.sap.engine.services.applocking.LogicalLockingFactory;
import com.sap.engine.services.locking.LockingRuntimeInterface;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.log.SMDLogger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Static entry point to the engine's administrative and logical locking services. Every object
 * name is prefixed with the namespace "SMD", and service failures are rethrown as LockingException
 * or UnlockingException. If the static initializer throws, the class cannot be initialized and
 * every later use of it fails.
 */
public final class LockingManager
{
  /**
   *
   * Hold an instance of <code>AdministrativeLocking</code> service
   */
  private static AdministrativeLocking s_administrativeLocking;

  /**
   *
   * Hold an instance of <code>LogicalLocking</code> service
   */
  private static LogicalLocking        s_logicalLocking;

  /**
   *
   * Locking owner
   */
  private static final String          LOCKING_OWNER           = "SMD";

  /**
   *
   * Locking user
   */
  private static final String          LOCKING_USER            = "SMD";

  /**
   *
   * Name space
   */
  private static final String          LOCKING_NAMESPACE       = "SMD";

  /**
   *
   * Locking name space description
   */
  private static final String          LOCKING_NAMESPACE_DESC  = "Solution Manager Diagnostics";

  static {
    // Retrieving the Administrative locking service
    try {
      Context context = new InitialContext();
      // The JNDI result is narrowed through the P4 broker to the runtime interface. The interface
      // Class is loaded once by name and cached in lockingRuntimeInterfaceClass.
      LockingRuntimeInterface lockingService = (LockingRuntimeInterface) P4ObjectBroker.init().narrow(
          context.lookup("locking"), (LockingManager.lockingRuntimeInterfaceClass == null)
              ? (lockingRuntimeInterfaceClass = classForName("com.sap.engine.services.locking.LockingRuntimeInterface"))
              : LockingManager.lockingRuntimeInterfaceClass);
      // A failure in the applocking lookup below fails the whole class, even though this service
      // was already obtained.
      s_administrativeLocking = lockingService.getAdministrativeLocking();
      // Retrieving the logical locking service
      AppLockingRuntimeInterface appLockingService = (AppLockingRuntimeInterface) P4ObjectBroker.init().narrow(
          context.lookup("applocking"), (LockingManager.appLockingRuntimeInterfaceClass == null)
              ? (appLockingRuntimeInterfaceClass = LockingManager
                  .classForName("com.sap.engine.services.applocking.AppLockingRuntimeInterface"))
              : LockingManager.appLockingRuntimeInterfaceClass);
      LogicalLockingFactory logicalLockingFactory = appLockingService.getLogicalLockingFactory();
      // The single logical locking instance is created with owner "SMD" and is shared by all
      // callers of this class.
      s_logicalLocking = logicalLockingFactory.createLogicalLocking(LOCKING_OWNER, LOCKING_NAMESPACE_DESC);
    } catch (NamingException e) {
      SMDLogger.exception("An error occured while trying to look up the Logical Locking Factory!", e);
      throw new RuntimeException("An error occured while trying to look up the Logical Locking Factory!", e);
    } catch (TechnicalLockException e) {
      SMDLogger.exception(
          "An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
      throw new RuntimeException(
          "An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
    } catch (Throwable e) {
      SMDLogger.exception(
          "An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
      throw new RuntimeException(
          "An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
    }
  }

  /**
   * Lock an object in the lock table per user Transaction.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void lockUserTransaction(String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws LockingException
  {
    LockingManager.lockUserTransaction(objectTobeLocked, arguments, lockingMode, 0);
  }

  /**
   * Lock an object in the lock table per user Transaction.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param lockingMode Locking mode.
   */
  public final static void lockUserTransaction(String objectTobeLocked, LockingMode lockingMode)
      throws LockingException
  {
    // Passes an empty argument string and a timeout of 0, so the matching unlock must also use ""
    // as arguments.
    LockingManager.lockUserTransaction(objectTobeLocked, "", lockingMode, 0);
  }

  /**
   * Lock an object in the lock table per user Transaction.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   * @param timeout Timeout
   */
  public final static void lockUserTransaction(String objectTobeLocked, String arguments, LockingMode lockingMode,
      int timeout) throws LockingException
  {
    // Lifetime byte 1 marks a user-transaction lock. The name sent is "SMD" + objectTobeLocked
    // with no separator, e.g. "Job" becomes "SMDJob". All three caught exceptions are wrapped with
    // the same message and cause. A null lockingMode throws NullPointerException before the call
    // and is not wrapped.
    try {
      // lifetime 1: user transaction
      s_logicalLocking.lock((byte) 1, LOCKING_NAMESPACE + objectTobeLocked, arguments,
          lockingMode.getLockingMode(), timeout);
    } catch (LockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Lock an object in the lock table per user Transaction.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param lockingMode Locking mode.
   * @param timeout Timeout
   */
  public final static void lockUserTransaction(String objectTobeLocked, LockingMode lockingMode, int timeout)
      throws LockingException
  {
    LockingManager.lockUserTransaction(objectTobeLocked, "", lockingMode, timeout);
  }

  /**
   * Lock an object in the lock table per user session.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void lockUserSession(String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws LockingException
  {
    LockingManager.lockUserSession(objectTobeLocked, arguments, lockingMode, 0);
  }

  /**
   * Lock an object in the lock table per user session.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param lockingMode Locking mode.
   */
  public final static void lockUserSession(String objectTobeLocked, LockingMode lockingMode) throws LockingException
  {
    LockingManager.lockUserSession(objectTobeLocked, "", lockingMode, 0);
  }

  /**
   * Lock an object in the lock table per user session.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   * @param timeout Timeout
   */
  public final static void lockUserSession(String objectTobeLocked, String arguments, LockingMode lockingMode,
      int timeout) throws LockingException
  {
    // Same as lockUserTransaction but with lifetime byte 2. Release it with unlockUserSession or
    // unlockAllUserSession, using the same name, arguments and mode.
    try {
      // lifetime 2: user session
      s_logicalLocking.lock((byte) 2, LOCKING_NAMESPACE + objectTobeLocked, arguments, lockingMode
          .getLockingMode(), timeout);
    } catch (LockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Lock an object in the lock table per user session.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param lockingMode Locking mode.
   * @param timeout Timeout.
   */
  public final static void lockUserSession(String objectTobeLocked, LockingMode lockingMode, int timeout)
      throws LockingException
  {
    LockingManager.lockUserSession(objectTobeLocked, "", lockingMode, timeout);
  }

  /**
   * Lock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void lock(String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws LockingException
  {
    LockingManager.lock(objectTobeLocked, arguments, lockingMode, 0);
  }

  /**
   * Lock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param lockingMode Locking mode.
   */
  public final static void lock(String objectTobeLocked, LockingMode lockingMode) throws LockingException
  {
    LockingManager.lock(objectTobeLocked, "", lockingMode, 0);
  }

  /**
   * Lock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   * @param timeout Timeout.
   */
  public final static void lock(String objectTobeLocked, String arguments, LockingMode lockingMode, int timeout)
      throws LockingException
  {
    try {
      // Administrative lock under the fixed owner and user "SMD". It is released by unlock(String,
      // String, LockingMode) or unlockAll().
      s_administrativeLocking.lock(LOCKING_OWNER, LOCKING_NAMESPACE + objectTobeLocked, arguments, lockingMode
          .getLockingMode(), LOCKING_USER, timeout);
    } catch (LockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Lock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   * @param user User who acquires the lock.
   * @param timeout Timeout.
   */
  public final static void lock(String objectTobeLocked, String arguments, LockingMode lockingMode, String user,
      int timeout) throws LockingException
  {
    try {
      // Each call creates a fresh owner instead of using "SMD", and that owner is not returned to
      // the caller. Releasing the lock through unlock(String, String, String, LockingMode) needs
      // that same owner.
      s_administrativeLocking.lock(s_administrativeLocking.createUniqueOwner(), LOCKING_NAMESPACE + objectTobeLocked,
          arguments, lockingMode.getLockingMode(), user, timeout);
    } catch (LockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Lock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be locked.
   * @param lockingMode Locking mode.
   * @param timeout Timeout.
   */
  public final static void lock(String objectTobeLocked, LockingMode lockingMode, int timeout)
      throws LockingException
  {
    LockingManager.lock(objectTobeLocked, "", lockingMode, timeout);
  }

  /**
   * Unlock an object for user transaction.
   * 
   * @param objectTobeLocked Object name to be unlocked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void unlockUserTransaction(String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws UnlockingException
  {
    try {
      // Name, arguments and mode must match those given to lockUserTransaction; the "SMD" prefix
      // is added here as well.
      s_logicalLocking.unlock((byte) 1, LOCKING_NAMESPACE + objectTobeLocked, arguments,
          lockingMode.getLockingMode(), false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlock an object for user transaction.
   * 
   * @param objectTobeLocked Object name to be unlocked.
   * @param lockingMode Locking mode.
   */
  public final static void unlockUserTransaction(String objectTobeLocked, LockingMode lockingMode)
      throws UnlockingException
  {
    LockingManager.unlockUserTransaction(objectTobeLocked, "", lockingMode);
  }

  /**
   * Unlock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be unlocked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void unlock(String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws UnlockingException
  {
    try {
      // Matches only locks taken under the fixed owner "SMD", i.e. by the lock overloads without a
      // user parameter.
      s_administrativeLocking.unlock(LOCKING_OWNER, LOCKING_NAMESPACE + objectTobeLocked, arguments, lockingMode
          .getLockingMode(), false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlock an object in the lock table.
   * 
   * @param objectTobeLocked Object name to be unlocked.
   * @param lockingMode Locking mode.
   */
  public final static void unlock(String objectTobeLocked, LockingMode lockingMode) throws UnlockingException
  {
    LockingManager.unlock(objectTobeLocked, "", lockingMode);
  }

  /**
   * Unlock an object in the lock table.
   * 
   * @param owner The owner of the locked objects
   * @param objectTobeLocked Object name to be unlocked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void unlock(String owner, String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws UnlockingException
  {
    try {
      // Unlike the other unlock methods, the owner comes from the caller. The object name still
      // gets the "SMD" prefix.
      s_administrativeLocking.unlock(owner, LOCKING_NAMESPACE + objectTobeLocked, arguments, lockingMode
          .getLockingMode(), false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlock an object for user session.
   * 
   * @param objectTobeLocked Object name to be unlocked.
   * @param arguments Argument(s) of the locked object.
   * @param lockingMode Locking mode.
   */
  public final static void unlockUserSession(String objectTobeLocked, String arguments, LockingMode lockingMode)
      throws UnlockingException
  {
    try {
      s_logicalLocking.unlock((byte) 2, LOCKING_NAMESPACE + objectTobeLocked, arguments,
          lockingMode.getLockingMode(), false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlock an object for user session.
   * 
   * @param objectTobeLocked Object name to be unlocked.
   * @param lockingMode Locking mode.
   */
  public final static void unlockUserSession(String objectTobeLocked, LockingMode lockingMode)
      throws UnlockingException
  {
    LockingManager.unlockUserSession(objectTobeLocked, "", lockingMode);
  }

  /**
   * Unlock all objects locked for the user session.
   */
  public static final void unlockAllUserSession() throws UnlockingException
  {
    try {
      // Releases every user-session lock held through the shared logical locking instance, not
      // only those of one object.
      s_logicalLocking.unlockAll((byte) 2, false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlock all objects locked for the user transaction.
   */
  public final static void unlockAllUserTransaction() throws UnlockingException
  {
    try {
      s_logicalLocking.unlockAll((byte) 1, false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlock all objects locked by the locking owner.
   */
  public final static void unlockAll() throws UnlockingException
  {
    try {
      // Covers only the owner "SMD". Locks from lock(String, String, LockingMode, String, int)
      // were taken under a generated owner.
      s_administrativeLocking.unlockAll(LOCKING_OWNER, false);
    } catch (TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Retrieve the locks on a specific object
   * 
   * @param objectName Name of the locked object.
   * @param objectIdentifier Argument(s) of the locked object.
   * @return The lock entries found.
   */
  public final static LockEntry[] getLocks(String objectName, String objectIdentifier) throws LockingException
  {
    try {
      // Read-only query. The "SMD" prefix is added here, so pass the name without it. Errors still
      // surface as LockingException even though nothing is locked.
      return s_administrativeLocking.getLocks(LOCKING_NAMESPACE + objectName, objectIdentifier);
    } catch (TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError that keeps the
   * ClassNotFoundException as its cause. In the static initializer it lands in the Throwable
   * catch.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * These cache fields must keep no initializer. They are declared after the static block, so "=
   * null" here would run after it and clear the Class values it stored.
   */
  static Class lockingRuntimeInterfaceClass;

  static Class appLockingRuntimeInterfaceClass;
}
