/*
 * Defines five lock modes as public constant instances. Each pairs the single character code that
 * LockingManager passes to the lock services with a readable description. A lookup by code scans a
 * lazily built array of the constants, which is gathered by reflection over the class's public
 * fields and cached for later calls.
 */
package com.sap.smd.cluster.locking.type;

import com.sap.smd.log.SMDLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class LockingMode
{

  /**
   *
   * Private constructor
   */
  private LockingMode(char lockingMode, String lockingDescription)
  {
    _lockingMode = lockingMode;
    _lockingDescription = lockingDescription;
  }

  /**
   *
   * Exclusive Non-Cumulative, 'X'
   */
  public final static LockingMode EXCLUSIVE_NON_CUMULATIVE = new LockingMode('X',
                                                               "Exclusive non cumulative");

  /**
   *
   * Exclusive Cumulative, 'E'
   */
  public final static LockingMode EXCLUSIVE_CUMULATIVE     = new LockingMode('E',
                                                               "Exclusive cumulative");

  /**
   *
   * Optimistic, 'O'
   */
  public final static LockingMode OPTIMISTIC               = new LockingMode('O',
                                                               "Optimistic");

  /**
   *
   * Optimistic to exclusive, 'R'
   */
  public final static LockingMode OPTIMISTIC_TO_EXCLUSIVE  = new LockingMode('R',
                                                               "Optimistic to exclusive");

  /**
   *
   * Shared, 'S'
   */
  public final static LockingMode SHARED                   = new LockingMode('S', "Shared");

  /**
   * 
   * Hold an instance of the different locking mode list
   */
  private static LockingMode[]    _lockingModeList;

  @Override
  public boolean equals(Object obj)
  {
    // Identity comparison is enough because the constructor is private, so the five constants are
    // the only instances.
    return (obj == this);
  }

  @Override
  public int hashCode()
  {
    // Character.hashCode returns the char value itself, so equal instances, which share a code,
    // always hash alike.
    return (new Character(_lockingMode).hashCode());
  }

  @Override
  public String toString()
  {
    return _lockingDescription;
  }

  public char getLockingMode()
  {
    return _lockingMode;
  }

  public String getModeDescription()
  {
    return _lockingDescription;
  }

  public static LockingMode getLockingMode(char lockingMode)
  {
    // Returns the mode whose code matches exactly, so a lowercase 'x' finds nothing and the method
    // returns null rather than EXCLUSIVE_NON_CUMULATIVE.
    LockingMode[] lockingModeList = LockingMode.getLockingModeList();
    for (int i = 0; i < lockingModeList.length; i++) {
      if (lockingModeList[i].getLockingMode() == lockingMode) {
        return lockingModeList[i];
      }
    }
    return null;
  }

  public static synchronized LockingMode[] getLockingModeList()
  {
    // The list is built only on the first call. The method is synchronized, so concurrent first
    // callers cannot build it twice.
    if (_lockingModeList == null) {
      List lockingModeList = new ArrayList();
      // Field retrieval
      Field[] fieldsList = ((lockingModeClass == null) ? (lockingModeClass = classForName(
          "com.sap.smd.cluster.locking.type.LockingMode")) : lockingModeClass).getFields();
      // getFields returns only public fields, here the five constants. The private cached array
      // and the package-private class field are excluded, and get(null) reads each static value.
      // The reflection API does not fix the order of the returned fields.
      for (int i = 0; i < fieldsList.length; i++) {
        try {
          lockingModeList.add(fieldsList[i].get(null));
        } catch (IllegalArgumentException e) {
          SMDLogger.exception("Cannot retrieve the field information!", e);
        } catch (IllegalAccessException e) {
          SMDLogger.exception("Cannot retrieve the field information!", e);
        }
      }
      _lockingModeList = (LockingMode[]) lockingModeList
          .toArray(new LockingMode[lockingModeList.size()]);
    }
    return _lockingModeList;
  }

  /**
   *
   * Locking mode code
   */
  private final char   _lockingMode;

  /**
   *
   * Locking mode description
   */
  private final String _lockingDescription;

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
   * Holds the Class object for this type after getLockingModeList first resolves it by name, so
   * later builds skip the lookup.
   */
  static Class lockingModeClass;
}
