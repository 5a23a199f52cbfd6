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
 * Static entry point to the engine's locking services. Administrative locks go through
 * AdministrativeLocking under owner and user "SMD". User transaction locks (scope 1) and user
 * session locks (scope 2) go through one LogicalLocking instance. Every resource name gets the
 * namespace prefix, and service exceptions are rethrown as LockingException or UnlockingException.
 */
public final class LockingManager {

  // Administrative Locking Interface.
  static private AdministrativeLocking s_administrativeLocking;

  // Application Locking Interface.
  static private LogicalLocking s_logicalLocking;

  // SMD specifics of the locking service.
  private static final String LOCKING_OWNER     = "SMD";
  private static final String LOCKING_USER      = "SMD";
  /**
   * The namespace is joined to the resource with no separator, so resource "Jobs" is locked as
   * "SMDJobs". Callers pass the unprefixed name to every method, including getLocks and the unlock
   * methods.
   */
  private static final String LOCKING_NAMESPACE = LOCKING_OWNER;
  private static final String LOCKING_NAMESPACE_DESC = "Solution Manager Diagnostics";

  static {
    // Runs once when the class is loaded. Any failure is logged and rethrown as RuntimeException,
    // so class initialization fails. Every later use of LockingManager in the same class loader
    // then gets NoClassDefFoundError instead of a retry.
    try {
      Context initialContext = new InitialContext();
      Object obj = initialContext.lookup("locking");
      LockingRuntimeInterface locking = (LockingRuntimeInterface)P4ObjectBroker.init().narrow(obj, LockingRuntimeInterface.class);
      s_administrativeLocking = locking.getAdministrativeLocking();

      // Both lookups must succeed. If "locking" resolves but "applocking" does not, the
      // administrative interface is not usable either, because the whole class fails to
      // initialize.
      Object objApp = initialContext.lookup("applocking");
      AppLockingRuntimeInterface appLock = (AppLockingRuntimeInterface)P4ObjectBroker.init().narrow(objApp, AppLockingRuntimeInterface.class);
      LogicalLockingFactory factory = appLock.getLogicalLockingFactory();

      // All logical locks of this class are taken and released through this one instance, created
      // for owner "SMD".
      s_logicalLocking = factory.createLogicalLocking(LOCKING_OWNER, LOCKING_NAMESPACE_DESC);
    }
    catch(NamingException e) {
      SMDLogger.exception("An error occured while trying to look up the Logical Locking Factory!", e);
      throw new RuntimeException("An error occured while trying to look up the Logical Locking Factory!", e);
    }
    catch(TechnicalLockException e) {
      SMDLogger.exception("An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
      throw new RuntimeException("An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
    }
    catch(Throwable e) {
      SMDLogger.exception("An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
      throw new RuntimeException("An error occured while trying to retrieve a Logical Locking instance from its factory!", e);
    }
  }

  /**
   * Locks acquisition on a resource during a UserTransaction. 
   * 
   * @param resource   resource used to acquire the lock.
   * @param argument   argument for the lock acquisition, used to distingush
   *                   lock acquired with the same resource name.
   * @param lockMode   mode for the lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserTransaction(String resource, String argument, LockingMode lockMode) throws LockingException {
    lockUserTransaction(resource, argument, lockMode, 0);
  }
    
  /**
   * Locks acquisition on a resource without argument during a UserTransaction. 
   * 
   * @param resource   resource used to acquire the lock.
   * @param lockMode   mode for the lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserTransaction(String resource, LockingMode lockMode) throws LockingException {
    // Overloads without a timeout pass 0, and overloads without an argument pass "". An unlock
    // without an argument therefore addresses the same lock as one passing "" explicitly.
    lockUserTransaction(resource, "", lockMode, 0);
  }

  /**
   * Locks acquisition on a resource during an administrative Transaction. 
   * 
   * @param resource   resource used to acquire the lock.
   * @param argument    argument for the lock acquisition, used to distingush
   *                   lock acquired with the same resource name.
   * @param lockMode   mode for the lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lock(String resource, String argument, LockingMode lockMode) throws LockingException {
    lock(resource, argument, lockMode, 0);
  }
    
  /**
   * Locks acquisition on a resource without argument during an administrative Transaction. 
   * 
   * @param resource   resource used to acquire the lock.
   * @param lockMode   mode for the lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lock(String resource, LockingMode lockMode) throws LockingException {
    lock(resource, "", lockMode, 0);
  }

  /**
   * Locks acquisition on a resource during an administrative Transaction. 
   * 
   * @param resource   resource used to acquire the lock.
   * @param argument    argument for the lock acquisition, used to distingush
   *                   lock acquired with the same resource name.
   * @param lockMode   mode for the lock acquisition.
   * @param timeout    time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lock(String resource, String argument, LockingMode lockMode, int timeout) throws LockingException {
    try {
      // Uses the fixed owner "SMD", so every lock taken through this overload shares one owner.
      // unlock(resource, argument, mode) or unlockAll() releases it no matter which caller
      // acquired it.
      s_administrativeLocking.lock(LOCKING_OWNER, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), LOCKING_USER, timeout);
    }
    catch(LockException e) {
      // A null lockMode fails with NullPointerException before the service is called, and that
      // exception is not wrapped. IllegalArgumentException from the service, though unchecked, is
      // turned into the checked LockingException.
      throw new LockingException(e.getMessage(), e);
    }
    catch(TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Locks acquisition on a resource with a user with custom timeout during an administrative Transaction. 
   * The lock is acquired for a newly created unique owner.
   * 
   * @param resource   resource used to acquire the lock.
   * @param argument    argument for the lock acquisition, used to distingush
   *                   lock acquired with the same resource name.
   * @param lockMode   mode for the lock acquisition.
   * @param user       Specifies the user that owns the lock.
   * @param timeout    time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lock(String resource, 
                                String argument, 
                                LockingMode lockMode, 
                                String user, 
                                int timeout) throws LockingException {
    try {
      // Each call creates a fresh owner and keeps it nowhere, so this lock is not held by "SMD".
      // unlockAll() and the three-argument unlock do not release it; only unlock(owner, ...) with
      // that same owner does. The caller's user is passed instead of LOCKING_USER.
      String owner = s_administrativeLocking.createUniqueOwner();
      s_administrativeLocking.lock(owner, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), user, timeout);
    }
    catch(LockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Locks acquisition on a resource without argument during an administrative Transaction. 
   * 
   * @param resource   resource used to acquire the lock.
   * @param lockMode   mode for the lock acquisition.
   * @param timeout    time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lock(String resource, LockingMode lockMode, int timeout) throws LockingException {
    lock(resource, "", lockMode, timeout);
  }
    
  /**
   * Locks acquisition on a resource during a UserTransaction. 
   * 
   * @param resource resource used to acquire the lock.
   * @param argument  argument for the lock acquisition, used to distinguish two locks 
   *                  acquired with the same resource name.
   * @param lockMode  mode for the lock acquisition.
   * @param timeout   time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserTransaction(String resource, String argument, LockingMode lockMode, int timeout) throws LockingException {
    // Scope 1 must match on release, and unlockUserTransaction and unlockAllUserTransaction use
    // the same byte. Unlike administrative locks, no owner is passed here, because the owner was
    // fixed when s_logicalLocking was created.
    try {
      // scope 1: user transaction
      s_logicalLocking.lock((byte) 1, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), timeout);
    }
    catch(LockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Locks acquisition on a resource without argument during UserTransaction. 
   * 
   * @param resource  resource used to acquire the lock.
   * @param lockMode  mode for the lock acquisition.
   * @param timeout   time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserTransaction(String resource, LockingMode lockMode, int timeout) throws LockingException {
    lockUserTransaction(resource, "", lockMode, timeout);
  }
    
  /**
   * Locks acquisition on a resource during a UserSession. 
   * 
   * @param resource resource used to acquire the lock.
   * @param argument  argument for the lock acquisition, used to distinguish two locks 
   *                  acquired with the same resource name.
   * @param lockMode  mode for the lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserSession(String resource, String argument, LockingMode lockMode) throws LockingException {
    lockUserSession(resource, argument, lockMode, 0);
  }
    
  /**
   * Locks acquisition on a resource without argument during a UserSession. 
   * 
   * @param resource resource used to acquire the lock.
   * @param lockMode  mode for the lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserSession(String resource, LockingMode lockMode) throws LockingException {
    lockUserSession(resource, "", lockMode, 0);
  }

  /**
   * Locks acquisition on a resource during a UserSession. 
   * 
   * @param resource  resource used to acquire the lock.
   * @param argument  argument for the lock acquisition, used to distinguish two locks 
   *                  acquired with the same resource name.
   * @param lockMode  mode for the lock acquisition.
   * @param timeout   time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserSession(String resource, String argument, LockingMode lockMode, int timeout) throws LockingException {
    // Scope 2 pairs with unlockUserSession and unlockAllUserSession. A lock taken here is not
    // released by the user transaction unlock methods.
    try {
      // scope 2: user session
      s_logicalLocking.lock((byte) 2, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), timeout);
    }
    catch(LockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }

  /**
   * Locks acquisition on a resource without argument during a UserSession. 
   * 
   * @param resource  resource used to acquire the lock.
   * @param lockMode  mode for the lock acquisition.
   * @param timeout   time to wait for lock acquisition.
   * @throws LockingException if an error occurs during lock acquisition
   */
  public static final void lockUserSession(String resource, LockingMode lockMode, int timeout) throws LockingException {
    lockUserSession(resource, "", lockMode, timeout);
  }
    
  /**
   * Unlocks a lock acquired with the same lockMode  
   * during a UserTransaction.
   * 
   * @param resource resource used to retrieve the lock.
   * @param argument  argument for the lock acquisition, used to distingush
   *                   lock acquired with the same resource name.
   * @param lockMode  mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlockUserTransaction(String resource, String argument, LockingMode lockMode) throws UnlockingException {
    try {
      // Scope 1, resource, argument and lockMode must equal those used when locking. The resource
      // is prefixed here just as in lockUserTransaction.
      s_logicalLocking.unlock((byte) 1, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks a lock with no argument acquired with the same lockMode  
   * during a UserTransaction.
   * 
   * @param resource resource used to retrieve the lock.
   * @param lockMode  mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlockUserTransaction(String resource, LockingMode lockMode) throws UnlockingException {
      unlockUserTransaction(resource, "", lockMode);
  }

  /**
   * Unlocks a lock acquired with the same lockMode  
   * during an administrative Transaction.
   * 
   * @param resource resource used to retrieve the lock.
   * @param argument argument for the lock acquisition, used to distingush
   *                 lock acquired with the same resource name.
   * @param lockMode mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlock(String resource, String argument, LockingMode lockMode) throws UnlockingException {
    try {
      // Releases only locks held by the fixed owner "SMD". Locks taken through the overload with a
      // user and a unique owner need unlock(owner, ...).
      s_administrativeLocking.unlock(LOCKING_OWNER, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks a lock with no argument acquired with the same lockMode  
   * during an administrative Transaction.
   * 
   * @param resource resource used to retrieve the lock.
   * @param lockMode mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlock(String resource, LockingMode lockMode) throws UnlockingException {
    unlock(resource, "", lockMode);
  }

  /**
   * Unlocks a lock acquired with the same owner.
   * 
   * @param owner    owner of the lock.
   * @param resource resource used to retrieve the lock.
   * @param argument Argument for the lock acquisition, used to distingush
   *                 lock acquired with the same resource name.
   * @param lockMode mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlock(String owner, String resource, String argument, LockingMode lockMode) throws UnlockingException {
    try {
      // owner must be the exact string used at lock time. resource is still prefixed here, so pass
      // it without the namespace.
      s_administrativeLocking.unlock(owner, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks a lock acquired with the same lockMode
   * during a UserSession.
   * 
   * @param resource resource used to retrieve the lock.
   * @param argument Argument for the lock acquisition, used to distingush
   *                 lock acquired with the same resource name.
   * @param lockMode mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlockUserSession(String resource, String argument, LockingMode lockMode) throws UnlockingException {
    try {
      s_logicalLocking.unlock((byte) 2, LOCKING_NAMESPACE + resource, argument, lockMode.getLockingMode(), false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks a lock with no argument acquired with the same lockMode
   * during a UserSession.
   * 
   * @param resource resource used to retrieve the lock.
   * @param lockMode mode of the lock acquisition.
   * @throws UnlockingException if an error occurs during unlocking
   */
  public static final void unlockUserSession(String resource, LockingMode lockMode) throws UnlockingException {
    unlockUserSession(resource, "", lockMode);
  }

  /**
   * Unlocks all locks acquired during a session.
   * 
   * @throws UnlockingException if an error occurs during lock unlocking
   */
  public static final void unlockAllUserSession() throws UnlockingException {
    try {
      // Scope 2 only; user transaction locks and administrative locks stay held.
      s_logicalLocking.unlockAll((byte) 2, false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks all locks acquired during a UserTransaction.
   * 
   * @throws UnlockingException if an error occurs during lock unlocking.
   */
  public static final void unlockAllUserTransaction() throws UnlockingException {
    try {
      // Scope 1 only; user session locks and administrative locks stay held.
      s_logicalLocking.unlockAll((byte) 1, false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks all locks acquired during an administrative Transaction.
   * 
   * @throws UnlockingException if an error occurs during lock unlocking
   */
  public static final void unlockAll() throws UnlockingException {
    try {
      // Releases every administrative lock under owner "SMD", including ones taken by other
      // callers, but none held by a unique owner.
      s_administrativeLocking.unlockAll(LOCKING_OWNER, false);
    }
    catch(TechnicalLockException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new UnlockingException(e.getMessage(), e);
    }
  }

  /**
   * Retrieves informations concerning acquired locks.
   * 
   * @param resource Resource used to retrieve the lock.
   * @param argument Argument for the lock acquisition, used to distingush 
   *                 two locks acquired with the same resource.
   * @return LockEntry[] containing details about the lock(s).
   * @throws LockingException if an error occurs during locking.
   */
  public static final LockEntry[] getLocks(String resource, String argument) throws LockingException {
    try {
      // The lookup uses only the prefixed resource and the argument, with no owner passed. The
      // entries are returned exactly as the service gives them.
      return s_administrativeLocking.getLocks(LOCKING_NAMESPACE + resource, argument);
    }
    catch(TechnicalLockException e) {
      throw new LockingException(e.getMessage(), e);
    }
    catch(IllegalArgumentException e) {
      throw new LockingException(e.getMessage(), e);
    }
  }
}
