/*
 * Implements IManagingConnectionManipulator as a P4 stub in which every interface method has the
 * same two-branch shape, chosen by the inherited isLocal flag. The local branch takes the target
 * from p4remote.delegate() and wraps the call between broker.applyExecContextState and
 * setExecContextState. If the interface cast fails, it falls back to p4_invokeReflect. The remote
 * branch opens a call with p4_newCall(index), writes arguments to the call's output stream in
 * parameter order, runs p4_invoke and then reads the reply from the result stream; once a call
 * exists it finishes with p4_done and releaseInputStream. Static Class fields, filled on first use
 * through classForName, are shared across methods for reflective parameter types, narrowing and
 * exception checks.
 */
package com.sap.smd.api;

import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.StubImpl;

/**
 * P4 stub for <code>IManagingConnectionManipulator</code>. A local implementation is called
 * directly (by reflection if it cannot be cast), otherwise the operation is sent to the remote object.
 */
public class IManagingConnectionManipulator_Stub extends StubImpl implements IManagingConnectionManipulator {
    /**
     * Signatures of the 23 operations, one per interface method, with both saveNewConfig overloads
     * listed separately. Each entry's position equals the number its method passes to p4_newCall:
     * getHost() is at 0, getProtocolType() at 3, the three-argument saveNewConfig at 6, the
     * two-argument one at 7 and storeAgentSecretKey at 22. Inserting or reordering an entry
     * therefore also means renumbering the matching p4_newCall arguments so that the array and the
     * methods stay in step.
     */
    private static final java.lang.String[] operations = {"getHost()", "getPort()", "testEncryption(java.lang.String)", "getProtocolType()", "hasSSLLibraries()", "installSSLLibrary(com.sap.smd.api.io.IRemoteFile)", "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean,java.util.Properties)", "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean)", "saveSLDSettings(com.sap.smd.api.io.IRemoteFile,boolean)", "checkNewConfig(com.sap.smd.api.io.IRemoteFile)", "checkHostName(java.lang.String)", "getSLDSettings()", "getJ2EEUser()", "isSAPRouterConfigured()", "getSAPRoute()", "saveClientCertificate(com.sap.smd.api.io.IRemoteFile)", "setAuthenticationType(java.lang.String)", "getAuthenticationType()", "updateclasspathForSSL()", "resetAgentSecretKey()", "setEncryptionMode(boolean)", "getAgentSupportsEncryption()", "storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile,java.lang.String)"};
    
    /**
     * Returns the static operations array itself rather than a new array, so every stub instance
     * reports the same list in the same order.
     */
    public java.lang.String[] p4_getOperations() {
        return operations;
    }

    /**
     * Operation 0: no arguments, String result. Locally, the String from the target or from
     * reflection is returned as it comes, without passing through p4_replicate. Remotely, the
     * reply is read as an object and cast, and broker.narrow is the second attempt when the plain
     * cast fails.
     */
    public java.lang.String getHost() throws java.rmi.RemoteException {
        if(isLocal) {
            // A stub marked local but lacking its p4remote holder fails at once with an
            // empty-message NoSuchObjectException. This check sits before the try, so no execution
            // context is applied or restored and nothing is logged.
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            // delegate() supplies the object that actually carries out the call. It is typed only
            // as Remote, which is why the interface cast further down can fail.
            java.rmi.Remote obj = p4remote.delegate();
            // Starts as null so the finally block has a value to restore even when
            // applyExecContextState itself throws; in that case setExecContextState receives null.
            java.lang.Object oldState = null;
            try {
                // Switches to the execution context tied to the target and keeps the one that was
                // active before, so the finally block can put it back whether the call returns or
                // fails.
                oldState = broker.applyExecContextState(obj);
                // Direct call through the interface. If the target's class does not implement this
                // interface as the stub sees it, for example because it was loaded through another
                // class loader, the cast throws ClassCastException and control moves to the
                // reflective fallback.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getHost();
            } catch (ClassCastException cce) {
                // Reflection takes parallel arrays of argument values and declared parameter
                // types. getHost has no parameters, so both arrays are empty and the lookup relies
                // on the name alone.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // p4_invokeReflect returns Object, so the String result is cast here. A
                    // ClassCastException from this cast is not caught by the catch clauses below
                    // and goes to the caller after the finally block runs.
                    return (java.lang.String) p4_invokeReflect(obj, "getHost", _param, _formal);
                } catch (java.lang.NoSuchMethodException nsme) {
                    // Each reflective failure becomes a P4RuntimeException built by
                    // P4ObjectBroker.init().getException, passing 1 and a key that depends on the
                    // failure: p4_0022 for a missing method, p4_0024 for refused access and
                    // p4_0026 for an exception raised by the target method.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    // Reached when the method exists but reflection is not permitted to call it.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The exception raised inside the target is unwrapped from
                    // InvocationTargetException and passed through p4_replicate before it is
                    // checked, so the caller never receives the reflection wrapper itself.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    // A RemoteException keeps its declared type and is thrown directly. Any other
                    // Throwable is wrapped under key p4_0026, because the method's throws clause
                    // allows only RemoteException.
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Runtime exceptions from the direct call are logged at broker.debug, first as a
                // message naming the operation and then as the exception object, and are rethrown
                // unchanged. Exceptions thrown inside the ClassCastException handler never reach
                // this clause, because catch clauses of one try statement do not catch each
                // other's throws.
                broker.log("P4 Call exception: Exception in execute <" + "getHost" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                // A RemoteException from the direct call is logged the same way. It is then passed
                // through p4_replicate and cast back to RemoteException, since p4_replicate
                // returns a plain Object.
                broker.log("P4 Call exception: Exception in execute <" + "getHost" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Runs on success and on every exception that leaves the try, including those
                // thrown from the reflective handler, and restores the context saved before the
                // call.
                broker.setExecContextState(oldState);
            }
        } else {
            // Stays null if p4_newCall throws, which tells the finally block that there is no call
            // to finish or release.
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // Opens a call for operation 0, the position of "getHost()" in operations.
                _call = p4_newCall(0);
                // Requested even though no argument is written, so the sequence matches every
                // other remote branch: output stream, then p4_invoke, then result stream.
                _call.getOutputStream();
                // Carries out the call. The result stream is read only after this returns.
                p4_invoke(_call);
                // The String arrives as a plain object from readObject. A null reply passes the
                // cast below and is returned as null.
                java.lang.Object result = _call.getResultStream().readObject();
                try {
                    return (java.lang.String) result;
                } catch(java.lang.ClassCastException cce) {
                    // If the object is not directly a String, broker.narrow is asked for one using
                    // the String class, which is cached in stringClass on first use. A second
                    // failed cast escapes as ClassCastException, and the RuntimeException clause
                    // below rethrows it unchanged.
                    result = broker.narrow(result, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    return (java.lang.String) result;
                }
            } catch(java.rmi.RemoteException re) {
                // A RemoteException raised while calling or reading is rethrown directly. Unlike
                // the local branch, it is neither logged nor passed through p4_replicate.
                throw re;
            } catch(java.lang.Exception e) {
                // Any other exception is tested against RuntimeException, looked up by name and
                // cached in runtimeExceptionClass. Unchecked exceptions are rethrown as they are.
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // The remaining checked exceptions are wrapped into a P4RuntimeException under key
                // p4_0011, which keeps the throws clause limited to RemoteException.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Cleanup runs whether a value was returned or an exception escaped, but only when
                // p4_newCall succeeded. p4_done finishes the call first, and then the reply's
                // input stream is released.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Class objects cached after their first lookup through classForName and shared by all
     * instances. stringClass is both the reflective parameter type for String arguments and the
     * narrowing target for String results.
     */
    static java.lang.Class stringClass;
    /**
     * Used by the check in every remote branch that decides whether an exception is rethrown as it
     * is or wrapped.
     */
    static java.lang.Class runtimeExceptionClass;

    /**
     * Operation 1: no arguments, int result. The reflective path gets an Integer back and unboxes
     * it, while the remote path reads the value with readInt. No narrowing fallback is needed,
     * unlike for object results.
     */
    public int getPort() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // A primitive result needs neither replication nor narrowing on the direct path.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getPort();
            } catch (ClassCastException cce) {
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // Reflection returns the int boxed, so the result is cast to Integer and
                    // unwrapped with intValue.
                    return ((java.lang.Integer) p4_invokeReflect(obj, "getPort", _param, _formal)).intValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // The log message embeds "getPort" as a literal, so entries can be told apart by
                // operation.
                broker.log("P4 Call exception: Exception in execute <" + "getPort" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getPort" + ">", broker.debug);
                broker.log(re, broker.debug);
                // A RemoteException is replicated before it is thrown, just as in getHost.
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // The saved context is restored even when the reflective fallback ends in a
                // P4RuntimeException.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // Operation 1 is "getPort()" in operations.
                _call = p4_newCall(1);
                _call.getOutputStream();
                p4_invoke(_call);
                // The reply carries a primitive int that is read directly, so no object cast can
                // fail here.
                return _call.getResultStream().readInt();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                // The same split as in every remote branch: unchecked exceptions pass through, and
                // checked ones other than RemoteException are wrapped.
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // p4_done comes before releaseInputStream here as in all the other methods.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 2: one String argument, boolean result. Locally, the String goes to the target as
     * received, with no replication. Remotely, it is sent with writeObject and the answer is read
     * with readBoolean.
     */
    public boolean testEncryption(java.lang.String arg0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The String argument is passed straight through; only IRemoteFile and Properties
                // arguments go through the replication stream pair in this class.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).testEncryption(arg0);
            } catch (ClassCastException cce) {
                // The argument value and its declared type sit at the same index of _param and
                // _formal. The lookup succeeds only if the target declares testEncryption with one
                // String parameter.
                java.lang.Object[] _param =  new java.lang.Object[]{arg0};
                // Fills stringClass if this is the first String lookup in the stub class.
                java.lang.Class[] _formal =  new java.lang.Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
                try {
                    // Reflection returns the boolean result boxed as Boolean, and booleanValue
                    // unwraps it.
                    return ((java.lang.Boolean) p4_invokeReflect(obj, "testEncryption", _param, _formal)).booleanValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under the name "testEncryption"; the exception itself is rethrown without
                // change.
                broker.log("P4 Call exception: Exception in execute <" + "testEncryption" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "testEncryption" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context on every exit from the try, including the return from the
                // direct call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // Operation 2 is "testEncryption(java.lang.String)".
                _call = p4_newCall(2);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // Written before p4_invoke so the argument goes out with the request.
                _out.writeObject(arg0);
                p4_invoke(_call);
                // readBoolean matches the primitive return type, so there is no cast or narrowing
                // step.
                return _call.getResultStream().readBoolean();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked exceptions that are not RemoteException are wrapped under p4_0011, the
                // same key every remote branch uses.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Skipped only when p4_newCall itself failed and left _call null.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 3: no arguments, int result. It mirrors getPort step for step; only the method
     * name used for reflection and logging and the number passed to p4_newCall differ.
     */
    public int getProtocolType() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The direct path returns the primitive int as it is.
                oldState = broker.applyExecContextState(obj);
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getProtocolType();
            } catch (ClassCastException cce) {
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The reflective result is unboxed from Integer, as in getPort.
                    return ((java.lang.Integer) p4_invokeReflect(obj, "getProtocolType", _param, _formal)).intValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // The operation name in the log text is the only thing that distinguishes these
                // log entries from getPort's.
                broker.log("P4 Call exception: Exception in execute <" + "getProtocolType" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getProtocolType" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before the direct call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 3 is the index of "getProtocolType()" in operations.
                _call = p4_newCall(3);
                _call.getOutputStream();
                p4_invoke(_call);
                // The int is read straight from the result stream.
                return _call.getResultStream().readInt();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Wrapped under p4_0011, as in the other remote branches.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Finishes and releases the call only if it was created.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 4: no arguments, boolean result. It has the same structure as
     * isSAPRouterConfigured and getAgentSupportsEncryption.
     */
    public boolean hasSSLLibraries() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The primitive boolean result comes back from the target with no further
                // processing.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).hasSSLLibraries();
            } catch (ClassCastException cce) {
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The Boolean returned by reflection is unwrapped with booleanValue.
                    return ((java.lang.Boolean) p4_invokeReflect(obj, "hasSSLLibraries", _param, _formal)).booleanValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // The runtime exception is logged under "hasSSLLibraries" and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <" + "hasSSLLibraries" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "hasSSLLibraries" + ">", broker.debug);
                broker.log(re, broker.debug);
                // The RemoteException is replicated and cast back before the throw.
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // Index 4 matches "hasSSLLibraries()".
                _call = p4_newCall(4);
                _call.getOutputStream();
                p4_invoke(_call);
                // The boolean reply is read as a primitive.
                return _call.getResultStream().readBoolean();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                // runtimeExceptionClass is resolved here on first use if no earlier remote call
                // has filled it.
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The same cleanup order as every other remote branch.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Cached Class for IRemoteFile. It is the narrowing target for replicated file arguments and,
     * after replication of the Class object itself, the reflective parameter type of those
     * arguments.
     */
    static java.lang.Class remoteFileClass;

    /**
     * Operation 5: one IRemoteFile argument, no result. Unlike String arguments, the file passes
     * through p4_replicateWithStreams and broker.narrow before a local target sees it. The remote
     * branch fetches the result stream but reads no value from it.
     */
    public void installSSLLibrary(com.sap.smd.api.io.IRemoteFile arg0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied before the replication stream pair is created, so
                // replication also happens inside it.
                oldState = broker.applyExecContextState(obj);
                // A fresh replication output stream is created for this attempt alone.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                // The input side is built from the output side, so the output stream must be
                // obtained first.
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).installSSLLibrary((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)));
                // A void operation: return ends the direct path, and the finally block still
                // restores the context.
                return;
            } catch (ClassCastException cce) {
                // The pair from the direct attempt is out of scope inside this handler, so a new
                // pair is created for the reflective attempt.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // The file argument is replicated with the new pair, but unlike the direct call it
                // is not narrowed before reflection.
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0)};
                // The parameter type also goes through p4_replicateWithStreams, on the same pair
                // and after the argument, and the result is cast back to Class for the method
                // lookup.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass))};
                try {
                    // The value p4_invokeReflect returns for this void method is ignored.
                    p4_invokeReflect(obj, "installSSLLibrary", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is unwrapped and replicated, and then only a
                    // RemoteException keeps its type.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Only runtime exceptions from the direct call are logged here; failures of the
                // reflective path bypass this clause.
                broker.log("P4 Call exception: Exception in execute <" + "installSSLLibrary" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "installSSLLibrary" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // The context is restored once the replicated argument has been handed over and
                // the call has finished or failed.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // Operation 5 is "installSSLLibrary(com.sap.smd.api.io.IRemoteFile)".
                _call = p4_newCall(5);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The IRemoteFile is written as an object. No replication or narrowing happens on
                // this branch.
                _out.writeObject(arg0);
                p4_invoke(_call);
                // The result stream is fetched although nothing is read from it, so a void call
                // follows the same order as one with a result before the finally block runs.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                // An unchecked exception raised while writing the file argument or invoking the
                // call passes through unchanged.
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The call is finished and its input stream released even after a failed write.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Cached Class for java.util.Properties. It is the narrowing target for the Properties
     * argument of saveNewConfig and for the getSLDSettings result, and a reflective parameter
     * type.
     */
    static java.lang.Class propertiesClass;

    /**
     * Operation 6, the three-argument overload: an IRemoteFile, a boolean and a Properties, with
     * no result. Both object arguments go through one replication stream pair in parameter order,
     * and the boolean is passed as it is. The remote branch writes all three in the same order.
     */
    public void saveNewConfig(com.sap.smd.api.io.IRemoteFile arg0,boolean arg1,java.util.Properties arg2) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is active before any argument is replicated.
                oldState = broker.applyExecContextState(obj);
                // One stream pair is shared by both object arguments of this call.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).saveNewConfig((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)),arg1,(java.util.Properties) broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg2), (propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass)));
                // The direct path ends here, after the target has received the replicated file,
                // the original boolean and the replicated Properties.
                return;
            } catch (ClassCastException cce) {
                // A new pair is created for the reflective attempt and shared by both object
                // arguments and both of their parameter types.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // Reflection takes arguments as an Object array, so the boolean is boxed into a
                // Boolean. The file and the Properties are replicated in that order on the new
                // pair.
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0), new java.lang.Boolean(arg1), p4_replicateWithStreams(_passIn, _passOut, arg2)};
                // Boolean.TYPE is the primitive boolean class, so the lookup matches a boolean
                // parameter rather than a Boolean one. The two object types are replicated after
                // both values, file type first and then Properties type.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)), java.lang.Boolean.TYPE, (java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass))};
                try {
                    // The three-entry parameter array selects this overload rather than the
                    // two-argument saveNewConfig.
                    p4_invokeReflect(obj, "saveNewConfig", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The exception raised by the target is replicated before its type is checked.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Both saveNewConfig overloads log under the same name, so log entries do not show
                // which overload failed.
                broker.log("P4 Call exception: Exception in execute <" + "saveNewConfig" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "saveNewConfig" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // The context is restored after either overload attempt, direct or reflective.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // Index 6 is the three-argument saveNewConfig. The same method name with a
                // different parameter list has its own index, 7.
                _call = p4_newCall(6);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                _out.writeObject(arg0);
                // The boolean is written as a primitive between the two objects, keeping the
                // parameter order.
                _out.writeBoolean(arg1);
                // The Properties argument is written last, matching its position in the signature.
                _out.writeObject(arg2);
                p4_invoke(_call);
                // The result stream is fetched with no value read, as for every void operation.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Wrapped under p4_0011 like every other checked exception on this branch.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The call is released whichever of the three writes failed.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 7, the two-argument overload without the Properties parameter. It follows the
     * three-argument version step for step, with one fewer value and parameter type.
     */
    public void saveNewConfig(com.sap.smd.api.io.IRemoteFile arg0,boolean arg1) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied before the stream pair is created.
                oldState = broker.applyExecContextState(obj);
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                // The input side is created from this call's own output side.
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).saveNewConfig((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)),arg1);
                // The direct path returns after the target has received the replicated file and
                // the original boolean.
                return;
            } catch (ClassCastException cce) {
                // This is the reflective attempt's own stream pair; the direct attempt's pair is
                // not reused.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // The file is replicated and the boolean boxed, and the two sit at positions 0 and
                // 1 as in the signature.
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0), new java.lang.Boolean(arg1)};
                // A two-entry type array, IRemoteFile then primitive boolean, makes the lookup
                // resolve to this overload only.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)), java.lang.Boolean.TYPE};
                try {
                    // The returned value is ignored because the method has no result.
                    p4_invokeReflect(obj, "saveNewConfig", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Only a RemoteException raised by the target keeps its type after
                    // replication.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under the shared name "saveNewConfig".
                broker.log("P4 Call exception: Exception in execute <" + "saveNewConfig" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "saveNewConfig" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before the call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 7 is the position of "saveNewConfig(com.sap.smd.api.io.IRemoteFile,boolean)".
                _call = p4_newCall(7);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The file is written first, matching parameter order.
                _out.writeObject(arg0);
                // The boolean follows the file.
                _out.writeBoolean(arg1);
                p4_invoke(_call);
                // The result stream is fetched but nothing is read.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                if(_call != null) {
                    // p4_done runs before releasing the reply's input stream.
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 8: an IRemoteFile and a boolean, with no result. The argument handling is the same
     * as in the two-argument saveNewConfig; only the method name and index differ.
     */
    public void saveSLDSettings(com.sap.smd.api.io.IRemoteFile arg0,boolean arg1) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is switched before replication starts.
                oldState = broker.applyExecContextState(obj);
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                // The input stream is derived from the output stream just created.
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).saveSLDSettings((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)),arg1);
                // The direct path ends once the target has received the replicated file and the
                // boolean.
                return;
            } catch (ClassCastException cce) {
                // A new pair is created because the direct attempt's pair is not visible in this
                // handler.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // The file is replicated, and the boolean is boxed for the Object array.
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0), new java.lang.Boolean(arg1)};
                // The IRemoteFile type is replicated on the same pair after the argument, and the
                // boolean parameter type is the primitive class.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)), java.lang.Boolean.TYPE};
                try {
                    // The reflective call's return value is ignored.
                    p4_invokeReflect(obj, "saveSLDSettings", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapped and replicated; anything other than a RemoteException ends up
                    // under p4_0026.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "saveSLDSettings" before being rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <" + "saveSLDSettings" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "saveSLDSettings" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the execution context saved before the call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 8 is the index of "saveSLDSettings(com.sap.smd.api.io.IRemoteFile,boolean)".
                _call = p4_newCall(8);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The file goes first on the output stream.
                _out.writeObject(arg0);
                // The boolean follows the file, in signature order.
                _out.writeBoolean(arg1);
                p4_invoke(_call);
                // Nothing is read, but the result stream is still fetched before the finally block
                // runs.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Any other checked failure is wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                if(_call != null) {
                    // Releases the reply's input stream after p4_done.
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Cached Class for java.util.ArrayList, the narrowing target for the checkNewConfig result on
     * both branches.
     */
    static java.lang.Class arrayListClass;

    /**
     * Operation 9: takes an IRemoteFile and returns an ArrayList. Locally, the argument goes
     * through the stream pair and narrowing, and the returned list goes through p4_replicate and
     * then broker.narrow before the cast. Remotely, the list is read as an object and cast, with
     * narrowing as the fallback.
     */
    public java.util.ArrayList checkNewConfig(com.sap.smd.api.io.IRemoteFile arg0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The pair is used only for the argument; the result is replicated with
                // p4_replicate instead.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // The target's return value is replicated, narrowed to ArrayList and then cast.
                // String results elsewhere in this class are returned as they come.
                return (java.util.ArrayList) broker.narrow(p4_replicate(((com.sap.smd.api.IManagingConnectionManipulator)obj).checkNewConfig((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)))), (arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass));
            } catch (ClassCastException cce) {
                // This is a new stream pair for the reflective attempt.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0)};
                // The IRemoteFile type is replicated on the same pair as the argument, after it.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass))};
                try {
                    // The reflective result gets the same replicate-then-narrow treatment as the
                    // direct result.
                    return (java.util.ArrayList) broker.narrow(p4_replicate(p4_invokeReflect(obj, "checkNewConfig", _param, _formal)), (arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass));
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated, and then it is either thrown as a
                    // RemoteException or wrapped under p4_0026.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "checkNewConfig" and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <" + "checkNewConfig" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "checkNewConfig" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // The context is restored after the replicated list has been produced or the call
                // has failed.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 9 is the index of "checkNewConfig(com.sap.smd.api.io.IRemoteFile)".
                _call = p4_newCall(9);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The file argument is written as an object, without replication.
                _out.writeObject(arg0);
                p4_invoke(_call);
                // The list arrives as a plain object and must be cast.
                java.lang.Object result = _call.getResultStream().readObject();
                try {
                    // A null reply passes this cast and is returned as null.
                    return (java.util.ArrayList) result;
                } catch(java.lang.ClassCastException cce) {
                    // If the reply is not directly an ArrayList, broker.narrow is given the
                    // ArrayList class. A second failed cast leaves as ClassCastException and is
                    // rethrown unchanged below.
                    result = broker.narrow(result, arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass);
                    return (java.util.ArrayList) result;
                }
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures other than RemoteException are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Cleanup runs even when the result cast fails.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 10: one String argument, boolean result. It is handled like testEncryption; only
     * the name and the index differ.
     */
    public boolean checkHostName(java.lang.String arg0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The String goes to the target unreplicated.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).checkHostName(arg0);
            } catch (ClassCastException cce) {
                // A single argument, kept as received.
                java.lang.Object[] _param =  new java.lang.Object[]{arg0};
                // String is the declared parameter type used for the lookup, taken from the cache.
                java.lang.Class[] _formal =  new java.lang.Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
                try {
                    // The Boolean returned by reflection is unwrapped to the primitive result.
                    return ((java.lang.Boolean) p4_invokeReflect(obj, "checkHostName", _param, _formal)).booleanValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated before its type is checked.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "checkHostName" and rethrown as it is.
                broker.log("P4 Call exception: Exception in execute <" + "checkHostName" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "checkHostName" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before the direct call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 10 is the index of "checkHostName(java.lang.String)".
                _call = p4_newCall(10);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The String argument is written as an object.
                _out.writeObject(arg0);
                p4_invoke(_call);
                // The reply is a primitive boolean.
                return _call.getResultStream().readBoolean();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Wrapped under p4_0011 if the exception is checked.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The call is finished and released only if it was created.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 11: no arguments, Properties result. Locally, the returned Properties goes through
     * p4_replicate and broker.narrow before the cast, on both the direct and the reflective path.
     * Remotely, it is read with readObject.
     */
    public java.util.Properties getSLDSettings() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The result is replicated, narrowed using propertiesClass and then cast, all
                // inside the applied context.
                return (java.util.Properties) broker.narrow(p4_replicate(((com.sap.smd.api.IManagingConnectionManipulator)obj).getSLDSettings()), (propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass));
            } catch (ClassCastException cce) {
                // There are no arguments, so both reflection arrays are empty.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The reflective result is handled the same way as the direct result.
                    return (java.util.Properties) broker.narrow(p4_replicate(p4_invokeReflect(obj, "getSLDSettings", _param, _formal)), (propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass));
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapped, replicated and then either thrown as a RemoteException or
                    // wrapped.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "getSLDSettings".
                broker.log("P4 Call exception: Exception in execute <" + "getSLDSettings" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getSLDSettings" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the previous context after the result has been processed.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 11 is the index of "getSLDSettings()".
                _call = p4_newCall(11);
                // Fetched although nothing is written, keeping the usual order.
                _call.getOutputStream();
                p4_invoke(_call);
                // The Properties object comes back as a plain object.
                java.lang.Object result = _call.getResultStream().readObject();
                try {
                    // A null reply passes this cast unchanged.
                    return (java.util.Properties) result;
                } catch(java.lang.ClassCastException cce) {
                    // Narrowing to Properties is the fallback when the first cast fails.
                    result = broker.narrow(result, propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass);
                    return (java.util.Properties) result;
                }
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The usual cleanup order: p4_done, then release.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 12: no arguments, String result, with the same handling as getHost and
     * getSAPRoute.
     */
    public java.lang.String getJ2EEUser() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The String from the target is returned without replication.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getJ2EEUser();
            } catch (ClassCastException cce) {
                // Reflection is done by name only, with no parameter types.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The Object result is cast to String.
                    return (java.lang.String) p4_invokeReflect(obj, "getJ2EEUser", _param, _formal);
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated before its type is checked.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "getJ2EEUser".
                broker.log("P4 Call exception: Exception in execute <" + "getJ2EEUser" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getJ2EEUser" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before the call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 12 is the index of "getJ2EEUser()".
                _call = p4_newCall(12);
                _call.getOutputStream();
                p4_invoke(_call);
                // The String is read as an object.
                java.lang.Object result = _call.getResultStream().readObject();
                try {
                    return (java.lang.String) result;
                } catch(java.lang.ClassCastException cce) {
                    // Narrowing to String, cached in stringClass, follows a failed cast.
                    result = broker.narrow(result, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    return (java.lang.String) result;
                }
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The call is finished and released only once it exists.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 13: no arguments, boolean result, with the same layout as hasSSLLibraries.
     */
    public boolean isSAPRouterConfigured() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The primitive result is returned directly.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).isSAPRouterConfigured();
            } catch (ClassCastException cce) {
                // There are no parameters, so the lookup uses the name only.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The Boolean is unwrapped to a primitive.
                    return ((java.lang.Boolean) p4_invokeReflect(obj, "isSAPRouterConfigured", _param, _formal)).booleanValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Replicated, and then typed as RemoteException or wrapped under p4_0026.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "isSAPRouterConfigured".
                broker.log("P4 Call exception: Exception in execute <" + "isSAPRouterConfigured" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "isSAPRouterConfigured" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // The context is restored on every exit.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 13 is the index of "isSAPRouterConfigured()".
                _call = p4_newCall(13);
                _call.getOutputStream();
                p4_invoke(_call);
                // The reply is a primitive boolean.
                return _call.getResultStream().readBoolean();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Cleanup is skipped only if p4_newCall failed.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 14: no arguments, String result. It follows getHost step by step.
     */
    public java.lang.String getSAPRoute() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The String is returned from the target as it comes.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getSAPRoute();
            } catch (ClassCastException cce) {
                // Both reflection arrays are empty.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The reflective Object is cast to String.
                    return (java.lang.String) p4_invokeReflect(obj, "getSAPRoute", _param, _formal);
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated and then sorted by type.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "getSAPRoute".
                broker.log("P4 Call exception: Exception in execute <" + "getSAPRoute" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getSAPRoute" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the earlier execution context.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 14 is the index of "getSAPRoute()".
                _call = p4_newCall(14);
                _call.getOutputStream();
                p4_invoke(_call);
                // The result arrives as a plain object.
                java.lang.Object result = _call.getResultStream().readObject();
                try {
                    return (java.lang.String) result;
                } catch(java.lang.ClassCastException cce) {
                    // The fallback narrows to String before the second cast.
                    result = broker.narrow(result, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    return (java.lang.String) result;
                }
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // p4_done runs first, then the input stream is released.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 15: one IRemoteFile argument, no result. It has the same argument path as
     * installSSLLibrary: replicated and narrowed locally, written directly remotely.
     */
    public void saveClientCertificate(com.sap.smd.api.io.IRemoteFile arg0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied before the file is replicated.
                oldState = broker.applyExecContextState(obj);
                // The stream pair is used for the single file argument.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).saveClientCertificate((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)));
                // The direct path returns once the target has received the replicated file.
                return;
            } catch (ClassCastException cce) {
                // The reflective attempt gets its own new stream pair.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // The file is replicated but not narrowed before reflection.
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0)};
                // The parameter type is replicated after the argument on the same pair and cast
                // back to Class.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass))};
                try {
                    // The return value of this void method is ignored.
                    p4_invokeReflect(obj, "saveClientCertificate", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapped and replicated; only a RemoteException is thrown with its own
                    // type.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "saveClientCertificate".
                broker.log("P4 Call exception: Exception in execute <" + "saveClientCertificate" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "saveClientCertificate" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before replication began.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 15 is the index of "saveClientCertificate(com.sap.smd.api.io.IRemoteFile)".
                _call = p4_newCall(15);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The file is written as an object with no local processing.
                _out.writeObject(arg0);
                p4_invoke(_call);
                // The result stream is fetched with nothing read.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Released even when writing the file failed.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 16: one String argument, no result. Locally, the String goes straight to the
     * target. Remotely, it is written as an object and the result stream is fetched without
     * reading.
     */
    public void setAuthenticationType(java.lang.String arg0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied; no stream pair is needed because the argument is a
                // String.
                oldState = broker.applyExecContextState(obj);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).setAuthenticationType(arg0);
                // Return ends the direct path of this void operation.
                return;
            } catch (ClassCastException cce) {
                // The String is placed unreplicated in the argument array.
                java.lang.Object[] _param =  new java.lang.Object[]{arg0};
                // The declared parameter type is String, from the cache.
                java.lang.Class[] _formal =  new java.lang.Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
                try {
                    // Reflection's return value is not used.
                    p4_invokeReflect(obj, "setAuthenticationType", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated and then typed or wrapped.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "setAuthenticationType".
                broker.log("P4 Call exception: Exception in execute <" + "setAuthenticationType" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "setAuthenticationType" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the prior context.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 16 is the index of "setAuthenticationType(java.lang.String)".
                _call = p4_newCall(16);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The String goes onto the call's output stream before p4_invoke.
                _out.writeObject(arg0);
                p4_invoke(_call);
                // Fetched to complete the usual order, with no value read.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The usual cleanup after a void call.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 17: no arguments, String result. It pairs with setAuthenticationType and has the
     * same result handling as getHost.
     */
    public java.lang.String getAuthenticationType() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The String is returned as the target gives it.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getAuthenticationType();
            } catch (ClassCastException cce) {
                // Both reflection arrays are empty.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The Object result is cast to String.
                    return (java.lang.String) p4_invokeReflect(obj, "getAuthenticationType", _param, _formal);
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Replicated before the RemoteException check.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "getAuthenticationType".
                broker.log("P4 Call exception: Exception in execute <" + "getAuthenticationType" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getAuthenticationType" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the saved context.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 17 is the index of "getAuthenticationType()".
                _call = p4_newCall(17);
                _call.getOutputStream();
                p4_invoke(_call);
                // The reply is read as an object.
                java.lang.Object result = _call.getResultStream().readObject();
                try {
                    return (java.lang.String) result;
                } catch(java.lang.ClassCastException cce) {
                    // The fallback narrows to String.
                    result = broker.narrow(result, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    return (java.lang.String) result;
                }
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Finishes and releases the call.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 18: no arguments and no result, the simplest shape here. Nothing is written to the
     * output stream and nothing is read from the result stream, but both are still fetched around
     * p4_invoke.
     */
    public void updateclasspathForSSL() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied even though no arguments need processing.
                oldState = broker.applyExecContextState(obj);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).updateclasspathForSSL();
                // The direct path of the void call ends here.
                return;
            } catch (ClassCastException cce) {
                // There are no parameters, so the lookup uses the name alone.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The reflective return value is discarded.
                    p4_invokeReflect(obj, "updateclasspathForSSL", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated, then thrown as a RemoteException or
                    // wrapped.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "updateclasspathForSSL".
                broker.log("P4 Call exception: Exception in execute <" + "updateclasspathForSSL" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "updateclasspathForSSL" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context on every exit.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 18 is the index of "updateclasspathForSSL()".
                _call = p4_newCall(18);
                // The output stream is requested although empty, as in every remote branch.
                _call.getOutputStream();
                p4_invoke(_call);
                // The result stream is fetched with nothing read.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The standard cleanup for a created call.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 19: no arguments and no result, identical in shape to updateclasspathForSSL.
     */
    public void resetAgentSecretKey() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied before the direct call.
                oldState = broker.applyExecContextState(obj);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).resetAgentSecretKey();
                // Returns after the direct call completes.
                return;
            } catch (ClassCastException cce) {
                // Empty arrays for a parameterless lookup.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The return value is ignored.
                    p4_invokeReflect(obj, "resetAgentSecretKey", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Replicated, then typed or wrapped under p4_0026.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "resetAgentSecretKey".
                broker.log("P4 Call exception: Exception in execute <" + "resetAgentSecretKey" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "resetAgentSecretKey" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the earlier context.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 19 is the index of "resetAgentSecretKey()".
                _call = p4_newCall(19);
                // Fetched even though nothing is written.
                _call.getOutputStream();
                p4_invoke(_call);
                // Fetched with no value read.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // p4_done first, then release.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 20: one boolean argument, no result. The primitive goes straight to a local
     * target, is boxed only for reflection and is written with writeBoolean remotely.
     */
    public void setEncryptionMode(boolean p0) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // No stream pair is needed because the only argument is primitive.
                oldState = broker.applyExecContextState(obj);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).setEncryptionMode(p0);
                // The direct path of the void call ends here.
                return;
            } catch (ClassCastException cce) {
                // The boolean is boxed because reflection takes an Object array.
                java.lang.Object[] _param =  new java.lang.Object[]{new java.lang.Boolean(p0)};
                // Boolean.TYPE makes the lookup match a primitive boolean parameter rather than
                // Boolean.
                java.lang.Class[] _formal =  new java.lang.Class[]{java.lang.Boolean.TYPE};
                try {
                    // The return value is not used.
                    p4_invokeReflect(obj, "setEncryptionMode", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated, then typed or wrapped.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "setEncryptionMode".
                broker.log("P4 Call exception: Exception in execute <" + "setEncryptionMode" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "setEncryptionMode" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before the call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 20 is the index of "setEncryptionMode(boolean)".
                _call = p4_newCall(20);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The boolean is written as a primitive, not as an object.
                _out.writeBoolean(p0);
                p4_invoke(_call);
                // Fetched without reading, as for other void operations.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Cleanup follows whether the write succeeded or not.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 21: no arguments, boolean result, the same pattern as hasSSLLibraries.
     */
    public boolean getAgentSupportsEncryption() throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                oldState = broker.applyExecContextState(obj);
                // The primitive result is returned directly.
                return ((com.sap.smd.api.IManagingConnectionManipulator)obj).getAgentSupportsEncryption();
            } catch (ClassCastException cce) {
                // A parameterless reflective lookup.
                java.lang.Object[] _param =  new java.lang.Object[]{};
                java.lang.Class[] _formal =  new java.lang.Class[]{};
                try {
                    // The Boolean result is unwrapped.
                    return ((java.lang.Boolean) p4_invokeReflect(obj, "getAgentSupportsEncryption", _param, _formal)).booleanValue();
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Replicated before the type check.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "getAgentSupportsEncryption".
                broker.log("P4 Call exception: Exception in execute <" + "getAgentSupportsEncryption" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "getAgentSupportsEncryption" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the saved context.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 21 is the index of "getAgentSupportsEncryption()".
                _call = p4_newCall(21);
                _call.getOutputStream();
                p4_invoke(_call);
                // The reply is a primitive boolean.
                return _call.getResultStream().readBoolean();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // The call is released once it has been created.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Operation 22: an IRemoteFile and a String, with no result. Locally, only the file goes
     * through the stream pair and narrowing, and the String is passed as received. Remotely, both
     * are written as objects in parameter order.
     */
    public void storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile arg0,java.lang.String arg1) throws java.rmi.RemoteException {
        if(isLocal) {
            if(p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote obj = p4remote.delegate();
            java.lang.Object oldState = null;
            try {
                // The context is applied before replication.
                oldState = broker.applyExecContextState(obj);
                // The stream pair serves only the file argument.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                ((com.sap.smd.api.IManagingConnectionManipulator)obj).storeAgentSecretKey((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(_passIn, _passOut, arg0), (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)),arg1);
                // The direct path returns after the target has received the replicated file and
                // the original String.
                return;
            } catch (ClassCastException cce) {
                // A new pair is created for the reflective attempt.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream _passOut = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream _passIn = p4_getReplicateInput(_passOut);
                // Only the file is replicated; the String is placed in the array as received.
                java.lang.Object[] _param =  new java.lang.Object[]{p4_replicateWithStreams(_passIn, _passOut, arg0), arg1};
                // The parameter types mix both styles: IRemoteFile's class is replicated on the
                // pair, while String's comes straight from the cache.
                java.lang.Class[] _formal =  new java.lang.Class[]{(java.lang.Class) p4_replicateWithStreams(_passIn, _passOut, (remoteFileClass == null ? (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass)), stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
                try {
                    // The value returned by this void call is ignored.
                    p4_invokeReflect(obj, "storeAgentSecretKey", _param, _formal);
                    return;
                } catch (java.lang.NoSuchMethodException nsme) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", nsme);
                } catch (java.lang.IllegalAccessException e) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The target's exception is replicated, then typed or wrapped under p4_0026.
                    Throwable exc = (Throwable)p4_replicate(e.getTargetException());
                    if(exc instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException)exc;
                    }
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", exc);
                }
            } catch (java.lang.RuntimeException e) {
                // Logged under "storeAgentSecretKey".
                broker.log("P4 Call exception: Exception in execute <" + "storeAgentSecretKey" + ">", broker.debug);
                broker.log(e, broker.debug);
                throw e;
            } catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <" + "storeAgentSecretKey" + ">", broker.debug);
                broker.log(re, broker.debug);
                throw (java.rmi.RemoteException) p4_replicate(re);
            } finally {
                // Restores the context saved before the call.
                broker.setExecContextState(oldState);
            }
        } else {
            com.sap.engine.services.rmi_p4.Call _call = null;

            try {
                // 22 is the last index in operations,
                // "storeAgentSecretKey(com.sap.smd.api.io.IRemoteFile,java.lang.String)".
                _call = p4_newCall(22);
                com.sap.engine.services.rmi_p4.P4ObjectOutput _out = _call.getOutputStream();
                // The file is written first.
                _out.writeObject(arg0);
                // The String is written second, also as an object.
                _out.writeObject(arg1);
                p4_invoke(_call);
                // Fetched with no value read.
                _call.getResultStream();
            } catch(java.rmi.RemoteException re) {
                throw re;
            } catch(java.lang.Exception e) {
                if((runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException) e;
                }
                // Checked failures are wrapped under p4_0011.
                throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
            } finally {
                // Finishes and releases the call after any outcome.
                if(_call != null) {
                    p4_done(_call);
                    _call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Resolves a class by its fully qualified name for the lazily filled static caches.
     * Class.forName with one argument uses the loader that defined this stub class.
     */
    static java.lang.Class classForName(java.lang.String name) {
        try {
            // Called only when a cache field is still null, so each name is normally looked up
            // once per field.
            return java.lang.Class.forName(name);
        } catch(java.lang.ClassNotFoundException cnfe) {
            // Only the message of the ClassNotFoundException is carried over, with no cause
            // attached. As an Error, it passes the RuntimeException, RemoteException and Exception
            // catch clauses of every method unhandled, while their finally blocks still run.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
