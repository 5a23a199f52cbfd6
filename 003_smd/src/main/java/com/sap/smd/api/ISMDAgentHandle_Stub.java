/*
 * Implements ISMDAgentHandle as a client-side stub on the P4 remote-call layer it inherits from
 * StubImpl. It exposes nine no-argument getters that return String, except getAgentContext, which
 * returns IAgentContext. Each getter checks the inherited isLocal flag. When it is set, the getter
 * calls the object from p4remote.delegate() in the same process, between
 * broker.applyExecContextState and setExecContextState, and falls back to reflection when that
 * object cannot be cast to this interface. Otherwise the getter opens a Call with its operation
 * index, sends no arguments, reads one result object and asks the broker to narrow it when a plain
 * cast fails. The static Class fields are lazy caches shared by all methods and instances.
 */
package com.sap.smd.api;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Relies on the inherited members isLocal, p4remote and broker for the in-process path, and on
 * p4_newCall, p4_invoke, p4_done and p4_replicate for the wire path. All nine getters repeat the
 * same two-path layout, so a change to the error handling of one usually has to be made in each of
 * them.
 */
public class ISMDAgentHandle_Stub extends StubImpl implements ISMDAgentHandle {

    /**
     * Holds the operation names in the order the getters use as call indexes. getHost passes 0 to
     * p4_newCall, getVersion passes 2 and getInstanceNumber passes 8, matching their positions
     * here. Reordering or inserting entries breaks that correspondence, so the p4_newCall
     * arguments must be changed together with this array.
     */
    private final static String[] operations = {"getHost()", "getHostAddress()", "getVersion()", "getId()", "getServerName()", "getHostName()", "getAgentContext()", "getCanonicalHostName()", "getInstanceNumber()"};
    /**
     * Lazily set to String's Class the first time a remote String getter receives an object that
     * is not a String and must be narrowed; it stays null until then. Access is not synchronized,
     * so concurrent first uses may each perform the lookup.
     */
    static Class classString;
    /**
     * Caches RuntimeException's Class. It is filled on the first non-remote failure in any remote
     * path and then decides whether that failure is rethrown unchanged or wrapped.
     */
    static Class classRuntimeException;
    /**
     * Caches IAgentContext's Class, which is read only by getAgentContext, on both local paths and
     * when the remote result needs narrowing.
     */
    static Class classIAgentContext;


    /**
     * Returns the static operations array itself rather than a copy, so every caller receives the
     * same instance.
     */
    public String[] p4_getOperations() {
        return operations;
    }


    /**
     * Uses operation index 0. The local branch returns the delegate's own value. The remote branch
     * returns whatever the server wrote to the result stream, including null, because casting null
     * to String never throws.
     */
    public String getHost() throws RemoteException {
        Object execState = null;
        // When isLocal is set, this branch never reaches the wire code below and always ends in a
        // return or a throw, so the Call code runs only when isLocal is false.
        if (isLocal) {
            if (p4remote == null) {
                // A local stub whose p4remote reference is null fails at once with a
                // NoSuchObjectException and does not try a network call.
                throw new NoSuchObjectException("");
            }
            // delegate() supplies the in-process object that receives the call. It is fetched
            // before the context state is applied, so a failure here happens outside the try and
            // its finally block.
            Remote local_obj = p4remote.delegate();
            try {
                // The returned value is the state that was in effect before, kept so the finally
                // block can restore it. If this call itself throws, execState is still null and
                // null is what the finally block restores.
                execState = broker.applyExecContextState(local_obj);
                // Direct call through the interface. A ClassCastException raised in this statement
                // sends control to the reflective fallback below.
                return ((ISMDAgentHandle)local_obj).getHost();
            } catch (ClassCastException ccastExcp) {
                // Both arrays are empty because getHost takes no parameters. Together with the
                // method name they are all that is passed to p4_invokeReflect, so renaming the
                // interface method means changing this string literal too.
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    // The reflective result is cast straight to String without narrowing, unlike
                    // the remote path further down.
                    return (java.lang.String)p4_invokeReflect(local_obj, "getHost", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    // Each reflection failure becomes a P4RuntimeException that the broker builds
                    // from a fixed code and the cause: p4_0022 for a missing method, p4_0024 for
                    // denied access and p4_0026 for an exception raised by the target.
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    // The target's own exception is unwrapped from InvocationTargetException and
                    // passed through p4_replicate before being examined.
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    // A RemoteException is rethrown as such, so callers see the same checked type
                    // as on the direct path. Any other throwable is wrapped under p4_0026.
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                // Catches runtime exceptions from the direct call only. Exceptions thrown inside
                // the ClassCastException handler above are not seen by this sibling catch, so they
                // leave without this debug log, although the finally block still runs.
                broker.log("P4 Call exception: Exception in execute <getHost>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                // Rethrown unchanged after logging, so the caller gets the original runtime
                // exception type.
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getHost>", broker.debug);
                broker.log(re, broker.debug);
                // Unlike the runtime case, a remote exception is rethrown in the form returned by
                // p4_replicate, which must be a RemoteException for this cast to succeed.
                throw (RemoteException)p4_replicate(re);
            } finally {
                // Restores the saved execution-context state on every exit from the local branch:
                // a normal return, a reflective result or any throw.
                broker.setExecContextState(execState);
            }
        }
        // Declared outside the try so the finally block can tell whether a call was ever created.
        Call call = null;
        try {
            // The index 0 is this method's position in operations.
            call = p4_newCall(0);
            // The output stream is obtained but nothing is written to it, since there are no
            // arguments. The request is still sent by p4_invoke on the next line.
            call.getOutputStream();
            p4_invoke(call);
            // Reads exactly one object from the result stream as the return value.
            Object obj = call.getResultStream().readObject();
            try {
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                // When the object is not a String, the broker narrows it against String's Class,
                // which is looked up once through classForName and then kept in classString.
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            // Caught before the general clause so that a RemoteException, including one from
            // p4_invoke, passes through untouched instead of being wrapped.
            throw re;
        } catch (Exception e) {
            // Unchecked exceptions are rethrown unchanged. The test is isAssignableFrom on the
            // lazily cached RuntimeException Class, which holds for every subclass.
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            // Any remaining checked exception, for example one raised while reading the result
            // stream, is wrapped under p4_0011. As a result, RemoteException is the only checked
            // exception that can leave the remote path.
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            // Runs on every exit where a call was created. p4_done is called before the call's
            // input stream is released.
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Same two-path flow as getHost with operation index 1. The value comes from the delegate
     * in-process, or from the result stream when the stub is remote.
     */
    public String getHostAddress() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                // Sets the execution-context state for the delegate before the direct call. The
                // finally block restores the previous value whichever way the branch ends.
                execState = broker.applyExecContextState(local_obj);
                return ((ISMDAgentHandle)local_obj).getHostAddress();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    // Reflective fallback used when the delegate is not seen as an
                    // ISMDAgentHandle. The literal "getHostAddress" must match the interface
                    // method name.
                    return (java.lang.String)p4_invokeReflect(local_obj, "getHostAddress", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getHostAddress>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getHostAddress>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 1 pairs with "getHostAddress()" in operations.
            call = p4_newCall(1);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            // The null check matters when p4_newCall itself throws. In that case no call exists,
            // and neither p4_done nor releaseInputStream is invoked.
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 2. Apart from the index and the names in the log messages and the reflective
     * lookup, the body is the same as the other String getters.
     */
    public String getVersion() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                execState = broker.applyExecContextState(local_obj);
                // The returned String is passed to the caller as the delegate produced it. Only
                // getAgentContext runs its local result through p4_replicate.
                return ((ISMDAgentHandle)local_obj).getVersion();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    return (java.lang.String)p4_invokeReflect(local_obj, "getVersion", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                // The log message names the method, so a debug trace shows which getter failed.
                // The exception itself is logged separately on the next line.
                broker.log("P4 Call exception: Exception in execute <getVersion>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getVersion>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 2 pairs with "getVersion()" in operations.
            call = p4_newCall(2);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                // A String result needs no narrowing, so for the usual case the classString cache
                // is never filled.
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 3. Exceptions follow the same mapping as getHost: reflection failures become
     * P4RuntimeException codes, and remote failures stay RemoteException.
     */
    public String getId() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                execState = broker.applyExecContextState(local_obj);
                return ((ISMDAgentHandle)local_obj).getId();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    return (java.lang.String)p4_invokeReflect(local_obj, "getId", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    // Reached only for a target exception that, after p4_replicate, is not a
                    // RemoteException, whether checked or unchecked. It is reported as a
                    // P4RuntimeException rather than rethrown directly.
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getId>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getId>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 3 pairs with "getId()" in operations.
            call = p4_newCall(3);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                // If the server returned null, this cast succeeds and the method returns null
                // without asking the broker to narrow.
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 4, with the same local and remote structure as the other String getters.
     */
    public String getServerName() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                // If applyExecContextState throws, the exception reaches the catch clauses with
                // execState still null, and the finally block then restores null.
                execState = broker.applyExecContextState(local_obj);
                return ((ISMDAgentHandle)local_obj).getServerName();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    return (java.lang.String)p4_invokeReflect(local_obj, "getServerName", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getServerName>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getServerName>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 4 pairs with "getServerName()" in operations.
            call = p4_newCall(4);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 5. The remote result is cast to String first and narrowed only when that
     * cast fails.
     */
    public String getHostName() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                execState = broker.applyExecContextState(local_obj);
                return ((ISMDAgentHandle)local_obj).getHostName();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    return (java.lang.String)p4_invokeReflect(local_obj, "getHostName", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getHostName>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getHostName>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 5 pairs with "getHostName()" in operations. If this throws, call stays null
            // and the finally block skips cleanup.
            call = p4_newCall(5);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 6, and the only getter whose result is not a String. On both local paths it
     * passes the result through p4_replicate and then narrows it to IAgentContext, while the
     * remote path only casts or narrows.
     */
    public com.sap.smd.api.IAgentContext getAgentContext() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                execState = broker.applyExecContextState(local_obj);
                // The cast is stored in a local variable first. A ClassCastException from it, or
                // from the statement after it, sends control to the reflective fallback.
                ISMDAgentHandle ismdah = (ISMDAgentHandle)local_obj;
                // Returns the narrowed result of p4_replicate rather than the delegate's result
                // directly. The IAgentContext Class is looked up once and cached in
                // classIAgentContext.
                return (com.sap.smd.api.IAgentContext)broker.narrow(p4_replicate(ismdah.getAgentContext()), classIAgentContext == null ? classIAgentContext = classForName("com.sap.smd.api.IAgentContext") : classIAgentContext);
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    // The reflective fallback applies the same replicate-then-narrow step to the
                    // reflected result, so both local routes hand back results in the same form.
                    return (com.sap.smd.api.IAgentContext)broker.narrow(p4_replicate(p4_invokeReflect(local_obj, "getAgentContext", attrs ,paramTypes)), classIAgentContext == null ? classIAgentContext = classForName("com.sap.smd.api.IAgentContext") : classIAgentContext);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getAgentContext>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getAgentContext>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 6 pairs with "getAgentContext()" in operations.
            call = p4_newCall(6);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                // On the remote path the result is not passed through p4_replicate. A direct cast
                // is tried first, and narrowing is used only if it fails.
                return (com.sap.smd.api.IAgentContext)obj;
            } catch (ClassCastException castEx) {
                // Narrows against the cached IAgentContext Class, the same Class used by the local
                // branch above.
                return (com.sap.smd.api.IAgentContext)broker.narrow(obj, classIAgentContext == null ? classIAgentContext = classForName("com.sap.smd.api.IAgentContext") : classIAgentContext);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 7, with the same structure and error mapping as the other String getters.
     */
    public String getCanonicalHostName() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                execState = broker.applyExecContextState(local_obj);
                // The direct call and the reflective fallback below both return the delegate's
                // String without narrowing.
                return ((ISMDAgentHandle)local_obj).getCanonicalHostName();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    return (java.lang.String)p4_invokeReflect(local_obj, "getCanonicalHostName", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getCanonicalHostName>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getCanonicalHostName>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 7 pairs with "getCanonicalHostName()" in operations.
            call = p4_newCall(7);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            // Wrapping here turns checked failures, such as a problem while reading the result,
            // into unchecked P4RuntimeExceptions, so this getter's signature can stay limited to
            // RemoteException.
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Operation index 8, the last entry of the nine-element operations array.
     */
    public String getInstanceNumber() throws RemoteException {
        Object execState = null;
        if (isLocal) {
            if (p4remote == null) {
                throw new NoSuchObjectException("");
            }
            Remote local_obj = p4remote.delegate();
            try {
                execState = broker.applyExecContextState(local_obj);
                // The execution-context state applied above stays in effect for this direct call
                // and is restored in the finally block.
                return ((ISMDAgentHandle)local_obj).getInstanceNumber();
            } catch (ClassCastException ccastExcp) {
                Object[] attrs = new Object[] {
                    
                };
                Class[] paramTypes = new Class[] {
                };
                try {
                    return (java.lang.String)p4_invokeReflect(local_obj, "getInstanceNumber", attrs ,paramTypes);
                } catch (java.lang.NoSuchMethodException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                } catch (java.lang.IllegalAccessException e1) {
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                } catch (java.lang.reflect.InvocationTargetException e1) {
                    Throwable tr = (Throwable)p4_replicate(e1.getTargetException());
                    if (tr instanceof RemoteException) {
                        throw (RemoteException)tr;
                    }
                    throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (RuntimeException localRuntimeExc) {
                broker.log("P4 Call exception: Exception in execute <getInstanceNumber>", broker.debug);
                broker.log(localRuntimeExc, broker.debug);
                throw localRuntimeExc;
            } catch (RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <getInstanceNumber>", broker.debug);
                broker.log(re, broker.debug);
                throw (RemoteException)p4_replicate(re);
            } finally {
                broker.setExecContextState(execState);
            }
        }
        Call call = null;
        try {
            // Index 8 pairs with "getInstanceNumber()", the last position in operations.
            call = p4_newCall(8);
            call.getOutputStream();
            p4_invoke(call);
            Object obj = call.getResultStream().readObject();
            try {
                return (java.lang.String)obj;
            } catch (ClassCastException castEx) {
                return (java.lang.String)broker.narrow(obj, classString == null ? classString = classForName("java.lang.String") : classString);
            }
        } catch (RemoteException re) {
            throw re;
        } catch (Exception e) {
            if ((classRuntimeException == null ? classRuntimeException = classForName("java.lang.RuntimeException") : classRuntimeException).isAssignableFrom(e.getClass())) {
                throw (RuntimeException)e;
            }
            throw (P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0011", e);
        } finally {
            if (call != null) {
                p4_done(call);
                call.releaseInputStream();
            }
        }
    }

    /**
     * Resolves a class by name with single-argument Class.forName, which uses the class loader
     * that defined this stub. The getters pass only the names of String, RuntimeException and
     * IAgentContext.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Rethrows as NoClassDefFoundError, an Error, so the getters' catch (Exception)
            // clauses do not catch it and it reaches the caller after their finally blocks run.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
