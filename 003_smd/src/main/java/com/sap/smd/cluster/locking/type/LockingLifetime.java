/*
 * Defines a fixed set of lock lifetimes as public constant instances, each carrying a readable
 * label. A lookup by label scans a lazily built array of those constants, which is gathered by
 * reflection over the class's public fields and cached for later calls.
 */
package com.sap.smd.cluster.locking.type;

import com.sap.smd.log.SMDLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class LockingLifetime
{

  /**
   *
   * Private constructor
   */
  private LockingLifetime(String lockingLifetime)
  {
    _lockingLifetime = lockingLifetime;
  }

  /**
   *
   * User session lifetime
   */
  public final static LockingLifetime USER_SESSION     = new LockingLifetime("User Session");

  /**
   *
   * User transaction lifetime
   */
  public final static LockingLifetime USER_TRANSACTION = new LockingLifetime("User Transaction");

  /**
   *
   * Forever lifetime
   */
  public final static LockingLifetime FOREVER          = new LockingLifetime("Forever");

  /**
   * 
   * Hold an instance of the different locking lifetime list
   */
  private static LockingLifetime[]    _lockingLifetimeList;

  @Override
  public boolean equals(Object obj)
  {
    // Identity comparison is enough because the constructor is private, so the public constants
    // are the only instances.
    return (obj == this);
  }

  @Override
  public int hashCode()
  {
    // Derived from the label, so two identical references always produce the same hash.
    return _lockingLifetime.hashCode();
  }

  @Override
  public String toString()
  {
    return _lockingLifetime;
  }

  public String getLifetime()
  {
    return _lockingLifetime;
  }

  public static LockingLifetime getLockingMode(String lockingLifetimeDescription)
  {
    // Linear scan of the cached list that returns null when no label matches, and also when the
    // argument is null.
    LockingLifetime[] lockingLifetimes = LockingLifetime.getLockingLifetimeList();
    for (int i = 0; i < lockingLifetimes.length; i++) {
      if (lockingLifetimes[i].getLifetime().equals(lockingLifetimeDescription)) {
        return lockingLifetimes[i];
      }
    }
    return null;
  }

  public static synchronized LockingLifetime[] getLockingLifetimeList()
  {
    // The list is built only on the first call. The method is synchronized, so concurrent first
    // callers cannot build it twice.
    if (_lockingLifetimeList == null) {
      List lockingLifetimes = new ArrayList();
      // Field retrieval
      Field[] fieldsList = ((lockingLifetimeClass == null)
          ? (lockingLifetimeClass = classForName("com.sap.smd.cluster.locking.type.LockingLifetime"))
          : lockingLifetimeClass).getFields();
      // getFields returns only public fields, which here are the three constants, so the private
      // cached array and the package-private class field are left out. get(null) then reads each
      // static value.
      for (int i = 0; i < fieldsList.length; i++) {
        try {
          lockingLifetimes.add(fieldsList[i].get(null));
        } catch (IllegalArgumentException e) {
          SMDLogger.exception("Cannot retrieve the field information!", e);
        } catch (IllegalAccessException e) {
          SMDLogger.exception("Cannot retrieve the field information!", e);
        }
      }
      _lockingLifetimeList = (LockingLifetime[]) lockingLifetimes
          .toArray(new LockingLifetime[lockingLifetimes.size()]);
    }
    return _lockingLifetimeList;
  }

  /**
   *
   * The locking lifetime
   */
  private final String _lockingLifetime;

  /**
   * Turns a missing class into a NoClassDefFoundError that keeps the original exception as its
   * cause.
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
   * Holds the Class object for this type after getLockingLifetimeList first resolves it by name.
   */
  static Class lockingLifetimeClass;
}
