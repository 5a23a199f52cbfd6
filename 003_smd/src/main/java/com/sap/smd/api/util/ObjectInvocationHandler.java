package com.sap.smd.api.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Base class for object invocation handlers.
 */
public abstract class ObjectInvocationHandler implements InvocationHandler 
{
  // fields:
  
  private final Object mm_object;

  /**
   * Constructor.
   * 
   * @param realObject the object for time-invocation
   */
  protected ObjectInvocationHandler(Object realObject) 
  {
    mm_object = realObject;
  }

  /**
   * Gets the object provided for time-invocation.
   * 
   * @return the real object
   */
  public Object getObject() 
  {
    return mm_object;
  }
  
  /**
   * Gets the base object from a (recursive) proxy.
   * 
   * @param obj the object to unwrap
   */
  public static Object unwrapProxy(Object obj) {
    // obj must not be null. Unwrapping recurses only through handlers of this type, and any other
    // proxy or plain object is returned unchanged.
    Object result = obj;
    
    if (Proxy.isProxyClass(obj.getClass())) {
      InvocationHandler h = Proxy.getInvocationHandler(obj);
      if (h instanceof ObjectInvocationHandler) {
        result = unwrapProxy(((ObjectInvocationHandler) h).getObject());
      }
    }
    
    return result;
  }
  
}
