/*
 * Client-side proxy for IApplicationInfo that answers three no-argument queries (name, running
 * version, list of versions) over the P4 transport. Each method picks one of two paths from the
 * inherited isLocal flag. The local path takes the delegate from p4remote, applies the broker's
 * execution context state, calls the method directly or by reflection, and restores that state
 * afterwards. The remote path opens a call by operation number, invokes it and reads one result
 * object from the result stream. The static Class fields are shared by all methods and filled
 * lazily through classForName.
 */
package com.sap.smd.api.deploy;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;

public class IApplicationInfo_Stub extends StubImpl implements IApplicationInfo {

/**
 * Reports the operations this proxy supports, from the shared signature list.
 */
public String[] p4_getOperations() {
    return _rmic_null_ops;
  }

  public String getName() throws java.rmi.RemoteException {
    String _rmic_res;
    // Starts as null so the finally block can still run when applyExecContextState throws; in that
    // case setExecContextState receives null.
    Object _rmic_ctx = null;
    if (isLocal) {
      Remote _rmic_tgt;
      // With no p4remote there is no delegate to call, so the local path fails at once with an
      // empty-message NoSuchObjectException, before any context state is applied.
      if (p4remote != null)
        {
        _rmic_tgt = p4remote.delegate();
        }
      else
        {
        throw new java.rmi.NoSuchObjectException("");
        }
      try {
        // The returned state is what the finally block hands back to setExecContextState, so the
        // context is reset on success and on every exception.
        _rmic_ctx = broker.applyExecContextState(_rmic_tgt);
        _rmic_res = ((IApplicationInfo) _rmic_tgt).getName();
        return _rmic_res;
      } catch (ClassCastException _rmic_e) {
        // the delegate is not of the stub's interface type, so call it reflectively
        final Object[] _rmic_null_args = new Object[0];
        // Both arrays are empty because getName takes no parameters; p4_invokeReflect gets the
        // method name as a string, so it must match the interface method exactly.
        final Class[] _rmic_null_types = new Class[0];
        try {
          _rmic_res = (String) p4_invokeReflect(_rmic_tgt, "getName", _rmic_null_args, _rmic_null_types);
        } catch (NoSuchMethodException _rmic_e2) {
          // Exceptions thrown from this catch block skip the sibling RuntimeException and
          // RemoteException handlers below, so failures of the reflective fallback are not logged;
          // the finally block still restores the context.
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0022", _rmic_e2));
        } catch (IllegalAccessException _rmic_e2) {
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0024", _rmic_e2));
        } catch (InvocationTargetException _rmic_e2) {
          // The delegate's own exception is passed through p4_replicate; a RemoteException result
          // is rethrown as is, and anything else is wrapped in a P4RuntimeException from the
          // broker.
          final Throwable _rmic_e3 = (Throwable) p4_replicate(_rmic_e2.getTargetException());
          if (_rmic_e3 instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException) _rmic_e3;
          else
            throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0026", _rmic_e3));
        }

        return _rmic_res;
      } catch (RuntimeException _rmic_e) {
        // Runtime exceptions from the direct call are logged at the broker's debug level and
        // rethrown unchanged.
        broker.log("P4 Call exception: Exception in execute <getName>", broker.debug);
        broker.log(_rmic_e, broker.debug);
        throw _rmic_e;
      } catch (java.rmi.RemoteException _rmic_e) {
        broker.log("P4 Call exception: Exception in execute <getName>", broker.debug);
        broker.log(_rmic_e, broker.debug);
        // A RemoteException is logged, and the object p4_replicate returns for it is thrown
        // instead of the caught one.
        throw ((java.rmi.RemoteException) p4_replicate(_rmic_e));
      } finally {
        broker.setExecContextState(_rmic_ctx);
      }
    } else {
      Call _rmic_call = null;
      try {
        // Operation number 0 is getName's position in the operations list.
        _rmic_call = p4_newCall(0);
        // getName takes no arguments, so nothing is written to the output stream before invoking.
        _rmic_call.getOutputStream();
        p4_invoke(_rmic_call);
        Object _rmic_res_in = _rmic_call.getResultStream().readObject();
        try {
          // A plain cast is tried first; only if the object is not a String is broker.narrow asked
          // to convert it, with the String class cached in stringClass after the first lookup.
          _rmic_res = (String) _rmic_res_in;
        } catch (ClassCastException _rmic_e2) {
          _rmic_res = (String) broker.narrow(_rmic_res_in, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
        }
        return _rmic_res;
      } catch (java.rmi.RemoteException _rmic_e) {
        // Remote exceptions from the call are passed on without logging, unlike on the local path.
        throw _rmic_e;
      } catch (Exception _rmic_e) {
        // Unchecked exceptions are rethrown unchanged; any checked exception other than
        // RemoteException is wrapped in a P4RuntimeException, so callers see only RemoteException
        // or unchecked ones.
        if ((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))).isAssignableFrom(_rmic_e.getClass()))
          throw (RuntimeException) _rmic_e;
        else
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0011", _rmic_e));
      } finally {
        // The null check skips cleanup when p4_newCall itself failed; otherwise the call is
        // finished and its input stream released on every exit.
        if (_rmic_call != null) {
          p4_done(_rmic_call);
          _rmic_call.releaseInputStream();
        }
      }
    }
  }
  /**
   * Same two paths as getName; only the method name, the logged text and operation number 1
   * differ.
   */
  public String getRunningVersion() throws java.rmi.RemoteException {
    String _rmic_res;
    Object _rmic_ctx = null;
    if (isLocal) {
      Remote _rmic_tgt;
      if (p4remote != null)
        {
        _rmic_tgt = p4remote.delegate();
        }
      else
        {
        throw new java.rmi.NoSuchObjectException("");
        }
      try {
        _rmic_ctx = broker.applyExecContextState(_rmic_tgt);
        _rmic_res = ((IApplicationInfo) _rmic_tgt).getRunningVersion();
        return _rmic_res;
      } catch (ClassCastException _rmic_e) {
        // the delegate is not of the stub's interface type, so call it reflectively
        final Object[] _rmic_null_args = new Object[0];
        final Class[] _rmic_null_types = new Class[0];
        try {
          _rmic_res = (String) p4_invokeReflect(_rmic_tgt, "getRunningVersion", _rmic_null_args, _rmic_null_types);
        } catch (NoSuchMethodException _rmic_e2) {
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0022", _rmic_e2));
        } catch (IllegalAccessException _rmic_e2) {
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0024", _rmic_e2));
        } catch (InvocationTargetException _rmic_e2) {
          final Throwable _rmic_e3 = (Throwable) p4_replicate(_rmic_e2.getTargetException());
          if (_rmic_e3 instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException) _rmic_e3;
          else
            throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0026", _rmic_e3));
        }

        return _rmic_res;
      } catch (RuntimeException _rmic_e) {
        broker.log("P4 Call exception: Exception in execute <getRunningVersion>", broker.debug);
        broker.log(_rmic_e, broker.debug);
        throw _rmic_e;
      } catch (java.rmi.RemoteException _rmic_e) {
        broker.log("P4 Call exception: Exception in execute <getRunningVersion>", broker.debug);
        broker.log(_rmic_e, broker.debug);
        throw ((java.rmi.RemoteException) p4_replicate(_rmic_e));
      } finally {
        broker.setExecContextState(_rmic_ctx);
      }
    } else {
      Call _rmic_call = null;
      try {
        _rmic_call = p4_newCall(1);
        _rmic_call.getOutputStream();
        p4_invoke(_rmic_call);
        Object _rmic_res_in = _rmic_call.getResultStream().readObject();
        try {
          _rmic_res = (String) _rmic_res_in;
        } catch (ClassCastException _rmic_e2) {
          _rmic_res = (String) broker.narrow(_rmic_res_in, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
        }
        return _rmic_res;
      } catch (java.rmi.RemoteException _rmic_e) {
        throw _rmic_e;
      } catch (Exception _rmic_e) {
        if ((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))).isAssignableFrom(_rmic_e.getClass()))
          throw (RuntimeException) _rmic_e;
        else
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0011", _rmic_e));
      } finally {
        if (_rmic_call != null) {
          p4_done(_rmic_call);
          _rmic_call.releaseInputStream();
        }
      }
    }
  }
  /**
   * Follows getName's pattern with operation number 2, but the reflective local result is also
   * passed through p4_replicate and broker.narrow to String[], whereas the direct local call
   * returns the delegate's array as is.
   */
  public String[] getVersions() throws java.rmi.RemoteException {
    String[] _rmic_res;
    Object _rmic_ctx = null;
    if (isLocal) {
      Remote _rmic_tgt;
      if (p4remote != null)
        {
        _rmic_tgt = p4remote.delegate();
        }
      else
        {
        throw new java.rmi.NoSuchObjectException("");
        }
      try {
        _rmic_ctx = broker.applyExecContextState(_rmic_tgt);
        _rmic_res = ((IApplicationInfo) _rmic_tgt).getVersions();
        return _rmic_res;
      } catch (ClassCastException _rmic_e) {
        // the delegate is not of the stub's interface type, so call it reflectively
        final Object[] _rmic_null_args = new Object[0];
        final Class[] _rmic_null_types = new Class[0];
        try {
          _rmic_res = (String[]) broker.narrow(p4_replicate(p4_invokeReflect(_rmic_tgt, "getVersions", _rmic_null_args, _rmic_null_types)), stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
        } catch (NoSuchMethodException _rmic_e2) {
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0022", _rmic_e2));
        } catch (IllegalAccessException _rmic_e2) {
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0024", _rmic_e2));
        } catch (InvocationTargetException _rmic_e2) {
          final Throwable _rmic_e3 = (Throwable) p4_replicate(_rmic_e2.getTargetException());
          if (_rmic_e3 instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException) _rmic_e3;
          else
            throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0026", _rmic_e3));
        }

        return _rmic_res;
      } catch (RuntimeException _rmic_e) {
        broker.log("P4 Call exception: Exception in execute <getVersions>", broker.debug);
        broker.log(_rmic_e, broker.debug);
        throw _rmic_e;
      } catch (java.rmi.RemoteException _rmic_e) {
        broker.log("P4 Call exception: Exception in execute <getVersions>", broker.debug);
        broker.log(_rmic_e, broker.debug);
        throw ((java.rmi.RemoteException) p4_replicate(_rmic_e));
      } finally {
        broker.setExecContextState(_rmic_ctx);
      }
    } else {
      Call _rmic_call = null;
      try {
        _rmic_call = p4_newCall(2);
        _rmic_call.getOutputStream();
        p4_invoke(_rmic_call);
        Object _rmic_res_in = _rmic_call.getResultStream().readObject();
        try {
          _rmic_res = (String[]) _rmic_res_in;
        } catch (ClassCastException _rmic_e2) {
          // stringArrayClass caches the class named by the JVM binary name for String[], and it is
          // shared with the reflective branch above.
          _rmic_res = (String[]) broker.narrow(_rmic_res_in, stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
        }
        return _rmic_res;
      } catch (java.rmi.RemoteException _rmic_e) {
        throw _rmic_e;
      } catch (Exception _rmic_e) {
        if ((runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))).isAssignableFrom(_rmic_e.getClass()))
          throw (RuntimeException) _rmic_e;
        else
          throw ((com.sap.engine.services.rmi_p4.P4RuntimeException) (Object) P4ObjectBroker.init().getException(1, "p4_0011", _rmic_e));
      } finally {
        if (_rmic_call != null) {
          p4_done(_rmic_call);
          _rmic_call.releaseInputStream();
        }
      }
    }
  }
  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the lazy lookups in
   * the call paths need no checked-exception handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * Signatures of the three operations; each entry's index is the number its method passes to
   * p4_newCall.
   */
  private static final java.lang.String[] _rmic_null_ops = {
    "getName()",
    "getRunningVersion()",
    "getVersions()"
  };
  /**
   * These Class caches start null, are assigned on first use by the ternary lookups in the
   * methods, and are then reused by all instances.
   */
  static Class stringClass;
  static Class runtimeExceptionClass;
  static Class stringArrayClass;
}
