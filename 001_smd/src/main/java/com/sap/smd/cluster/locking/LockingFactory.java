package com.sap.smd.cluster.locking;

import com.sap.smd.cluster.locking.exception.LockingInitializationException;
import com.sap.smd.cluster.locking.lock.Lock;

/**
 * Abstract factory for Lock objects of three kinds: user session, user transaction and
 * administrative. newInstance() picks the concrete subclass at runtime, and every caller shares
 * that one instance.
 */
public abstract class LockingFactory {

  /**
   * The singleton instance of the locking factory.
   */
  private static LockingFactory _lockingFactory = null;

  /**
   * System property holding the fully qualified name of the concrete subclass. The class needs an
   * accessible no-argument constructor because it is created through Class.newInstance().
   */
  private final static String LOCKING_FACTORY_PROP_NAME = "com.sap.smd.cluster.locking.factory";

  private static String DEFAULT_LOCKING_FACTORY =
          "com.sap.smd.cluster.locking.lock.impl.LockingFactoryImpl";

  /**
   * Returns the default locking factory
   * @return the default locking factory
   * @throws LockingInitializationException if the locking factory cannot be instanciated
   */
  public static synchronized LockingFactory newInstance() throws LockingInitializationException {

    // Only the first successful call reads the property, so later changes to it have no effect.
    // The method is synchronized so that concurrent first calls create a single instance.
    if(_lockingFactory == null) {
      String lockingFactoryString = System.getProperty(LOCKING_FACTORY_PROP_NAME);
      if(lockingFactoryString == null) {
        // Used only when the property is unset. An empty value is not treated as unset and goes to
        // Class.forName as it is.
        lockingFactoryString = DEFAULT_LOCKING_FACTORY;
      }

      try {
        // A class that is not a LockingFactory fails the cast with an unwrapped
        // ClassCastException. An exception thrown by its constructor also passes through
        // unwrapped. After any failure the field stays null, so the next call tries again.
        _lockingFactory = (LockingFactory) Class.forName(lockingFactoryString).newInstance();
      } catch(InstantiationException e) {
        throw new LockingInitializationException("Can't instanciate the locking factory!", e);
      } catch(IllegalAccessException e) {
        throw new LockingInitializationException("Can't instanciate the locking factory!", e);
      } catch(ClassNotFoundException e) {
        throw new LockingInitializationException("Can't instanciate the locking factory!", e);
      }

    }

    return _lockingFactory;
  }

  /**
   * Factory method to create a Lock for a User Session.
   * @param name the name of the lock
   * @return the instance of the Lock
   */
  public abstract Lock createUserSessionLock(String name);

  /**
   * Factory method to create a Lock for a User Session.
   * @param name the name of the lock
   * @param timeout the maximum time to wait for the Lock
   * @return the instance of the Lock
   */
  public abstract Lock createUserSessionLock(String name, int timeout);

  /**
   * Factory method to create a Lock for a User Session.
   * @param name the name of the lock
   * @param argument an argument that is used to differentiate the locks (optional)
   * @return the instance of the Lock
   */
  public abstract Lock createUserSessionLock(String name, String argument);

  /**
   * Factory method to create a Lock for a User Session.
   * @param name the name of the lock
   * @param argument an argument that is used to differentiate the locks (optional)
   * @param timeout the maximum time to wait for the Lock
   * @return the instance of the Lock
   */
  public abstract Lock createUserSessionLock(String name, String argument, int timeout);

  /**
   * Factory method to create a Lock for a User Transaction.
   * @param name the name of the lock
   * @return the instance of the Lock
   */
  public abstract Lock createUserTransactionLock(String name);

  /**
   * Factory method to create a Lock for a User Transaction.
   * @param name the name of the lock
   * @param timeout the maximum time to wait for the Lock
   * @return the instance of the Lock
   */
  public abstract Lock createUserTransactionLock(String name, int timeout);

  /**
   * Factory method to create a Lock for a User Transaction.
   * @param name the name of the lock
   * @param argument an argument that is used to differentiate the locks (optional)
   * @return the instance of the Lock
   */
  public abstract Lock createUserTransactionLock(String name, String argument);

  /**
   * Factory method to create a Lock for a User Transaction.
   * @param name the name of the lock
   * @param argument an argument that is used to differentiate the locks (optional)
   * @param timeout the maximum time to wait for the Lock
   * @return the instance of the Lock
   */
  public abstract Lock createUserTransactionLock(String name, String argument, int timeout);

  /**
   * Factory method to create a Lock for an Administrative Transaction.
   * @param name the name of the lock
   * @return the instance of the Lock
   */
  public abstract Lock createLock(String name);

  /**
   * Factory method to create a Lock for an Administrative Transaction.
   * @param name the name of the lock
   * @param timeout the maximum time to wait for the Lock
   * @return the instance of the Lock
   */
  public abstract Lock createLock(String name, int timeout);

  /**
   * Factory method to create a Lock for an Administrative Transaction.
   * @param name the name of the lock
   * @param argument an argument that is used to differentiate the locks (optional)
   * @return the instance of the Lock
   */
  public abstract Lock createLock(String name, String argument);

  /**
   * Factory method to create a Lock for an Administrative Transaction.
   * @param name the name of the lock
   * @param argument an argument that is used to differentiate the locks (optional)
   * @param timeout the maximum time to wait for the Lock
   * @return the instance of the Lock
   */
  public abstract Lock createLock(String name, String argument, int timeout);

}
