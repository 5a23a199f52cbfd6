package com.sap.smd.cluster.locking.type;

import com.sap.smd.log.SMDLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for the locking modes.
 */
public final class LockingMode
  {
  //
  // Constant(s).
  //
  
  
  /** Locking mode code */
  private final char _lockingMode;
  
  /** User-friendly description of the locking mode */
  private final String _lockingDescription;
  
  //
  // Constructor method(s).
  //
  
  
  /**
   * Create a new <code>LockingMode</code> instance.
   *
   * @param lockingMode  the character code of the locking mode.
   * @param lockingDescription    the user-friendly description message.
   */
  private LockingMode(char lockingMode, String lockingDescription)
    {
    // Assign the value.
    _lockingMode = lockingMode;
    _lockingDescription = lockingDescription;
    }
  
  
  /** Exclusive non-cumulative locking mode. */
  public static final LockingMode EXCLUSIVE_NON_CUMULATIVE = new LockingMode('X', "Exclusive non cumulative");
  /** Exclusive cumulative locking mode. */
  public static final LockingMode EXCLUSIVE_CUMULATIVE     = new LockingMode('E', "Exclusive cumulative");
  
  /** Optimistic locking mode. */
  public static final LockingMode OPTIMISTIC  = new LockingMode('O', "Optimistic");
  /** Optimistic to exclusive locking mode. */
  public static final LockingMode OPTIMISTIC_TO_EXCLUSIVE  = new LockingMode('R', "Optimistic to exclusive");
  
  /** Shared locking mode. */
  public static final LockingMode SHARED      = new LockingMode('S', "Shared");
  
  
  
  /**
   * Cached list of all locking modes
   */
  private static LockingMode[] _lockingModeList;
  
  
  
  //
  // Override method(s).
  //
  
  
  /**
   * Object equality method.  This is defined as the reference equality.<br><br>
   *
   * @param obj  the Object instance to test.
   *
   * @return boolean        true if objects are equal, otherwise false.
   */
  public boolean equals(Object obj)
    {
    // Reference equality holds because the constructor is private and only the five public
    // constants exist. Their codes 'X', 'E', 'O', 'R' and 'S' are distinct, so lookup by code is
    // unambiguous.
    return obj == this;
    }
  
  /**
   * Object hash code method.  This is defined as the hash code of the locking mode code.<br><br>
   *
   * @return int  hash code for this instance. 
   */
  public int hashCode()
    {
    // Character.hashCode is the char value itself, so EXCLUSIVE_NON_CUMULATIVE hashes to 88 for
    // 'X'. This stays consistent with reference equality because each code is used once.
    return new Character(_lockingMode).hashCode();
    }
  
  /**
   * String description method.  This is defined as the return of the lock information.<br><br>
   *
   * @return String   the lock description field. 
   */
  public String toString()
    {
    // Returns the description, not the code; the code is read through getLockingMode().
    return _lockingDescription;
    }
  
  //
  // Access method(s).
  //
  
  
  /**
   * Accessor method for the locking mode field.
   *
   * @return char the locking mode field.
   */
  public char getLockingMode()
    {
    return _lockingMode;
    }
  
  /**
   * Accessor method for the locking mode description field.
   *
   * @return String the locking mode description field.
   */
  public String getModeDescription()
    {
    return _lockingDescription;
    }
  
  /**
   * Reverse lookup by exact character, so 'x' or an unknown code returns null. The list is built
   * once by reflection over the public fields and cast into a LockingMode array. Any new public
   * field must therefore be a LockingMode constant, and a new constant needs a code not already
   * used.
   */
  public static LockingMode getLockingMode(char modeCode)
    {
    // Retrieve the list.
    LockingMode[] lockingModes = getLockingModeList();
      
    // Do the lookup.
    for(int i=0; i<lockingModes.length; i++)
      {
      if(lockingModes[i].getLockingMode() == modeCode)
        {
        return lockingModes[i];
        }
      }
    
    // No result found.
    return null;
    }
  
  /** Cached locking mode class */
  static Class cachedLockingModeClass;
    
  /**
   * Accessor method for all different locking modes.
   *
   * @return LockingMode[]  all public fields of this class.
   */
  public static synchronized LockingMode[] getLockingModeList()
    {
    // Check if the mode list has been initialized.
    if(_lockingModeList == null)
      {
      // Create the list.
      List lockingModes = new ArrayList();
      
      // Retrieve the class of this object.
      Class cls = cachedLockingModeClass != null?
                    cachedLockingModeClass:
                    (cachedLockingModeClass = classForName("com.sap.smd.cluster.locking.type.LockingMode"));
      
      // Retrieve all according field objects.
      Field[] fields = cls.getFields();
            
      // Create the list.
      for(int i=0; i<fields.length; i++)
        {
        // Retrieve the field value.
        try
          {
          // Retrieve the value.
            lockingModes.add(fields[i].get(null));
          }
        catch(IllegalArgumentException exception)
          {
          // Log as error.
          SMDLogger.exception("Cannot retrieve the field information!", exception);
          }
        catch(IllegalAccessException exception)
          {
          // Log as error.
          SMDLogger.exception("Cannot retrieve the field information!", exception);
          }
        }
      
      // Set the mode list.
      _lockingModeList = (LockingMode[])lockingModes.toArray(new LockingMode[lockingModes.size()]);
      }
    
    // Return the list.
    return _lockingModeList;
    }
  
  /**
   * Converts a String into a Java class, hiding the associated checked exceptions.
   */
  static Class classForName(String className)
    {
    // Loads this class by its own name. The checked ClassNotFoundException becomes
    // NoClassDefFoundError, so getLockingModeList declares no checked exception.
    try
      {
      return Class.forName(className);
      }
    catch(ClassNotFoundException exception)
      {
      throw new NoClassDefFoundError(exception.getMessage());
      }
    }
  
  }
