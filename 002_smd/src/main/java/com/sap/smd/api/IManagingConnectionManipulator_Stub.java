/*
 * Proxies IManagingConnectionManipulator, routing each of the 23 operations listed in operations
 * to an object in this process or across a P4 remote call, chosen by the inherited isLocal flag.
 * The local branch takes the delegate from p4remote and applies the broker's execution context
 * state. It then calls the delegate directly, or by reflection when the interface cast fails, and
 * resets that state in a finally block. The remote branch opens a call numbered by the method's
 * index in operations, writes arguments in parameter order, invokes, reads the reply and releases
 * the call. Class objects for narrowing and reflective signatures are loaded on first use and
 * cached in shared static fields.
 */
package com.sap.smd.api;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;

import java.rmi.Remote;
import java.rmi.RemoteException;

/*
 * Remote interface: com.sap.smd.api.IManagingConnectionManipulator
 */
public class IManagingConnectionManipulator_Stub
    extends com.sap.engine.services.rmi_p4.StubImpl implements com.sap.smd.api.IManagingConnectionManipulator {

  /**
   * Holds the signature of every operation as the method name followed by its fully qualified
   * parameter types. The position of an entry equals the number the matching method passes to
   * p4_newCall: "getHost()" sits at 0, the three-argument saveNewConfig at 10, the two-argument
   * one at 11 and "testEncryption(java.lang.String)" at 22. The order of this array and those
   * numbers must be kept in step whenever an operation is added or moved. The two saveNewConfig
   * overloads stay distinct only because the parameter list is part of each string.
   */
  private final static String[] operations
      = {"getHost()", "getPort()", "getProtocolType()", "getAuthenticationType()", "getSAPRoute()", "getJ2EEUser()",
         "hasSSLLibraries()", "installSSLLibrary(com.sap.smd.api.io.IRemoteFile)", "updateclasspathForSSL()",
         "checkNewConfig(com.sap.smd.api.io.IRemoteFile)",
         "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean,java.util.Properties)",
         "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean)", "checkHostName(java.lang.String)",
         "getSLDSettings()", "saveSLDSettings(com.sap.smd.api.io.IRemoteFile,boolean)", "isSAPRouterConfigured()",
         "saveClientCertificate(com.sap.smd.api.io.IRemoteFile)", "setEncryptionMode(boolean)",
         "setAuthenticationType(java.lang.String)",
         "storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile,java.lang.String)", "resetAgentSecretKey()",
         "getAgentSupportsEncryption()", "testEncryption(java.lang.String)"};

  /**
   * Returns the signature table whose indices serve as the operation numbers used by the remote
   * branch of every method below.
   */
  public String[] p4_getOperations() {
    return operations;
  }

  /**
   * Returns the host string from the target. The same two-branch structure is used by every method
   * in this class, so the notes here on context handling, reflective fallback, exception mapping
   * and call cleanup apply to all of them. Later methods are commented mainly where they differ.
   */
  public java.lang.String getHost()
      throws java.rmi.RemoteException {
    // Declared before the branch test so the remote branch's finally block can see it; it stays
    // null until p4_newCall returns, and the local branch never assigns it.
    Call p4_call = null;
    // Assigned only by the reflective fallback. The direct local path returns from inside the try,
    // and the remote branch returns its value straight from the stream.
    java.lang.String p4_res;
    // Receives whatever applyExecContextState returns so that the finally block can pass it back
    // to setExecContextState. If the apply call itself throws, this stays null and null is what
    // gets passed back.
    Object p4_contextObject = null;
    // isLocal is inherited state. When true, the call goes to an implementation object in this
    // process; when false, it goes through the P4 call machinery.
    if (isLocal) {
      // A local stub without a remote object has nothing to call, so it fails at once with
      // NoSuchObjectException and an empty message; that type is a RemoteException, which every
      // method here already declares.
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      // The delegate is typed only as Remote, so it has to be either cast to this interface or
      // reached through reflection before any business method can be invoked on it.
      Remote p4_delegate = p4remote.delegate();
      try {
        // Applies the broker's execution context state for the delegate before the call. The
        // returned object is handed back in the finally block, which also runs when the direct
        // call returns from inside this try.
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path: when the delegate implements this interface as visible to this class, the
        // call is made without any conversion and the String it returns goes to the caller as is.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getHost();
      } catch (ClassCastException p4_c) {
        // Reached when the cast above throws ClassCastException, meaning the delegate's class does
        // not implement the interface type this stub sees. The method is then found by name and
        // parameter types: an empty argument array and an empty signature select the no-argument
        // getHost. This clause must come before the RuntimeException clause, since
        // ClassCastException is a RuntimeException and Java rejects a catch made unreachable by an
        // earlier broader one.
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Method.invoke hands back Object, so the result is cast to String here and returned
          // after the finally block has run.
          p4_res = (java.lang.String) p4_invokeReflect(p4_delegate, "getHost", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          // A missing method is turned into a P4RuntimeException that the broker builds from the
          // key p4_0022 and the cause. The sibling clauses use p4_0024 for IllegalAccessException
          // and p4_0026 for an exception raised inside the target, so callers can tell the three
          // failure kinds apart by key.
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Unwraps the exception actually thrown by the target method from
          // InvocationTargetException and passes it through p4_replicate before it is inspected or
          // rethrown.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          // A RemoteException raised by the target is rethrown as that checked type, matching what
          // the direct path would surface. Every other throwable, checked or unchecked, is wrapped
          // below under key p4_0026.
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Only exceptions from the try block reach this clause. A throw from inside the
        // ClassCastException handler is not caught by sibling catch clauses of the same try, so
        // failures of the reflective path propagate without this logging. Runtime exceptions from
        // the direct call are logged at broker.debug, first as a message naming the method and
        // then as the exception object, and are rethrown unchanged.
        broker.log("P4 Call exception: Exception in execute <getHost>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        // A RemoteException from the direct call is logged the same way, then passed through
        // p4_replicate and rethrown cast back to RemoteException, so its type is preserved for the
        // caller.
        broker.log("P4 Call exception: Exception in execute <getHost>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Runs on every exit from the local branch (direct return, reflective result or any throw)
        // so the execution context state is always reset to the value kept in p4_contextObject.
        broker.setExecContextState(p4_contextObject);
      }
      // Reachable only after a successful reflective call. Java accepts the read because each
      // catch that completes normally assigns p4_res, and every other path either returns or
      // throws.
      return p4_res;
    } else {
      // Remote branch. Operation number 0 matches "getHost()" in operations; getHost takes no
      // parameters, so the output stream is obtained but nothing is written before the invocation.
      try {
        p4_call = p4_newCall(0);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        // The request is sent by p4_invoke before the result stream is fetched, so the reply is
        // only read once the invocation has completed.
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The reply is read as a generic object because the stream carries objects without static
        // types; the plain cast below is tried first as the cheap case.
        java.lang.Object p4_peek = p4_dataRet.readObject();
        try {
          return (java.lang.String) p4_peek;

        } catch (java.lang.ClassCastException p4_CCEx) {
          // When the plain cast fails, broker.narrow is asked to turn the received object into an
          // instance of the String class obtained through loadClass, caching that Class in
          // stringClass on first use.
          return (java.lang.String) broker.narrow(p4_peek, stringClass != null ? stringClass
                 : (stringClass = loadClass("java.lang.String")));

        }
      } catch (java.rmi.RemoteException e) {
        // RemoteException subtypes, including any thrown by p4_newCall or p4_invoke, pass through
        // untouched so the declared throws clause is honoured without wrapping.
        throw e;
      } catch (java.lang.Exception e_453) {
        // Every other Exception is classified against RuntimeException, loaded once and cached in
        // runtimeExceptionClass. Runtime exceptions are rethrown as they are, and checked ones are
        // wrapped into a P4RuntimeException with key p4_0011. An Error is not an Exception, so it
        // skips this clause and reaches the caller directly after the finally block runs.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_453.getClass())) {
          throw (java.lang.RuntimeException) e_453;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_453);
        }
      } finally {
        // Cleanup happens only if p4_newCall produced a call. p4_done runs before the input stream
        // is released, on normal return and on every exception alike; a failure inside p4_newCall
        // leaves p4_call null and skips both steps.
        if (p4_call != null) {
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns the port as a primitive int. The flow is that of getHost; the differences lie in
   * unboxing the reflective result and reading the reply as a primitive instead of an object.
   */
  public int getPort()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    // A primitive local has no default value, so the final return compiles only because the
    // reflective clause assigns it and all other exits return or throw first.
    int p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // The direct call returns the primitive int straight from the delegate, so no boxing or
        // narrowing happens on this path.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getPort();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Method.invoke boxes a primitive result, so the Integer is unboxed here. A delegate
          // returning 8080, for instance, arrives as Integer 8080 and leaves this line as the int
          // 8080.
          p4_res = ((java.lang.Integer) p4_invokeReflect(p4_delegate, "getPort", p4_args, p4_sig)).intValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Same unwrapping as in getHost: only a RemoteException from the target keeps its type,
          // and everything else is wrapped with key p4_0026.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label getPort so debug output identifies which operation failed on the
        // direct path.
        broker.log("P4 Call exception: Exception in execute <getPort>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getPort>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Resets the execution context state on every exit, as in getHost.
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 1 matches "getPort()" in operations; like getHost, the request carries
        // no arguments.
        p4_call = p4_newCall(1);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The reply is read with readInt rather than readObject, so there is no cast, no
        // ClassCastException handler and no narrow step as in the String-returning methods.
        return p4_dataRet.readInt();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_454) {
        // A checked exception here, for instance one raised while reading the int, is wrapped
        // under p4_0011, while runtime exceptions keep their own type.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_454.getClass())) {
          throw (java.lang.RuntimeException) e_454;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_454);
        }
      } finally {
        // Releases the call whether readInt succeeded or threw.
        if (p4_call != null) {
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns the protocol type as an int. It is shaped exactly like getPort and differs only in the
   * reflected method name and in operation number 2.
   */
  public int getProtocolType()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    int p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path; the primitive passes through unchanged.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getProtocolType();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Reflection looks the method up by the literal name "getProtocolType" with an empty
          // signature. If the delegate's class has no such public method, NoSuchMethodException is
          // raised and mapped to key p4_0022 just below.
          p4_res = ((java.lang.Integer) p4_invokeReflect(p4_delegate, "getProtocolType", p4_args, p4_sig)).intValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label getProtocolType at broker.debug before being rethrown.
        broker.log("P4 Call exception: Exception in execute <getProtocolType>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getProtocolType>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 2 matches "getProtocolType()" in operations; no arguments are written.
        p4_call = p4_newCall(2);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // Primitive reply read directly, as in getPort.
        return p4_dataRet.readInt();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_455) {
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_455.getClass())) {
          throw (java.lang.RuntimeException) e_455;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_455);
        }
      } finally {
        if (p4_call != null) {
          // Releases the call once it exists, whatever the outcome.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns the authentication type string. It follows getHost step for step, including the
   * cast-then-narrow handling of the String reply, with operation number 3.
   */
  public java.lang.String getAuthenticationType()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    java.lang.String p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path; the delegate's String is returned without passing through p4_replicate or
        // narrow.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getAuthenticationType();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Reflective fallback selecting the no-argument getAuthenticationType; the Object result
          // is cast to String.
          p4_res = (java.lang.String) p4_invokeReflect(p4_delegate, "getAuthenticationType", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exceptions are unwrapped and passed through p4_replicate before classification.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        broker.log("P4 Call exception: Exception in execute <getAuthenticationType>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getAuthenticationType>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Resets the execution context state on every exit, including the early return of the
        // direct path.
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 3 matches "getAuthenticationType()" in operations; the request has no
        // payload.
        p4_call = p4_newCall(3);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // Read as an object first; the cast below is the fast case.
        java.lang.Object p4_peek = p4_dataRet.readObject();
        try {
          return (java.lang.String) p4_peek;

        } catch (java.lang.ClassCastException p4_CCEx) {
          // Fallback conversion of the reply to the cached String class through broker.narrow,
          // loading it on first use.
          return (java.lang.String) broker.narrow(p4_peek, stringClass != null ? stringClass
                 : (stringClass = loadClass("java.lang.String")));

        }
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_456) {
        // Runtime exceptions pass through with their type; checked exceptions become
        // P4RuntimeException under key p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_456.getClass())) {
          throw (java.lang.RuntimeException) e_456;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_456);
        }
      } finally {
        if (p4_call != null) {
          // p4_done before releaseInputStream, and only when a call was created.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns the route string from the target; same structure as getHost, using operation number 4
   * and the reflected name "getSAPRoute".
   */
  public java.lang.String getSAPRoute()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    java.lang.String p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path returning the delegate's String unchanged.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getSAPRoute();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // The reflected name must match the interface method exactly; a mismatch ends in the
          // p4_0022 failure below.
          p4_res = (java.lang.String) p4_invokeReflect(p4_delegate, "getSAPRoute", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged at broker.debug under the label getSAPRoute, then rethrown unchanged.
        broker.log("P4 Call exception: Exception in execute <getSAPRoute>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getSAPRoute>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Context state reset on all exits.
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 4 matches "getSAPRoute()" in operations; nothing is written before
        // p4_invoke.
        p4_call = p4_newCall(4);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        java.lang.Object p4_peek = p4_dataRet.readObject();
        try {
          return (java.lang.String) p4_peek;

        } catch (java.lang.ClassCastException p4_CCEx) {
          // A reply that fails the plain String cast is narrowed to the loaded String class.
          return (java.lang.String) broker.narrow(p4_peek, stringClass != null ? stringClass
                 : (stringClass = loadClass("java.lang.String")));

        }
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_457) {
        // Same split as elsewhere: runtime exceptions rethrown, checked ones wrapped with key
        // p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_457.getClass())) {
          throw (java.lang.RuntimeException) e_457;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_457);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup of the call in both outcome cases, guarded by the null check.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns the user name string from the target; identical in shape to getHost, with operation
   * number 5 and reflected name "getJ2EEUser".
   */
  public java.lang.String getJ2EEUser()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    java.lang.String p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path without conversion of the result.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getJ2EEUser();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Reflective invocation with no arguments; result cast to String.
          p4_res = (java.lang.String) p4_invokeReflect(p4_delegate, "getJ2EEUser", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label getJ2EEUser before the rethrow.
        broker.log("P4 Call exception: Exception in execute <getJ2EEUser>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getJ2EEUser>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 5 matches "getJ2EEUser()" in operations.
        p4_call = p4_newCall(5);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        java.lang.Object p4_peek = p4_dataRet.readObject();
        try {
          return (java.lang.String) p4_peek;

        } catch (java.lang.ClassCastException p4_CCEx) {
          // String narrowing fallback for the reply, as in the other String getters.
          return (java.lang.String) broker.narrow(p4_peek, stringClass != null ? stringClass
                 : (stringClass = loadClass("java.lang.String")));

        }
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_458) {
        // Checked exceptions are wrapped under p4_0011; runtime exceptions keep their type.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_458.getClass())) {
          throw (java.lang.RuntimeException) e_458;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_458);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and frees its input stream.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns whether the target reports SSL libraries as present. It follows getPort's pattern,
   * with a boolean instead of an int, and uses operation number 6.
   */
  public boolean hasSSLLibraries()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    // Unassigned primitive that is set only in the reflective branch, exactly like p4_res in
    // getPort.
    boolean p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).hasSSLLibraries();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Method.invoke returns a boxed Boolean for the primitive boolean method, which is
          // unboxed here; Boolean.TRUE becomes true.
          p4_res = ((java.lang.Boolean) p4_invokeReflect(p4_delegate, "hasSSLLibraries", p4_args, p4_sig)).booleanValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label hasSSLLibraries at broker.debug.
        broker.log("P4 Call exception: Exception in execute <hasSSLLibraries>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <hasSSLLibraries>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 6 matches "hasSSLLibraries()" in operations; no arguments are sent.
        p4_call = p4_newCall(6);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The reply is read as a primitive with readBoolean, so no cast or narrow is involved.
        return p4_dataRet.readBoolean();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_459) {
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_459.getClass())) {
          // A runtime exception from the call keeps its type.
          throw (java.lang.RuntimeException) e_459;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_459);
        }
      } finally {
        if (p4_call != null) {
          // Releases the call, guarded by the null check.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Passes one IRemoteFile to the target's installSSLLibrary and returns nothing. Unlike the
   * String and boolean parameters elsewhere, an IRemoteFile argument does not reach the delegate
   * as the caller's reference. Both local paths route it through p4_replicateWithStreams first,
   * and the direct path then narrows it to IRemoteFile.
   */
  public void installSSLLibrary(com.sap.smd.api.io.IRemoteFile p4_p0)
      throws java.rmi.RemoteException {
    // Void methods keep no p4_res, and they declare p4_call inside the remote branch because only
    // that branch uses it.
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // The cast happens before any stream is created, so a delegate that does not implement the
        // interface goes to the reflective clause without having allocated streams.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        // A new replicate output stream, and an input stream built on it, are created for this one
        // call; the argument is passed through this pair instead of going straight to the
        // delegate.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // The object produced by p4_replicateWithStreams is typed as Object, so broker.narrow
        // converts it to the IRemoteFile class from loadClass before the cast to the interface.
        p4_theR.installSSLLibrary((com.sap.smd.api.io.IRemoteFile) broker.narrow(p4_replicateWithStreams(p4_input,
            p4_output, p4_p0), remoteFileClass != null ? remoteFileClass : (remoteFileClass
           = loadClass("com.sap.smd.api.io.IRemoteFile"))));

        // Explicit return from inside the try; the finally block still resets the execution
        // context state.
        return;
      } catch (ClassCastException p4_c) {
        // The stream pair above is scoped to the try block, so the reflective fallback builds its
        // own pair before replicating the argument.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0)};
        // The signature's Class object goes through the same p4_replicateWithStreams route as the
        // argument and is cast back to Class, so the reflective lookup receives the parameter type
        // produced by that route.
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass
                                    != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile")))};
        try {
          // The result of the reflective call is discarded because installSSLLibrary is void.
          p4_invokeReflect(p4_delegate, "installSSLLibrary", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Only the target's exceptions are examined here; reflection failures were mapped in the
          // two clauses above.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label installSSLLibrary before rethrow; reflective failures do not
        // reach this clause.
        broker.log("P4 Call exception: Exception in execute <installSSLLibrary>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <installSSLLibrary>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Context state reset after the direct call, after the reflective call and after any
        // exception.
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 7 matches "installSSLLibrary(com.sap.smd.api.io.IRemoteFile)" in
        // operations. The file is the only argument and is written with writeObject before the
        // call is sent.
        p4_call = p4_newCall(7);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        // The request is sent only after the argument has been written; a void method still
        // obtains the result stream afterwards and then returns.
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_460) {
        // Checked exceptions, such as a failure while writing the file, become P4RuntimeException
        // under p4_0011; runtime exceptions are rethrown unchanged.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_460.getClass())) {
          throw (java.lang.RuntimeException) e_460;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_460);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and releases its input stream when p4_newCall succeeded.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Invokes the target's updateclasspathForSSL with no arguments and no result. It is the simplest
   * void shape here: no replicate streams, no narrowing and, remotely, an empty request.
   */
  public void updateclasspathForSSL()
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        // Execution context state applied before the direct call and reset in the finally block.
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).updateclasspathForSSL();
        // Returns right after the direct call; the reflective clause below runs only if the cast
        // fails.
        return;
      } catch (ClassCastException p4_c) {
        // Empty arguments and signature select the no-argument updateclasspathForSSL by
        // reflection.
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          p4_invokeReflect(p4_delegate, "updateclasspathForSSL", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exceptions are unwrapped, passed through p4_replicate, and rethrown as
          // RemoteException or wrapped under p4_0026.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label updateclasspathForSSL.
        broker.log("P4 Call exception: Exception in execute <updateclasspathForSSL>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <updateclasspathForSSL>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 8 matches "updateclasspathForSSL()" in operations; nothing is written.
        p4_call = p4_newCall(8);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_461) {
        // Runtime exceptions keep their type; checked ones become P4RuntimeException with p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_461.getClass())) {
          throw (java.lang.RuntimeException) e_461;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_461);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup runs after both success and failure when the call exists.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Sends an IRemoteFile for checking and returns the ArrayList produced by the target. On the
   * local direct path both directions go through conversion: the argument through
   * p4_replicateWithStreams and narrow, and the result through p4_replicate and narrow to
   * ArrayList.
   */
  public java.util.ArrayList checkNewConfig(com.sap.smd.api.io.IRemoteFile p4_p0)
      throws java.rmi.RemoteException {
    Call p4_call = null;
    // Assigned only on the reflective fallback, as in the getters.
    java.util.ArrayList p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Cast first; if it fails no streams are created and the reflective clause takes over.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        // One stream pair per call, used for the argument on the way in; the result uses
        // p4_replicate, which takes no stream pair.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // Java evaluates this inside out: the file is replicated and narrowed to IRemoteFile,
        // checkNewConfig is called with it, and its returned list is passed through p4_replicate
        // and narrowed to the ArrayList class, which is loaded and cached in arrayListClass on
        // first use.
        return (java.util.ArrayList) broker.narrow(p4_replicate(p4_theR.checkNewConfig((com.sap.smd.api.io.IRemoteFile)
            broker.narrow(p4_replicateWithStreams(p4_input, p4_output, p4_p0), remoteFileClass != null ? remoteFileClass
                          : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile"))))),
                                                 arrayListClass != null ? arrayListClass : (arrayListClass
           = loadClass("java.util.ArrayList")));

      } catch (ClassCastException p4_c) {
        // The fallback repeats the argument handling with its own stream pair, since the earlier
        // pair is out of scope.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0)};
        // The parameter type in the signature is routed through p4_replicateWithStreams and cast
        // back to Class, matching the argument.
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass
                                    != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile")))};
        try {
          // The reflective result gets the same treatment as the direct one: p4_replicate, then
          // narrow to ArrayList, then the cast.
          p4_res = (java.util.ArrayList) broker.narrow(p4_replicate(p4_invokeReflect(p4_delegate, "checkNewConfig",
              p4_args, p4_sig)), arrayListClass != null ? arrayListClass : (arrayListClass
                 = loadClass("java.util.ArrayList")));
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Exceptions from the target are unwrapped and passed through p4_replicate before
          // classification.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label checkNewConfig at broker.debug.
        broker.log("P4 Call exception: Exception in execute <checkNewConfig>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <checkNewConfig>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Context state reset on every exit from the local branch.
        broker.setExecContextState(p4_contextObject);
      }
      // Reached only after the reflective fallback has set p4_res.
      return p4_res;
    } else {
      try {
        // Operation number 9 matches "checkNewConfig(com.sap.smd.api.io.IRemoteFile)" in
        // operations; the file is the single written argument.
        p4_call = p4_newCall(9);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The list arrives as a generic object and is cast first.
        java.lang.Object p4_peek = p4_dataRet.readObject();
        try {
          return (java.util.ArrayList) p4_peek;

        } catch (java.lang.ClassCastException p4_CCEx) {
          // If the plain cast to ArrayList fails, broker.narrow converts the reply to the
          // ArrayList class from loadClass.
          return (java.util.ArrayList) broker.narrow(p4_peek,
                 arrayListClass != null ? arrayListClass : (arrayListClass = loadClass("java.util.ArrayList")));

        }
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_462) {
        // Checked exceptions are wrapped under p4_0011; runtime exceptions are rethrown.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_462.getClass())) {
          throw (java.lang.RuntimeException) e_462;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_462);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and frees its input stream.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Saves a configuration from an IRemoteFile, a boolean flag and a Properties object. It is a
   * separate operation from the two-argument overload below and uses number 10, not 11.
   */
  public void saveNewConfig(com.sap.smd.api.io.IRemoteFile p4_p0, boolean p4_p1, java.util.Properties p4_p2)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // The cast is tried before the stream pair is created.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        // Both object arguments share this one stream pair; the boolean is passed as a primitive
        // and never goes through it.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // Java evaluates arguments left to right, so the file passes through
        // p4_replicateWithStreams before the Properties does. The file is narrowed to IRemoteFile
        // and the Properties to the Properties class cached in propertiesClass.
        p4_theR.saveNewConfig((com.sap.smd.api.io.IRemoteFile) broker.narrow(p4_replicateWithStreams(p4_input, p4_output,
            p4_p0), remoteFileClass != null ? remoteFileClass : (remoteFileClass
           = loadClass("com.sap.smd.api.io.IRemoteFile"))), p4_p1,
                              (java.util.Properties) broker.narrow(
            p4_replicateWithStreams(p4_input, p4_output, p4_p2), propertiesClass != null ? propertiesClass : (propertiesClass
           = loadClass("java.util.Properties"))));

        // Returns after the direct call; the finally block resets the context state.
        return;
      } catch (ClassCastException p4_c) {
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // Reflection needs objects, so the flag is boxed with new Boolean, while the file and
        // Properties are replicated through the fresh stream pair in the same order as on the
        // direct path.
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0), new java.lang.Boolean(p4_p1),
                                      p4_replicateWithStreams(p4_input, p4_output, p4_p2)};
        // The signature entries mirror p4_args: the replicated IRemoteFile class, boolean.class
        // for the primitive flag, and the replicated Properties class. Listing boolean.class
        // rather than Boolean.class lets the lookup find a primitive parameter, and the
        // three-entry signature selects this overload and not the (IRemoteFile, boolean) one.
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile"))),
                                    boolean.class, (java.lang.Class) p4_replicateWithStreams(p4_input, p4_output,
                                    propertiesClass != null
                                    ? propertiesClass
                                    : (propertiesClass = loadClass("java.util.Properties")))};
        try {
          // Result ignored; the method is void.
          p4_invokeReflect(p4_delegate, "saveNewConfig", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Unwrapped target exceptions are passed through p4_replicate; only RemoteException
          // keeps its type.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Both saveNewConfig overloads log under the same label saveNewConfig, so debug output
        // alone does not tell which overload failed.
        broker.log("P4 Call exception: Exception in execute <saveNewConfig>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <saveNewConfig>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Context state reset on every exit.
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 10 matches
        // "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean,java.util.Properties)" in
        // operations. Arguments are written in parameter order: writeObject for the file,
        // writeBoolean for the flag, writeObject for the Properties.
        p4_call = p4_newCall(10);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        p4_message.writeBoolean((boolean) p4_p1);
        p4_message.writeObject((java.util.Properties) p4_p2);
        // Sent only after all three arguments are in the stream.
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_463) {
        // Checked exceptions raised while writing or invoking become P4RuntimeException under
        // p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_463.getClass())) {
          throw (java.lang.RuntimeException) e_463;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_463);
        }
      } finally {
        if (p4_call != null) {
          // Releases the call if p4_newCall succeeded.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Two-argument saveNewConfig taking an IRemoteFile and a boolean, sent remotely as operation 11
   * and therefore distinct from the three-argument form at operation 10.
   */
  public void saveNewConfig(com.sap.smd.api.io.IRemoteFile p4_p0, boolean p4_p1)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Cast precedes stream creation, as in the other file-taking methods.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // Only the file goes through the stream pair and narrowing to IRemoteFile; the flag
        // reaches the delegate unchanged.
        p4_theR.saveNewConfig((com.sap.smd.api.io.IRemoteFile) broker.narrow(p4_replicateWithStreams(p4_input, p4_output,
            p4_p0), remoteFileClass != null ? remoteFileClass : (remoteFileClass
           = loadClass("com.sap.smd.api.io.IRemoteFile"))), p4_p1);

        // Returns after the direct call; the finally block still runs.
        return;
      } catch (ClassCastException p4_c) {
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // The flag is boxed for Method.invoke, while the file is replicated through this call's
        // own stream pair.
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0), new java.lang.Boolean(p4_p1)};
        // Two signature entries, the replicated IRemoteFile class and boolean.class, make the
        // lookup pick this overload rather than the three-parameter one.
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile"))),
                                    boolean.class};
        try {
          p4_invokeReflect(p4_delegate, "saveNewConfig", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // The target's exception is unwrapped and passed through p4_replicate before it is
          // rethrown or wrapped with p4_0026.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Same label as the three-argument overload.
        broker.log("P4 Call exception: Exception in execute <saveNewConfig>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <saveNewConfig>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 11 matches "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean)" in
        // operations; the file is written before the flag.
        p4_call = p4_newCall(11);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        p4_message.writeBoolean((boolean) p4_p1);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_464) {
        // Runtime exceptions keep their type; checked ones are wrapped under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_464.getClass())) {
          throw (java.lang.RuntimeException) e_464;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_464);
        }
      } finally {
        if (p4_call != null) {
          // Call cleanup, guarded by the null check.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Asks the target to check a host name and returns its boolean verdict. The String argument
   * reaches the delegate unchanged on both local paths, without the replicate streams used for
   * IRemoteFile arguments.
   */
  public boolean checkHostName(java.lang.String p4_p0)
      throws java.rmi.RemoteException {
    Call p4_call = null;
    boolean p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path passing the caller's String reference straight to the delegate.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).checkHostName(p4_p0);
      } catch (ClassCastException p4_c) {
        // The String goes into the argument array as it is, with no replication step.
        java.lang.Object[] p4_args = {p4_p0};
        // The signature uses the cached String class, loading it through loadClass on first use;
        // the lookup therefore needs a checkHostName(String) method on the delegate's class.
        java.lang.Class[] p4_sig = {stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))};
        try {
          // The boxed Boolean from Method.invoke is unboxed, as in hasSSLLibraries.
          p4_res = ((java.lang.Boolean) p4_invokeReflect(p4_delegate, "checkHostName", p4_args, p4_sig)).booleanValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label checkHostName.
        broker.log("P4 Call exception: Exception in execute <checkHostName>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <checkHostName>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Context state reset on every exit.
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 12 matches "checkHostName(java.lang.String)" in operations; the host
        // name is written with writeObject before the call is sent.
        p4_call = p4_newCall(12);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((java.lang.String) p4_p0);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The verdict is read as a primitive boolean.
        return p4_dataRet.readBoolean();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_465) {
        // Checked exceptions become P4RuntimeException under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_465.getClass())) {
          throw (java.lang.RuntimeException) e_465;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_465);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and releases its input stream.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns the Properties supplied by the target. It has no arguments, but on the local paths the
   * result goes through p4_replicate and is narrowed to Properties rather than being handed back
   * directly.
   */
  public java.util.Properties getSLDSettings()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    java.util.Properties p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // When the cast fails nothing has yet been called, so the reflective clause can invoke the
        // method without side effects from a first attempt.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        // The delegate's Properties result goes through p4_replicate and then broker.narrow to the
        // Properties class cached in propertiesClass before the cast.
        return (java.util.Properties) broker.narrow(p4_replicate(p4_theR.getSLDSettings()), propertiesClass != null
                                                    ? propertiesClass
                                                    : (propertiesClass = loadClass("java.util.Properties")));

      } catch (ClassCastException p4_c) {
        // No arguments and an empty signature select the no-argument getSLDSettings by reflection.
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // The reflective result is handled exactly like the direct one: p4_replicate, narrow to
          // Properties, cast.
          p4_res = (java.util.Properties) broker.narrow(p4_replicate(p4_invokeReflect(p4_delegate, "getSLDSettings",
              p4_args, p4_sig)), propertiesClass != null ? propertiesClass : (propertiesClass
             = loadClass("java.util.Properties")));
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // The target's exception is unwrapped and passed through p4_replicate before
          // classification.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label getSLDSettings.
        broker.log("P4 Call exception: Exception in execute <getSLDSettings>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getSLDSettings>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        // Context state reset on every exit.
        broker.setExecContextState(p4_contextObject);
      }
      // Only the reflective fallback reaches this return.
      return p4_res;
    } else {
      try {
        // Operation number 13 matches "getSLDSettings()" in operations; no arguments are written.
        p4_call = p4_newCall(13);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The reply is read as an object and cast to Properties first.
        java.lang.Object p4_peek = p4_dataRet.readObject();
        try {
          return (java.util.Properties) p4_peek;

        } catch (java.lang.ClassCastException p4_CCEx) {
          // Fallback conversion through broker.narrow to the loaded Properties class when the
          // plain cast fails.
          return (java.util.Properties) broker.narrow(p4_peek,
                 propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")));

        }
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_466) {
        // Runtime exceptions are rethrown; checked ones are wrapped under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_466.getClass())) {
          throw (java.lang.RuntimeException) e_466;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_466);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup in both outcome cases once the call exists.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Sends SLD settings as an IRemoteFile together with a boolean flag. Its argument handling
   * matches the two-argument saveNewConfig, under a different method name and operation number 14.
   */
  public void saveSLDSettings(com.sap.smd.api.io.IRemoteFile p4_p0, boolean p4_p1)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Cast first; streams are created only when the direct path can proceed.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // The file is replicated and narrowed to IRemoteFile; the flag is passed through
        // unchanged.
        p4_theR.saveSLDSettings((com.sap.smd.api.io.IRemoteFile) broker.narrow(p4_replicateWithStreams(p4_input, p4_output,
            p4_p0), remoteFileClass != null ? remoteFileClass : (remoteFileClass
           = loadClass("com.sap.smd.api.io.IRemoteFile"))), p4_p1);

        // Returns after the direct call; the finally block resets the context state.
        return;
      } catch (ClassCastException p4_c) {
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // Boxed flag and replicated file, in parameter order.
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0), new java.lang.Boolean(p4_p1)};
        // The signature of replicated IRemoteFile class and boolean.class selects
        // saveSLDSettings(IRemoteFile, boolean).
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile"))),
                                    boolean.class};
        try {
          p4_invokeReflect(p4_delegate, "saveSLDSettings", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exception unwrapped and passed through p4_replicate.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label saveSLDSettings.
        broker.log("P4 Call exception: Exception in execute <saveSLDSettings>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <saveSLDSettings>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 14 matches "saveSLDSettings(com.sap.smd.api.io.IRemoteFile,boolean)" in
        // operations; file first, then the flag.
        p4_call = p4_newCall(14);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        p4_message.writeBoolean((boolean) p4_p1);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_467) {
        // Checked exceptions are wrapped under p4_0011; runtime exceptions pass through.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_467.getClass())) {
          throw (java.lang.RuntimeException) e_467;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_467);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and frees its input stream.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns whether the target reports a router as configured; the same boolean shape as
   * hasSSLLibraries, using operation number 15.
   */
  public boolean isSAPRouterConfigured()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    boolean p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path returning the primitive boolean unchanged.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).isSAPRouterConfigured();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Unboxes the Boolean returned by the reflective call.
          p4_res = ((java.lang.Boolean) p4_invokeReflect(p4_delegate, "isSAPRouterConfigured", p4_args, p4_sig)).booleanValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label isSAPRouterConfigured.
        broker.log("P4 Call exception: Exception in execute <isSAPRouterConfigured>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <isSAPRouterConfigured>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 15 matches "isSAPRouterConfigured()" in operations; no arguments.
        p4_call = p4_newCall(15);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // The boolean reply is read as a primitive.
        return p4_dataRet.readBoolean();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_468) {
        // Checked exceptions become P4RuntimeException under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_468.getClass())) {
          throw (java.lang.RuntimeException) e_468;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_468);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup once the call exists.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Sends a client certificate as an IRemoteFile to the target; void, with the same single-file
   * handling as installSSLLibrary and operation number 16.
   */
  public void saveClientCertificate(com.sap.smd.api.io.IRemoteFile p4_p0)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // The cast precedes stream allocation.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // The certificate file is replicated through this call's stream pair and narrowed to
        // IRemoteFile before the delegate sees it.
        p4_theR.saveClientCertificate((com.sap.smd.api.io.IRemoteFile) broker.narrow(p4_replicateWithStreams(p4_input,
            p4_output, p4_p0), remoteFileClass != null ? remoteFileClass : (remoteFileClass
           = loadClass("com.sap.smd.api.io.IRemoteFile"))));

        // Returns after the direct call.
        return;
      } catch (ClassCastException p4_c) {
        // A fresh stream pair is built for the reflective fallback.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0)};
        // The parameter type is routed through p4_replicateWithStreams like the argument and cast
        // back to Class.
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile")))};
        try {
          // The void result of the reflective call is discarded.
          p4_invokeReflect(p4_delegate, "saveClientCertificate", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exception unwrapped and passed through p4_replicate.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label saveClientCertificate.
        broker.log("P4 Call exception: Exception in execute <saveClientCertificate>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <saveClientCertificate>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 16 matches "saveClientCertificate(com.sap.smd.api.io.IRemoteFile)" in
        // operations; the file is the only argument.
        p4_call = p4_newCall(16);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_469) {
        // Checked exceptions are wrapped with key p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_469.getClass())) {
          throw (java.lang.RuntimeException) e_469;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_469);
        }
      } finally {
        if (p4_call != null) {
          // Releases the call after success or failure.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Turns the target's encryption mode on or off with a single boolean; void, no conversion of the
   * argument on any path, operation number 17.
   */
  public void setEncryptionMode(boolean p4_p0)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        // Context state applied before the direct call.
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).setEncryptionMode(p4_p0);
        // Returns after the direct call; the finally block still runs.
        return;
      } catch (ClassCastException p4_c) {
        // The primitive flag is boxed for Method.invoke, while the signature lists boolean.class
        // so the lookup matches setEncryptionMode(boolean) and not a method taking Boolean.
        java.lang.Object[] p4_args = {new java.lang.Boolean(p4_p0)};
        java.lang.Class[] p4_sig = {boolean.class};
        try {
          p4_invokeReflect(p4_delegate, "setEncryptionMode", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exception unwrapped and passed through p4_replicate before classification.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label setEncryptionMode.
        broker.log("P4 Call exception: Exception in execute <setEncryptionMode>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <setEncryptionMode>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 17 matches "setEncryptionMode(boolean)" in operations; the flag is the
        // only argument and is written with writeBoolean.
        p4_call = p4_newCall(17);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeBoolean((boolean) p4_p0);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_470) {
        // Checked exceptions become P4RuntimeException under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_470.getClass())) {
          throw (java.lang.RuntimeException) e_470;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_470);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup once the call exists.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Sets the target's authentication type from a String; void, with the String passed unchanged on
   * the local paths as in checkHostName, and operation number 18.
   */
  public void setAuthenticationType(java.lang.String p4_p0)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        // Context state applied around the direct call and reset in the finally block.
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).setAuthenticationType(p4_p0);
        // Returns after the direct call.
        return;
      } catch (ClassCastException p4_c) {
        // The String goes into the reflective arguments without replication.
        java.lang.Object[] p4_args = {p4_p0};
        // The signature uses the cached String class, loaded on first use.
        java.lang.Class[] p4_sig = {stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))};
        try {
          p4_invokeReflect(p4_delegate, "setAuthenticationType", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exception unwrapped and passed through p4_replicate.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label setAuthenticationType.
        broker.log("P4 Call exception: Exception in execute <setAuthenticationType>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <setAuthenticationType>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 18 matches "setAuthenticationType(java.lang.String)" in operations; the
        // value is written with writeObject.
        p4_call = p4_newCall(18);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((java.lang.String) p4_p0);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_471) {
        // Checked exceptions are wrapped under p4_0011; runtime exceptions are rethrown.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_471.getClass())) {
          throw (java.lang.RuntimeException) e_471;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_471);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and frees its input stream.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Stores a secret key given as an IRemoteFile plus a String. The two arguments are treated
   * differently on the local paths: the file goes through p4_replicateWithStreams and narrowing,
   * while the String is passed as it is. Remotely this is operation 19.
   */
  public void storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile p4_p0, java.lang.String p4_p1)
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // The cast is tried before any stream is created.
        com.sap.smd.api.IManagingConnectionManipulator p4_theR = (com.sap.smd.api.IManagingConnectionManipulator) p4_delegate;
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // Only the first argument is replicated and narrowed to IRemoteFile; p4_p1 reaches the
        // delegate as the caller's String reference.
        p4_theR.storeAgentSecretKey((com.sap.smd.api.io.IRemoteFile) broker.narrow(p4_replicateWithStreams(p4_input,
            p4_output, p4_p0), remoteFileClass != null ? remoteFileClass : (remoteFileClass
           = loadClass("com.sap.smd.api.io.IRemoteFile"))), p4_p1);

        // Returns after the direct call; context state is reset by the finally block.
        return;
      } catch (ClassCastException p4_c) {
        // New stream pair for the reflective fallback, since the earlier pair is scoped to the try
        // block.
        ReplicateOutputStream p4_output = p4_getReplicateOutput();
        ReplicateInputStream p4_input = p4_getReplicateInput(p4_output);
        // The argument array holds the replicated file followed by the unreplicated String.
        java.lang.Object[] p4_args = {p4_replicateWithStreams(p4_input, p4_output, p4_p0), p4_p1};
        // The signature mixes both styles: the IRemoteFile class routed through
        // p4_replicateWithStreams, then the cached String class used directly.
        java.lang.Class[] p4_sig = {(java.lang.Class) p4_replicateWithStreams(p4_input, p4_output, remoteFileClass != null
                                    ? remoteFileClass
                                    : (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile"))),
                                    stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))};
        try {
          // Void result ignored.
          p4_invokeReflect(p4_delegate, "storeAgentSecretKey", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exception unwrapped and passed through p4_replicate.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label storeAgentSecretKey.
        broker.log("P4 Call exception: Exception in execute <storeAgentSecretKey>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <storeAgentSecretKey>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 19 matches
        // "storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile,java.lang.String)" in operations;
        // two writeObject calls send the file first and the String second.
        p4_call = p4_newCall(19);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((com.sap.smd.api.io.IRemoteFile) p4_p0);
        p4_message.writeObject((java.lang.String) p4_p1);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_472) {
        // Checked exceptions become P4RuntimeException under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_472.getClass())) {
          throw (java.lang.RuntimeException) e_472;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_472);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup once the call exists.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Resets the target's secret key; no arguments and no result, shaped like updateclasspathForSSL
   * and using operation number 20.
   */
  public void resetAgentSecretKey()
      throws java.rmi.RemoteException {
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        // Context state applied before the direct call.
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).resetAgentSecretKey();
        // Returns after the direct call.
        return;
      } catch (ClassCastException p4_c) {
        // Empty arguments and signature select the no-argument resetAgentSecretKey by reflection.
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          p4_invokeReflect(p4_delegate, "resetAgentSecretKey", p4_args, p4_sig);
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          // Target exception unwrapped and passed through p4_replicate.
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label resetAgentSecretKey.
        broker.log("P4 Call exception: Exception in execute <resetAgentSecretKey>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <resetAgentSecretKey>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
    } else {
      Call p4_call = null;
      try {
        // Operation number 20 matches "resetAgentSecretKey()" in operations; nothing is written.
        p4_call = p4_newCall(20);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        return;
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_473) {
        // Checked exceptions are wrapped under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_473.getClass())) {
          throw (java.lang.RuntimeException) e_473;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_473);
        }
      } finally {
        if (p4_call != null) {
          // Releases the call after either outcome.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Returns whether the target reports encryption support as a boolean; same shape as
   * hasSSLLibraries, with operation number 21.
   */
  public boolean getAgentSupportsEncryption()
      throws java.rmi.RemoteException {
    Call p4_call = null;
    boolean p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path returning the primitive unchanged.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).getAgentSupportsEncryption();
      } catch (ClassCastException p4_c) {
        java.lang.Object[] p4_args = {};
        java.lang.Class[] p4_sig = {};
        try {
          // Unboxes the Boolean returned by the reflective call.
          p4_res = ((java.lang.Boolean) p4_invokeReflect(p4_delegate, "getAgentSupportsEncryption", p4_args, p4_sig)).booleanValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label getAgentSupportsEncryption.
        broker.log("P4 Call exception: Exception in execute <getAgentSupportsEncryption>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <getAgentSupportsEncryption>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 21 matches "getAgentSupportsEncryption()" in operations; no arguments.
        p4_call = p4_newCall(21);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // Reads the primitive boolean reply.
        return p4_dataRet.readBoolean();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_474) {
        // Runtime exceptions are rethrown; checked ones become P4RuntimeException under p4_0011.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_474.getClass())) {
          throw (java.lang.RuntimeException) e_474;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_474);
        }
      } finally {
        if (p4_call != null) {
          // Cleanup once the call exists.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Sends a String to the target's testEncryption and returns its boolean result. It combines the
   * unreplicated String argument of checkHostName with the primitive boolean reply, using
   * operation number 22, the last index in operations.
   */
  public boolean testEncryption(java.lang.String p4_p0)
      throws java.rmi.RemoteException {
    Call p4_call = null;
    boolean p4_res;
    Object p4_contextObject = null;
    if (isLocal) {
      if (p4remote == null) {
        throw new java.rmi.NoSuchObjectException("");
      }
      Remote p4_delegate = p4remote.delegate();
      try {
        p4_contextObject = broker.applyExecContextState((Remote) p4_delegate);
        // Direct path passing the String unchanged and returning the boolean as it comes.
        return ((com.sap.smd.api.IManagingConnectionManipulator) p4_delegate).testEncryption(p4_p0);
      } catch (ClassCastException p4_c) {
        // The String is placed in the reflective arguments as it is.
        java.lang.Object[] p4_args = {p4_p0};
        // The signature uses the cached String class to select testEncryption(String).
        java.lang.Class[] p4_sig = {stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))};
        try {
          // The boxed Boolean from the reflective call is unboxed.
          p4_res = ((java.lang.Boolean) p4_invokeReflect(p4_delegate, "testEncryption", p4_args, p4_sig)).booleanValue();
        } catch (java.lang.NoSuchMethodException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0022", p4_e);
        } catch (java.lang.IllegalAccessException p4_e) {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0024", p4_e);
        } catch (java.lang.reflect.InvocationTargetException p4_e) {
          Throwable p4_targetException = (Throwable) p4_replicate(p4_e.getTargetException());
          if (p4_targetException instanceof RemoteException) {
            throw (RemoteException) p4_targetException;
          }
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0026", p4_targetException);
        }
      } catch (java.lang.RuntimeException e) {
        // Logged under the label testEncryption.
        broker.log("P4 Call exception: Exception in execute <testEncryption>", broker.debug);
        broker.log(e, broker.debug);
        throw e;
      } catch (java.rmi.RemoteException e) {
        broker.log("P4 Call exception: Exception in execute <testEncryption>", broker.debug);
        broker.log(e, broker.debug);
        throw (java.rmi.RemoteException) p4_replicate(e);
      } finally {
        broker.setExecContextState(p4_contextObject);
      }
      return p4_res;
    } else {
      try {
        // Operation number 22 matches "testEncryption(java.lang.String)" in operations; the String
        // is written with writeObject.
        p4_call = p4_newCall(22);
        P4ObjectOutput p4_message = p4_call.getOutputStream();
        p4_message.writeObject((java.lang.String) p4_p0);
        p4_invoke(p4_call);
        P4ObjectInput p4_dataRet = p4_call.getResultStream();
        // Reads the primitive boolean reply.
        return p4_dataRet.readBoolean();
      } catch (java.rmi.RemoteException e) {
        throw e;
      } catch (java.lang.Exception e_475) {
        // Checked exceptions are wrapped under p4_0011; runtime exceptions keep their type.
        Class me = runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass
               = loadClass("java.lang.RuntimeException"));
        if (me.isAssignableFrom(e_475.getClass())) {
          throw (java.lang.RuntimeException) e_475;
        } else {
          throw (com.sap.engine.services.rmi_p4.P4RuntimeException) P4ObjectBroker.init().getException(
              1, "p4_0011", e_475);
        }
      } finally {
        if (p4_call != null) {
          // Ends the call and releases its input stream.
          p4_done(p4_call);
          p4_call.releaseInputStream();
        }
      }
    }

  }

  /**
   * Resolves a class by fully qualified name with Class.forName, which uses the class loader that
   * defined this class. A missing class becomes NoClassDefFoundError carrying only the original
   * message, not the exception as cause. Because that is an Error, it escapes the catch
   * (Exception) clauses of the remote branches unchanged.
   */
  static java.lang.Class loadClass(java.lang.String p4_cls) {
    try {
      return java.lang.Class.forName(p4_cls);
    } catch (java.lang.ClassNotFoundException p4_cnf) {
      throw new java.lang.NoClassDefFoundError(p4_cnf.getMessage());
    }
  }

  /**
   * Lazily filled cache for the String class, used to narrow String replies and to build
   * reflective signatures in checkHostName, setAuthenticationType, storeAgentSecretKey and
   * testEncryption. Like the other caches it starts null and is filled by the first method that
   * needs it through the check-then-assign pattern. It is static and written without
   * synchronization, so concurrent first uses may each call loadClass.
   */
  static java.lang.Class stringClass;
  /**
   * Cached RuntimeException class, used by every remote branch to decide whether a caught
   * exception is rethrown as it is or wrapped under p4_0011.
   */
  static java.lang.Class runtimeExceptionClass;
  /**
   * Cached IRemoteFile class, used to narrow replicated file arguments and to build the reflective
   * signatures of every method that takes an IRemoteFile.
   */
  static java.lang.Class remoteFileClass;
  /**
   * Cached ArrayList class, used only by checkNewConfig to narrow its result on the local paths
   * and its reply on the remote path.
   */
  static java.lang.Class arrayListClass;
  /**
   * Cached Properties class, used by the three-argument saveNewConfig for its Properties argument
   * and by getSLDSettings for its result.
   */
  static java.lang.Class propertiesClass;
}
