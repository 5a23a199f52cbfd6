package com.sap.smd.api.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates synchronized proxies for given objects.
 * 
 * Each method of the interface which shall be called in synchronized mode on the extended 
 * proxy just have to be declared in the given interface class. Such a new interface class 
 * can be build for the method with:
 * <code>
 * public interface IA_Synch extends IA {
 *   public void echo(String message);
 * }
 * </code>
 * Attention: A normal cast of the object is not supported, only a maybe incomplete cast for 
 * the methods declared in this new interface is possible.
 */
public class SynchronizedProxy
{
  
  // ******* prevent instantiation: *******
  /** Constructor: */
  protected SynchronizedProxy() 
  {
  }
  
  // ********* static methods: *******

  /**
   * Creates a synchronized proxy for given object.
   * 
   * NOTE: The object is only synchronized during the method invocation itself, 
   * not during returning the result.
   * 
   * @param cls the given interface class for synchronization
   * @param obj the object to synchronize (has to implement given class)
   * 
   * @return the new proxy
   */
  public static Object makeSynchronized(Class cls, Object obj) 
  {
    // The proxy implements only cls, so it can be cast to cls but not to the target's class. obj
    // must not be null, since its class loader is used.
    return Proxy.newProxyInstance(
      obj.getClass().getClassLoader(),
      new Class [] { cls },
      new SyncHandler(obj));
  }

  
  // ********** invocation handler: *******
  
  /**
   * (Internal) class implementing synchronized proxy handling. 
   */
  protected static class SyncHandler extends ObjectInvocationHandler 
  {
    /**
     * Constructor without any initialization:
     * 
     * @param obj the object to synchronize
     */
    protected SyncHandler(Object obj) 
    {
      super(obj);
    }
    
    /**
     * @see java.lang.reflect.InvocationHandler#invoke(Object, Method, Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      // Locks the target object itself, so these calls also exclude other code synchronized on it.
      // The lock is released as soon as the call returns.
      synchronized(getObject()) {
        try {
          return method.invoke(getObject(), args);
        } catch(InvocationTargetException ite) {
          //$JL-EXC$
          if(ite.getTargetException() instanceof Exception) {
            throw (Exception) ite.getTargetException();
          } else {
            throw ite.getTargetException();
          }
        }
      }
    }
    
  }
  
}
