/*
 * Client-side P4 proxy for IAgentConfiguration. When isLocal is set, each method unwraps the
 * target and calls it in-process with the broker's execution context applied. Otherwise it opens a
 * P4 call by operation number, writes the arguments, invokes it and reads the result. The number
 * passed to p4_newCall is the position of the method's signature in operations, so that order must
 * stay 0 getProperty, 1 getPropertyNames, 2 getPropertyValues. Class objects needed for narrowing
 * and exception checks are looked up on first use and cached in static fields.
 */
package com.sap.smd.api;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.rmi.Remote;

public class IAgentConfiguration_Stub extends StubImpl implements IAgentConfiguration {
  /**
   * Positions in this array match the numbers passed to p4_newCall below.
   */
  private static final String[] operations = {
    "getProperty(java.lang.String)",
    "getPropertyNames()",
    "getPropertyValues()",
  };
  /**
   * Filled on first need by the ternaries below; concurrent first calls may each look the class up
   * and assign it.
   */
  static java.lang.Class stringClass;
  static java.lang.Class runtimeExceptionClass;
  static java.lang.Class stringArrayClass;

  public IAgentConfiguration_Stub() {
  }
  public java.lang.String[] p4_getOperations() {
    return operations;
  }
  public java.lang.String getProperty(java.lang.String p0) {
    java.lang.String _result = null;
    java.lang.Object prev = null;
    Remote obj = null;
    if (isLocal) {
      // The in-process path needs a remote reference to unwrap; without one, or if delegate
      // reports the object gone, p4_0020 is thrown.
      if (p4remote == null) {
        throw (P4RuntimeException) broker.getException(1, "p4_0020", null);
      }
      try {
        obj = p4remote.delegate();
      }
      catch (java.rmi.NoSuchObjectException _x) {
        throw (P4RuntimeException) broker.getException(1, "p4_0020", _x);
      }
      try {
        // The context state is applied before the call, and the saved value is restored in finally
        // on success or failure.
        prev = broker.applyExecContextState(obj);
        return (java.lang.String) ((com.sap.smd.api.IAgentConfiguration)obj).getProperty(p0);
      }
      catch (java.lang.ClassCastException _e) {
        Object[] pn = {p0};
        Class[] _p = { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) };
        try {
          // Unlike the array methods below, this String result is cast directly, with no
          // p4_replicate or narrow.
          _result = (java.lang.String) p4_invokeReflect(obj, "getProperty", pn, _p);
          return _result;
        }
        catch (java.lang.NoSuchMethodException _ee) {
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", _ee);
        }
        catch (java.lang.IllegalAccessException _ee) {
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", _ee);
        }
        catch (java.lang.reflect.InvocationTargetException _ee) {
          // An exception thrown by the target is replicated before being wrapped as p4_0026.
          Throwable _app = (Throwable) p4_replicate(_ee.getTargetException());
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", _app);
        }
      }
      catch (java.lang.RuntimeException _rex) {
        broker.log("P4 Call exception: Exception in execute <getProperty>", broker.debug);
        broker.log(_rex, broker.debug);
        throw _rex;
      }
      finally {
        broker.setExecContextState(prev);
      }
    } else {
      Call _call = null;
      try {
        try {
          // Remote path: call number 0 selects "getProperty(java.lang.String)" in operations, and
          // the single argument is written as an object.
          _call = p4_newCall(0);
          _call.getOutputStream().writeObject(p0);
          p4_invoke(_call);
          java.lang.Object _respc = _call.getResultStream().readObject();
          try {
            _result = (java.lang.String) _respc;
          }
          catch (java.lang.ClassCastException _e) {
            // If the returned object is not directly a String, the broker narrows it to the String
            // class.
            _result = (java.lang.String) broker.narrow(_respc, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
          }
          return _result;
        }
        catch (java.lang.Exception _ex) {
          // Equivalent to instanceof RuntimeException: unchecked exceptions pass through
          // unchanged, and checked ones are wrapped as p4_0011.
          if ((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))).isAssignableFrom(_ex.getClass())){
            throw ((java.lang.RuntimeException) _ex);
          }
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", _ex);
        }
      }
      finally {
        // The call is released only if p4_newCall succeeded; both p4_done and releaseInputStream
        // then run, even after a failure.
        if (_call != null) {
          p4_done(_call);
          _call.releaseInputStream();
        }
      }
    }
  }
  /**
   * Same two paths as getProperty, with call number 1 and no arguments.
   */
  public java.lang.String[] getPropertyNames() {
    java.lang.String[] _result = null;
    java.lang.Object prev = null;
    Remote obj = null;
    if (isLocal) {
      if (p4remote == null) {
        throw (P4RuntimeException) broker.getException(1, "p4_0020", null);
      }
      try {
        obj = p4remote.delegate();
      }
      catch (java.rmi.NoSuchObjectException _x) {
        throw (P4RuntimeException) broker.getException(1, "p4_0020", _x);
      }
      try {
        prev = broker.applyExecContextState(obj);
        return (java.lang.String[]) ((com.sap.smd.api.IAgentConfiguration)obj).getPropertyNames();
      }
      catch (java.lang.ClassCastException _e) {
        Object[] pn = {};
        Class[] _p = {};
        try {
          // The reflective result is replicated and then narrowed to String[] before returning.
          java.lang.Object _respl = p4_replicate(p4_invokeReflect(obj, "getPropertyNames", pn, _p));
          _result = (java.lang.String[]) broker.narrow(_respl, stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
          return _result;
        }
        catch (java.lang.NoSuchMethodException _ee) {
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", _ee);
        }
        catch (java.lang.IllegalAccessException _ee) {
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", _ee);
        }
        catch (java.lang.reflect.InvocationTargetException _ee) {
          Throwable _app = (Throwable) p4_replicate(_ee.getTargetException());
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", _app);
        }
      }
      catch (java.lang.RuntimeException _rex) {
        broker.log("P4 Call exception: Exception in execute <getPropertyNames>", broker.debug);
        broker.log(_rex, broker.debug);
        throw _rex;
      }
      finally {
        broker.setExecContextState(prev);
      }
    } else {
      Call _call = null;
      try {
        try {
          _call = p4_newCall(1);
          // The output stream is obtained even though there is nothing to write.
          _call.getOutputStream();
          p4_invoke(_call);
          java.lang.Object _respc = _call.getResultStream().readObject();
          try {
            _result = (java.lang.String[]) _respc;
          }
          catch (java.lang.ClassCastException _e) {
            _result = (java.lang.String[]) broker.narrow(_respc, stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
          }
          return _result;
        }
        catch (java.lang.Exception _ex) {
          if ((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))).isAssignableFrom(_ex.getClass())){
            throw ((java.lang.RuntimeException) _ex);
          }
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", _ex);
        }
      }
      finally {
        if (_call != null) {
          p4_done(_call);
          _call.releaseInputStream();
        }
      }
    }
  }
  /**
   * Mirrors getPropertyNames, with call number 2.
   */
  public java.lang.String[] getPropertyValues() {
    java.lang.String[] _result = null;
    java.lang.Object prev = null;
    Remote obj = null;
    if (isLocal) {
      if (p4remote == null) {
        throw (P4RuntimeException) broker.getException(1, "p4_0020", null);
      }
      try {
        obj = p4remote.delegate();
      }
      catch (java.rmi.NoSuchObjectException _x) {
        throw (P4RuntimeException) broker.getException(1, "p4_0020", _x);
      }
      try {
        prev = broker.applyExecContextState(obj);
        return (java.lang.String[]) ((com.sap.smd.api.IAgentConfiguration)obj).getPropertyValues();
      }
      catch (java.lang.ClassCastException _e) {
        Object[] pn = {};
        Class[] _p = {};
        try {
          java.lang.Object _respl = p4_replicate(p4_invokeReflect(obj, "getPropertyValues", pn, _p));
          _result = (java.lang.String[]) broker.narrow(_respl, stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
          return _result;
        }
        catch (java.lang.NoSuchMethodException _ee) {
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0022", _ee);
        }
        catch (java.lang.IllegalAccessException _ee) {
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0024", _ee);
        }
        catch (java.lang.reflect.InvocationTargetException _ee) {
          Throwable _app = (Throwable) p4_replicate(_ee.getTargetException());
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", _app);
        }
      }
      catch (java.lang.RuntimeException _rex) {
        broker.log("P4 Call exception: Exception in execute <getPropertyValues>", broker.debug);
        broker.log(_rex, broker.debug);
        throw _rex;
      }
      finally {
        broker.setExecContextState(prev);
      }
    } else {
      Call _call = null;
      try {
        try {
          _call = p4_newCall(2);
          _call.getOutputStream();
          p4_invoke(_call);
          java.lang.Object _respc = _call.getResultStream().readObject();
          try {
            _result = (java.lang.String[]) _respc;
          }
          catch (java.lang.ClassCastException _e) {
            _result = (java.lang.String[]) broker.narrow(_respc, stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
          }
          return _result;
        }
        catch (java.lang.Exception _ex) {
          if ((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))).isAssignableFrom(_ex.getClass())){
            throw ((java.lang.RuntimeException) _ex);
          }
          throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", _ex);
        }
      }
      finally {
        if (_call != null) {
          p4_done(_call);
          _call.releaseInputStream();
        }
      }
    }
  }
  /**
   * A missing class becomes NoClassDefFoundError, an Error, so it escapes the Exception catch
   * blocks above.
   */
  static java.lang.Class classForName(java.lang.String p0) {
    try {
      return java.lang.Class.forName(p0);
    }
    catch (java.lang.ClassNotFoundException _ex) {
      throw new java.lang.NoClassDefFoundError(_ex.getMessage());
    }
  }
}
