package com.sap.smd.cluster.locking.type;

import com.sap.smd.log.SMDLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder for the locking lifetime types.
 */
public final class LockingLifetime
  {
  //
  // Constant(s).
  //
  
  
  /** Lifetime description */
  private final String _lockingLifetime;
  
  //
  // Constructor method(s).
  //
  
  
  /**
   * Create a new <code>LockingLifetime</code> instance.
   *
   * @param lockingLifetime  the user-friendly description message.
   */
  private LockingLifetime(String lockingLifetime)
    {
    // Assign the value.
    _lockingLifetime = lockingLifetime;
    }
  
  /** Locking lifetime for user sessions */
  public static final LockingLifetime USER_SESSION = new LockingLifetime("User Session");
  /** Locking lifetime for user transactions */
  public static final LockingLifetime USER_TRANSACTION = new LockingLifetime("User Transaction");
  /** Locking lifetime for forever */
  public static final LockingLifetime FOREVER = new LockingLifetime("Forever");
  
  /**
   * Cached list of all locking lifetimes
   */
  private static LockingLifetime[] _lockingLifetimeList;
  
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
    // Reference equality holds because the constructor is private and only the public constants
    // exist. hashCode uses the description, which is consistent with this.
    return obj == this;
    }
  
  /**
   * Object hash code method.  This is defined as the hash code of the locking lifetime field.<br><br>
   *
   * @return int  hash code for this instance. 
   */
  public int hashCode()
    {
    // Equal to the hash of the description string, so each constant always hashes the same.
    // AbstractLock.hashCode XORs this value with the other parts.
    return _lockingLifetime.hashCode();
    }
  
  /**
   * String description method.  This is defined as the locking lifetime field.<br><br>
   *
   * @return String   the locking lifetime field. 
   */
  public String toString()
    {
    return _lockingLifetime;
    }
  
  //
  // Access method(s).
  //
  
  
  /**
   * Accessor method for the locking lifetime field.
   *
   * @return String  the locking lifetime field.
   */
  public String getLifetime()
    {
    return _lockingLifetime;
    }
  
  
  
  /**
   * Accessor method for a locking lifetime given the field.
   *
   * @param lockingLifetimeValue  the locking lifetime field to lookup for.
   *
   * @return LockingLifetime  the according LockingLifetime instance.
   */
  public static LockingLifetime getLockingMode(String lockingLifetimeValue)
    {
    // Retrieve the list.
    LockingLifetime[] lockingLifetimes = getLockingLifetimeList();
      
    // Do the lookup.
    for(int i=0; i<lockingLifetimes.length; i++)
      {
      // Exact, case-sensitive match on the description: "Forever" yields FOREVER, while "forever",
      // an unknown text or null yields null. The list comes from the public fields of this class
      // and is cast into a LockingLifetime array. Every public field must therefore stay a
      // LockingLifetime constant.
      if(lockingLifetimes[i].getLifetime().equals(lockingLifetimeValue))
        {
        return lockingLifetimes[i];
        }
      }
    
    // No result found.
    return null;
    }
  
  /** Cached locking lifetime class */
  static Class cachedLockingLifetimeClass;
  
  /**
   * Accessor method for all different locking lifetime fields.
   *
   * @return LockingLifetime[]  all public fields of this class.
   */
  public static synchronized LockingLifetime[] getLockingLifetimeList()
    {
    // Check if the lifetime list has been initialized.
    if(_lockingLifetimeList == null)
      {
      // Create the list.
      List lockingLifetimes = new ArrayList();
      
      // Retrieve the class of this object.
      Class cls = cachedLockingLifetimeClass != null?
                    cachedLockingLifetimeClass:
                    (cachedLockingLifetimeClass = classForName("com.sap.smd.cluster.locking.type.LockingLifetime"));
      
      // Retrieve all according field objects.
      Field[] fields = cls.getFields();
            
      // Create the list.
      for(int i=0; i<fields.length; i++)
        {
        // Retrieve the field value.
        try
          {
          // Retrieve the value.
          lockingLifetimes.add(fields[i].get(null));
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
      
      // Set the lifetime list.
      _lockingLifetimeList = (LockingLifetime[])lockingLifetimes.toArray(new LockingLifetime[lockingLifetimes.size()]);
      }
    
    // Return the list.
    return _lockingLifetimeList;
    }
  
  /**
   * Converts a String into a Java class, hiding the associated checked exceptions.
   */
  static Class classForName(String className)
    {
    // Loads this class by its own name. The checked ClassNotFoundException becomes
    // NoClassDefFoundError, an Error, so callers need no exception handling.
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
