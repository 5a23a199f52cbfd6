/*
 * Forwards receiveUnbindActionEvent to a target object along one of two paths chosen by the
 * inherited isLocal flag. On the local path it calls the in-process delegate directly, with a
 * reflective call by name as fallback. On the remote path it sends a call numbered 0 through a
 * Call object. Failures on both paths end as RuntimeExceptions, most wrapped by the broker under a
 * p4 error key.
 */
package com.sap.smd.api.util;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

public class ISMDJNDIObject_Stub extends StubImpl implements ISMDJNDIObject {
    /**
     * The single operation sits at index 0, the number the remote branch passes to p4_newCall.
     */
    private static final String[] operations = {
        "receiveUnbindActionEvent()"
    };

    public String[] p4_getOperations() {
        return operations;
    }

    public void receiveUnbindActionEvent() {

        Object execContextState = null;

        if (isLocal) {
            if (p4remote == null) {
                        // Without a local target there is nothing to call, so error p4_0020 is
                        // raised.
                        throw (P4RuntimeException) broker.getException(1,"p4_0020",null);
                    }
            Remote p4remote_;
            try {
                p4remote_ = (Remote) p4remote.delegate();
            } catch (NoSuchObjectException exc) {
                        throw (P4RuntimeException) broker.getException(1,"p4_0020", exc);
                    }

           try {
                    // The previous context state is kept so the finally block can restore it.
                    execContextState = broker.applyExecContextState(p4remote_);
                ((ISMDJNDIObject) (p4remote_)).receiveUnbindActionEvent();
            } catch (java.lang.ClassCastException pconvExc) {
                    // If the delegate cannot be cast to ISMDJNDIObject, the method is found by
                    // name through reflection, with empty argument and type arrays.
                    Object[] p4stubParameters = new Object[ 0 ];
                    Class[] p4stubParameterTypes = new Class[ 0 ];
                    try {
                        p4_invokeReflect(p4remote_,"receiveUnbindActionEvent", p4stubParameters, p4stubParameterTypes);
                    } catch (java.lang.NoSuchMethodException e) {
                        throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0022", e);
                    } catch (IllegalAccessException e) {
                        throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0024", e);
                    } catch (InvocationTargetException e) {
                        Throwable e1 = (Throwable) p4_replicate(e.getTargetException());
                        throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0026", e1);
                    }
            } catch (RuntimeException exn) {
                    // Runtime exceptions are logged at debug level and rethrown unchanged.
                    broker.log("P4 Call exception: Exception in execute <receiveUnbindActionEvent>",P4ObjectBroker.debug);
                    broker.log(exn,P4ObjectBroker.debug);
                throw exn;
            } finally {
                    broker.setExecContextState(execContextState);
            }

        } else {
            Call c = null;
            try {
                c = p4_newCall(0);
                // The operation has no arguments and no result, so nothing is written to or read
                // from these streams.
                c.getOutputStream();

                p4_invoke(c);
                c.getResultStream();
            } catch (Exception e) {
                // RuntimeException is resolved once and cached; runtime exceptions pass through,
                // all others become p4_0011.
                if (((runtimeExceptionClass==null)?(runtimeExceptionClass = classForName("java.lang.RuntimeException")):runtimeExceptionClass).isAssignableFrom (e.getClass())) {
                    throw (RuntimeException)e;
                }
                throw (P4RuntimeException)P4ObjectBroker.init().getException(1,"p4_0011", e);
            } finally {
                // c stays null when p4_newCall fails, leaving nothing to release.
                if (c != null) {
                    p4_done(c);
                    c.releaseInputStream();
                }
            }
        }
    }

    static Class runtimeExceptionClass;
    static Class classForName(String c) {
        try {
            return Class.forName(c);
        } catch(ClassNotFoundException e) {
            // A missing class is reported as an Error, not a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
