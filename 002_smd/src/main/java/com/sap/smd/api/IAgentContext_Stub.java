package com.sap.smd.api;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;
import com.sap.engine.services.rmi_p4.StubImpl;

/**
 * isLocal, p4remote, broker and every p4_ helper used below come from StubImpl, so all state a
 * method reads besides its arguments and the static Class caches lives in that base class.
 */
public class IAgentContext_Stub extends StubImpl implements IAgentContext {

    /**
     * Each method passes its own position in this array to p4_newCall: shutdown uses 0,
     * configure(java.util.Properties) 1, configure(com.sap.smd.api.IAgentConfiguration) 2, and so
     * on up to stopApplications at 17. Inserting, removing or reordering an entry therefore means
     * renumbering every p4_newCall argument from that point on. The two configure entries share a
     * name and differ only in their parameter types.
     */
    private static final String[] operations = new String[]{
        "shutdown()",
        "configure(java.util.Properties)",
        "configure(com.sap.smd.api.IAgentConfiguration)",
        "getApplications()",
        "offlineRemoveApplication(java.lang.String,java.lang.String)",
        "getRuntimeStatus()",
        "getConnectionSettings()",
        "getApplicationInfo()",
        "getApplicationInfos()",
        "getService(java.lang.String)",
        "offlineDeployApplication(com.sap.smd.api.io.IRemoteFile)",
        "reconnect()",
        "offlineDeployApplicationConfiguration(com.sap.smd.api.io.IRemoteFile)",
        "getSupportedFeatures()",
        "getExtendedInformation()",
        "getExtendedPropertyInformation(java.lang.String)",
        "startApplications()",
        "stopApplications()",
    };

    /**
     * Returns the static table itself rather than a copy, so every stub instance and every caller
     * see the same array object.
     */
    public java.lang.String[] p4_getOperations() {
        return operations;
    }

    /**
     * Forwards shutdown, which takes no arguments and returns nothing. The other seventeen methods
     * follow this same layout and differ only in how they marshal arguments, handle the result,
     * and which declared exceptions they let through unwrapped.
     */
    public void shutdown()throws java.rmi.RemoteException{
        // remote stays null on the remote branch. state stays null until applyExecContextState
        // returns, so if that call itself throws, the finally block hands null back to
        // setExecContextState.
        java.rmi.Remote remote = null;
        Object state = null;
        // Read once per invocation: true means calling the object returned by p4remote.delegate(),
        // false means sending call number 0 through p4_newCall.
        if(isLocal) {
            // With no p4remote there is nothing to delegate to, so the method fails at once with
            // an empty-message NoSuchObjectException, a RemoteException subtype, before any
            // context state is applied or restored.
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // The delegate is fetched again on every invocation instead of being kept in a field
            // of this stub.
            remote = p4remote.delegate();
            // Everything from applying the context state to the reflective fallback sits in one
            // try, so the finally below restores the saved state on every exit: a normal return, a
            // rethrow, or an exception thrown out of one of the catch blocks.
            try {
                // applyExecContextState is given the delegate and returns the state to put back
                // later; it runs before the delegate is called and is always paired with
                // setExecContextState in the finally.
                state = broker.applyExecContextState(remote);
                ((IAgentContext) remote).shutdown();
                // The direct call returned normally, so the reflective fallback is skipped; the
                // finally still restores the context state.
                return;
            }catch(ClassCastException cce) {
                // Reached when a ClassCastException escapes the direct call, as happens when the
                // delegate's class does not implement the IAgentContext type this stub sees. The
                // method is then looked up by name with an empty parameter type list and called
                // through p4_invokeReflect.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // shutdown is void, so whatever p4_invokeReflect returns is dropped; its
                    // failures are sorted by the three catches that follow.
                    p4_invokeReflect(remote, "shutdown", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    // No matching shutdown method was found on the delegate; the broker builds a
                    // P4RuntimeException with a fixed code. Exceptions thrown from these nested
                    // catches leave through the outer try's finally only, because the sibling
                    // catch clauses for RuntimeException and RemoteException do not catch what
                    // another catch clause throws, so none of them is logged.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    // The method was found but could not be reached reflectively; it is wrapped
                    // the same way, with a different fixed code.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The delegate's own shutdown threw. Its exception is unwrapped from
                    // InvocationTargetException and passed through p4_replicate before its type is
                    // tested, so a RemoteException reaches the caller as that type, while anything
                    // else, even a RuntimeException or an Error, is wrapped with a third fixed
                    // code. The direct path, by contrast, lets RuntimeException through unwrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // A RuntimeException from the direct call, including one thrown by
                // applyExecContextState, is logged at the broker's debug level and rethrown as is.
                // A ClassCastException never arrives here because its own catch clause comes
                // first.
                broker.log("P4 Call exception: Exception in execute <shutdown>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // A RemoteException from the delegate is logged the same way, but the caller
                // receives the object p4_replicate returns for it rather than the one the delegate
                // threw.
                broker.log("P4 Call exception: Exception in execute <shutdown>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Puts back the state saved before the call, on every path out of the local
                // branch, including after a thrown exception.
                broker.setExecContextState(state);
            }

        }else {
            // call stays null if p4_newCall throws, which tells the finally that there is no call
            // to finish or release.
            Call call = null;
            try {
                // 0 is the position of "shutdown()" in operations.
                call = p4_newCall(0);
                // The output stream is fetched even though shutdown writes nothing; every remote
                // branch here runs the same sequence of p4_newCall, getOutputStream, p4_invoke and
                // getResultStream.
                call.getOutputStream();
                // Arguments must all be written before p4_invoke, and the reply is only taken from
                // getResultStream after it.
                p4_invoke(call);
                // The result stream is obtained but not read, because shutdown returns nothing.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // RemoteException is matched before the general Exception clause, so it reaches
                // the caller exactly as thrown, without wrapping or replication.
                throw re;
            }catch(java.lang.Exception e) {
                // The Class for RuntimeException is loaded once through classForName and cached in
                // a static field used by every method of every instance.
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // isAssignableFrom is true for RuntimeException and every subclass, so an
                // IllegalStateException, for example, is rethrown unchanged, while a checked
                // exception other than RemoteException falls to the else branch.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Checked exceptions other than RemoteException become a P4RuntimeException
                    // built by the broker with a fixed code, so RemoteException is the only
                    // checked exception this method lets out. Errors are not Exceptions, are not
                    // caught here, and propagate unchanged after the finally runs.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Only a call that was actually created is finished: p4_done runs first, then the
                // call's input stream is released, on both the normal and the failing path.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Hands a Properties object to the agent, operation 1. The local branch replicates and narrows
     * the argument before the delegate sees it; the remote branch serializes it with writeObject.
     */
    public void configure(java.util.Properties properties)throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        // Same local-or-remote split as shutdown; only argument handling differs.
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            remote = p4remote.delegate();
            try {
                // Context state is applied before the replicate streams are created, so the
                // replication below and the delegate call both happen under the applied state.
                state = broker.applyExecContextState(remote);
                // A new stream pair is made for each call; the input side is built from the output
                // side, so ro has to exist first.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                // The argument is replicated through this pair and narrowed to Properties, with
                // propertiesClass loaded on first use, and the narrowed object is what the
                // delegate receives.
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                ((IAgentContext) remote).configure((java.util.Properties)broker.narrow(p4_replicateWithStreams(ri, ro, properties), 
                    (propertiesClass == null)?(propertiesClass = classForName("java.util.Properties")):propertiesClass));
                // After a successful direct call the fallback below is skipped.
                return;
            }catch(ClassCastException cce) {
                // The streams from the try block are out of scope in this catch, so the reflective
                // path makes its own pair.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                // The argument is replicated through the new pair but, unlike the direct call, not
                // narrowed before it is handed to reflection.
                java.lang.Object[] parameters = new Object[]{(Object)p4_replicateWithStreams(ri, ro, properties)};
                // The parameter Class goes through p4_replicateWithStreams too, so the method
                // lookup uses whatever Class object that helper returns for java.util.Properties
                // rather than this stub's cached one.
                java.lang.Class[] classes = new Class[]{(Class)p4_replicateWithStreams(ri, ro, (propertiesClass == null)?
                    (propertiesClass = classForName("java.util.Properties")):propertiesClass)};
                try {
                    // Both configure overloads share the name, so the one-element parameter type
                    // array is what separates this lookup from the IAgentConfiguration overload.
                    p4_invokeReflect(remote, "configure", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    // configure with a Properties parameter was not found on the delegate.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    // The configure method exists but could not be called reflectively.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // Replicated before testing; a RemoteException is rethrown as that type, any
                    // other target exception is wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Both configure overloads log under the same name, so this line alone does not
                // tell which of the two failed.
                broker.log("P4 Call exception: Exception in execute <configure>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged, then the replicated form of the RemoteException is thrown.
                broker.log("P4 Call exception: Exception in execute <configure>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the context state on every exit from the local branch.
                broker.setExecContextState(state);
            }

        }else {
            // oo is needed only here, on the remote branch, to write the argument.
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // Index 1 selects the Properties overload of configure; the IAgentConfiguration
                // overload is 2.
                call = p4_newCall(1);
                oo = call.getOutputStream();
                // Written as passed; nothing in this stub checks it for null first.
                oo.writeObject(properties);
                // The argument must already be on the output stream when the call is sent.
                p4_invoke(call);
                // configure is void, so nothing is read from the result stream.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Passed through as thrown.
                throw re;
            }catch(java.lang.Exception e) {
                // The RuntimeException Class is shared with every other method's cache check.
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Wraps checked non-remote failures, such as one from writeObject, into a
                    // P4RuntimeException.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Only a created call is finished and released.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Sends an IAgentConfiguration, operation 2. Flow matches the Properties overload except that
     * the argument is narrowed to IAgentConfiguration, whose Class is cached in
     * agentConfigurationClass.
     */
    public void configure(com.sap.smd.api.IAgentConfiguration configuration)throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            // Without p4remote there is no delegate; NoSuchObjectException is thrown before the
            // try.
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            remote = p4remote.delegate();
            try {
                // Saved state is restored by the finally block of this try.
                state = broker.applyExecContextState(remote);
                // Each call uses its own replicate stream pair for the configuration object.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                ((IAgentContext) remote).configure((com.sap.smd.api.IAgentConfiguration)broker.narrow(p4_replicateWithStreams(ri, ro, configuration), 
                    (agentConfigurationClass == null)?(agentConfigurationClass = classForName("com.sap.smd.api.IAgentConfiguration")):agentConfigurationClass));
                // The direct call succeeded, so no reflective retry happens.
                return;
            }catch(ClassCastException cce) {
                // New streams, since the pair from the try block cannot be reached here.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                // The configuration is replicated, not narrowed, on this path.
                java.lang.Object[] parameters = new Object[]{(Object)p4_replicateWithStreams(ri, ro, configuration)};
                // The IAgentConfiguration Class is replicated through the same pair as the
                // argument, so parameters and classes both come from one stream pair.
                java.lang.Class[] classes = new Class[]{(Class)p4_replicateWithStreams(ri, ro, (agentConfigurationClass == null)?
                    (agentConfigurationClass = classForName("com.sap.smd.api.IAgentConfiguration")):agentConfigurationClass)};
                try {
                    // The IAgentConfiguration parameter type keeps this lookup from matching the
                    // Properties overload.
                    p4_invokeReflect(remote, "configure", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The target exception is replicated first, so the instanceof test below looks
                    // at the replicated object.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged under the shared configure name and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <configure>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // The caller gets the replicated RemoteException.
                broker.log("P4 Call exception: Exception in execute <configure>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores context state for either outcome.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // 2 is the position of "configure(com.sap.smd.api.IAgentConfiguration)" in
                // operations.
                call = p4_newCall(2);
                oo = call.getOutputStream();
                // Written to the call as passed; no replication or narrowing happens on the remote
                // branch before sending.
                oo.writeObject(configuration);
                p4_invoke(call);
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // A RemoteException from the call is rethrown as is.
                throw re;
            }catch(java.lang.Exception e) {
                // Lazy load of the RuntimeException Class, if no earlier call has done it.
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Checked failures other than RemoteException become P4RuntimeException.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // p4_done, then releaseInputStream, for any call that was created.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns the agent's applications as a String array, operation 3. The reflective and remote
     * paths narrow the reply to String[] using the descriptor [Ljava.lang.String;, the form
     * Class.forName accepts for array classes.
     */
    public java.lang.String[] getApplications()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // The delegate is fetched before the try, so its absence is never logged as a call
            // failure.
            remote = p4remote.delegate();
            try {
                // The state is applied before the delegate runs; the finally restores it after the
                // return value has been produced.
                state = broker.applyExecContextState(remote);
                // The delegate's array is returned from inside the try, so setExecContextState in
                // the finally runs after this value is computed but before the caller gets it.
                return (java.lang.String[])((IAgentContext) remote).getApplications();
            }catch(ClassCastException cce) {
                // Empty argument and type arrays: getApplications takes no parameters.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // p4_invokeReflect returns the result as a plain Object, which is then
                    // replicated and narrowed.
                    java.lang.Object ob = p4_invokeReflect(remote, "getApplications", parameters, classes);
                    // stringArrayClass is loaded on first use and shared with the remote branch
                    // below.
                    return (String[])broker.narrow(p4_replicate(ob), 
                        (stringArrayClass == null)?(stringArrayClass = classForName("[Ljava.lang.String;")):stringArrayClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // A RemoteException thrown by the delegate keeps its type; other failures are
                    // wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged at debug level and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <getApplications>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Rethrown in replicated form after logging.
                broker.log("P4 Call exception: Exception in execute <getApplications>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Runs whether the delegate returned or threw.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 3 is "getApplications()".
                call = p4_newCall(3);
                call.getOutputStream();
                p4_invoke(call);
                // The reply object is read after p4_invoke; a null reply is returned as null
                // because casting null never fails.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // A plain cast is tried first; broker.narrow is consulted only when the object
                    // is not already a String[].
                    return (java.lang.String[])ob;
                }catch(ClassCastException cce) {
                    // narrow's result is cast again; if that cast fails, the ClassCastException
                    // leaves the inner catch, reaches the outer catch for Exception and, being a
                    // RuntimeException, is rethrown unwrapped.
                    return (java.lang.String[])broker.narrow(ob, 
                        (stringArrayClass == null)?(stringArrayClass = classForName("[Ljava.lang.String;")):stringArrayClass);
                }
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through unchanged.
                throw re;
            }catch(java.lang.Exception e) {
                // Same lazy RuntimeException Class lookup as the other remote branches.
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Any checked exception other than RemoteException is wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Ends the call and releases its input stream once the result has been read or the
                // call has failed.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Takes two strings and returns nothing, operation 4. Neither local path replicates the
     * strings; they reach the delegate or the reflective call exactly as passed, while the remote
     * branch writes them in order.
     */
    public void offlineRemoveApplication(java.lang.String first, java.lang.String second)throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate lookup happens only once p4remote is known to be set.
            remote = p4remote.delegate();
            try {
                // Context state is applied before the two strings are handed to the delegate.
                state = broker.applyExecContextState(remote);
                ((IAgentContext) remote).offlineRemoveApplication(first, second);
                // Direct call done; the reflective fallback is not tried.
                return;
            }catch(ClassCastException cce) {
                // Arguments go into the reflective call as received, in declaration order.
                java.lang.Object[] parameters = new Object[]{first, second};
                // Both parameter types are String; the first ternary fills stringClass if it is
                // still null, so the second, evaluated left to right, finds it set and uses the
                // same Class.
                java.lang.Class[] classes = new Class[]{(stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass, (stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass};
                try {
                    // Looked up with two String parameters; a delegate method with other parameter
                    // types is not matched.
                    p4_invokeReflect(remote, "offlineRemoveApplication", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // Unwrapped and replicated, then either rethrown as RemoteException or
                    // wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged with the operation name and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <offlineRemoveApplication>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                broker.log("P4 Call exception: Exception in execute <offlineRemoveApplication>", broker.debug);
                broker.log(re, broker.debug);
                // Caller receives the replicated RemoteException.
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the state from applyExecContextState.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // Index 4 is "offlineRemoveApplication(java.lang.String,java.lang.String)".
                call = p4_newCall(4);
                oo = call.getOutputStream();
                // Written in parameter order: first here, second on the next line.
                oo.writeObject(first);
                oo.writeObject(second);
                // Sent only after both strings are on the stream.
                p4_invoke(call);
                // void operation: the result stream is fetched but not read.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Remote failures reach the caller unchanged.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked exceptions are rethrown without wrapping.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures are wrapped into P4RuntimeException.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Call resources are freed only if p4_newCall succeeded.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns an IAgentStatus, operation 5. Locally, both the direct and the reflective result
     * pass through p4_replicate and are narrowed to IAgentStatus; the remote branch reads the
     * reply and narrows only when a plain cast fails.
     */
    public com.sap.smd.api.IAgentStatus getRuntimeStatus()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // The delegate is fetched after the null check on p4remote.
            remote = p4remote.delegate();
            try {
                // State applied before the delegate's getRuntimeStatus runs.
                state = broker.applyExecContextState(remote);
                // The delegate's status is replicated and then narrowed, with agentStatusClass
                // loaded once and reused by the reflective and remote branches.
                return (com.sap.smd.api.IAgentStatus)broker.narrow(p4_replicate(((IAgentContext) remote).getRuntimeStatus()), 
                    (agentStatusClass == null)?(agentStatusClass = classForName("com.sap.smd.api.IAgentStatus")):agentStatusClass);
            }catch(ClassCastException cce) {
                // getRuntimeStatus has no parameters, so both arrays are empty.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // The reflective result arrives as an Object.
                    java.lang.Object ob = p4_invokeReflect(remote, "getRuntimeStatus", parameters, classes);
                    // Replicated and narrowed exactly as on the direct path.
                    return (com.sap.smd.api.IAgentStatus)broker.narrow(p4_replicate(ob), 
                        (agentStatusClass == null)?(agentStatusClass = classForName("com.sap.smd.api.IAgentStatus")):agentStatusClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // A RemoteException from the delegate is rethrown as that type; anything else
                    // is wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged at debug level, rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <getRuntimeStatus>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged and rethrown in replicated form.
                broker.log("P4 Call exception: Exception in execute <getRuntimeStatus>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the saved context state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 5 is "getRuntimeStatus()".
                call = p4_newCall(5);
                call.getOutputStream();
                p4_invoke(call);
                // The status object is read from the result stream after the call is sent.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // A null status, or one that is already an IAgentStatus, is returned by this
                    // cast.
                    return (com.sap.smd.api.IAgentStatus)ob;
                }catch(ClassCastException cce) {
                    // Any other object is passed to broker.narrow, and the result must cast to
                    // IAgentStatus or a ClassCastException propagates unwrapped.
                    return (com.sap.smd.api.IAgentStatus)broker.narrow(ob, 
                        (agentStatusClass == null)?(agentStatusClass = classForName("com.sap.smd.api.IAgentStatus")):agentStatusClass);
                }
            }catch(java.rmi.RemoteException re) {
                // RemoteException passes through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures are rethrown as they are.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Checked non-remote failures become P4RuntimeException.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Finishes and releases the call after the status has been read.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns an IManagingConnectionManipulator, operation 6, handled like getRuntimeStatus but
     * narrowed to IManagingConnectionManipulator, whose Class is cached in
     * managingConnectionManipulatorClass.
     */
    public com.sap.smd.api.IManagingConnectionManipulator getConnectionSettings()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // The delegate comes from p4remote, which was just checked.
            remote = p4remote.delegate();
            try {
                // Applied before the delegate call; restored in the finally.
                state = broker.applyExecContextState(remote);
                // The returned settings are replicated and narrowed before they leave the try, so
                // the context state is restored only afterwards.
                return (com.sap.smd.api.IManagingConnectionManipulator)broker.narrow(p4_replicate(((IAgentContext) remote).getConnectionSettings()), 
                    (managingConnectionManipulatorClass == null)?(managingConnectionManipulatorClass = classForName("com.sap.smd.api.IManagingConnectionManipulator")):managingConnectionManipulatorClass);
            }catch(ClassCastException cce) {
                // No parameters, so empty arrays.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // Reflective call of getConnectionSettings on the delegate.
                    java.lang.Object ob = p4_invokeReflect(remote, "getConnectionSettings", parameters, classes);
                    // Same replicate-then-narrow treatment as on the direct path.
                    return (com.sap.smd.api.IManagingConnectionManipulator)broker.narrow(p4_replicate(ob), 
                        (managingConnectionManipulatorClass == null)?(managingConnectionManipulatorClass = classForName("com.sap.smd.api.IManagingConnectionManipulator")):managingConnectionManipulatorClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The target exception is replicated and sorted: RemoteException kept,
                    // everything else wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown as is.
                broker.log("P4 Call exception: Exception in execute <getConnectionSettings>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Replicated RemoteException thrown after logging.
                broker.log("P4 Call exception: Exception in execute <getConnectionSettings>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Context state restored on every exit.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 6 is "getConnectionSettings()".
                call = p4_newCall(6);
                call.getOutputStream();
                p4_invoke(call);
                // Reply read after the call completes.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // Cast first; narrowing is the fallback when the object is not already of this
                    // type.
                    return (com.sap.smd.api.IManagingConnectionManipulator)ob;
                }catch(ClassCastException cce) {
                    // narrow converts the reply to IManagingConnectionManipulator; a failing cast
                    // afterwards is rethrown unwrapped.
                    return (com.sap.smd.api.IManagingConnectionManipulator)broker.narrow(ob, 
                        (managingConnectionManipulatorClass == null)?(managingConnectionManipulatorClass = classForName("com.sap.smd.api.IManagingConnectionManipulator")):managingConnectionManipulatorClass);
                }
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked exceptions are not wrapped.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures are wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Releases the call after the reply has been read.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns an IApplicationInfo array, operation 7. It uses the descriptor
     * [Lcom.sap.smd.api.deploy.IApplicationInfo; cached in iApplicationInfoArrayClass, separate
     * from getApplicationInfos, which returns the ApplicationInfo array class.
     */
    public com.sap.smd.api.deploy.IApplicationInfo[] getApplicationInfo()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate obtained after the p4remote check.
            remote = p4remote.delegate();
            try {
                // Applied before the call; the finally restores it.
                state = broker.applyExecContextState(remote);
                // The delegate's array is replicated and narrowed to the IApplicationInfo array
                // class before being returned.
                return (com.sap.smd.api.deploy.IApplicationInfo[])broker.narrow(p4_replicate(((IAgentContext) remote).getApplicationInfo()), 
                    (iApplicationInfoArrayClass == null)?(iApplicationInfoArrayClass = 
                        classForName("[Lcom.sap.smd.api.deploy.IApplicationInfo;")):iApplicationInfoArrayClass);
            }catch(ClassCastException cce) {
                // getApplicationInfo has no parameters.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // Reflective invocation of the same name with no parameter types.
                    java.lang.Object ob = p4_invokeReflect(remote, "getApplicationInfo", parameters, classes);
                    // Narrowed to the same cached array class as the direct path.
                    return (com.sap.smd.api.deploy.IApplicationInfo[])broker.narrow(p4_replicate(ob), 
                        (iApplicationInfoArrayClass == null)?(iApplicationInfoArrayClass = 
                            classForName("[Lcom.sap.smd.api.deploy.IApplicationInfo;")):iApplicationInfoArrayClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // Replicated target exception is sorted into RemoteException or a wrapped
                    // failure.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged at debug level and rethrown.
                broker.log("P4 Call exception: Exception in execute <getApplicationInfo>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Rethrown in replicated form.
                broker.log("P4 Call exception: Exception in execute <getApplicationInfo>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the execution-context state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 7 is "getApplicationInfo()".
                call = p4_newCall(7);
                call.getOutputStream();
                p4_invoke(call);
                // The array is read from the result stream.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // A plain cast succeeds for null or for an object that already is an
                    // IApplicationInfo array.
                    return (com.sap.smd.api.deploy.IApplicationInfo[])ob;
                }catch(ClassCastException cce) {
                    // Otherwise narrow is asked for the IApplicationInfo array class loaded from
                    // its descriptor.
                    return (com.sap.smd.api.deploy.IApplicationInfo[])broker.narrow(ob, 
                        (iApplicationInfoArrayClass == null)?(iApplicationInfoArrayClass = 
                            classForName("[Lcom.sap.smd.api.deploy.IApplicationInfo;")):iApplicationInfoArrayClass);
                }
            }catch(java.rmi.RemoteException re) {
                // RemoteException passes through unchanged.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures keep their type.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Checked failures other than RemoteException are wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // p4_done and stream release, if a call was created.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns an ApplicationInfo array, operation 8, through the same steps as getApplicationInfo
     * but narrowed to the ApplicationInfo array class kept in applicationInfoArrayClass.
     */
    public com.sap.smd.api.deploy.ApplicationInfo[] getApplicationInfos()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // The delegate is looked up only after p4remote proved non-null.
            remote = p4remote.delegate();
            try {
                // State applied for the duration of the delegate call.
                state = broker.applyExecContextState(remote);
                // Replicated and narrowed to the ApplicationInfo array class; a cast failure here
                // routes to the reflective branch.
                return (com.sap.smd.api.deploy.ApplicationInfo[])broker.narrow(p4_replicate(((IAgentContext) remote).getApplicationInfos()), 
                    (applicationInfoArrayClass == null)?(applicationInfoArrayClass = 
                        classForName("[Lcom.sap.smd.api.deploy.ApplicationInfo;")):applicationInfoArrayClass);
            }catch(ClassCastException cce) {
                // No parameters for getApplicationInfos.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // Reflective call by the plural name, not to be confused with
                    // getApplicationInfo.
                    java.lang.Object ob = p4_invokeReflect(remote, "getApplicationInfos", parameters, classes);
                    // Narrowed with the ApplicationInfo array class, the same one the remote
                    // branch uses.
                    return (com.sap.smd.api.deploy.ApplicationInfo[])broker.narrow(p4_replicate(ob), 
                        (applicationInfoArrayClass == null)?(applicationInfoArrayClass = 
                            classForName("[Lcom.sap.smd.api.deploy.ApplicationInfo;")):applicationInfoArrayClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The unwrapped, replicated exception decides between rethrow and wrapping.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <getApplicationInfos>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Replicated RemoteException goes to the caller.
                broker.log("P4 Call exception: Exception in execute <getApplicationInfos>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Context state restored.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 8 is "getApplicationInfos()".
                call = p4_newCall(8);
                call.getOutputStream();
                p4_invoke(call);
                // Array read from the reply.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // Direct cast covers null and correctly typed replies.
                    return (com.sap.smd.api.deploy.ApplicationInfo[])ob;
                }catch(ClassCastException cce) {
                    // Other replies go through broker.narrow to the ApplicationInfo array class.
                    return (com.sap.smd.api.deploy.ApplicationInfo[])broker.narrow(ob, 
                        (applicationInfoArrayClass == null)?(applicationInfoArrayClass = 
                            classForName("[Lcom.sap.smd.api.deploy.ApplicationInfo;")):applicationInfoArrayClass);
                }
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked failures rethrown as is.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Finishes the call whether or not the reply was read.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Looks up a service by name and returns an IRemoteService, operation 9. Besides
     * RemoteException it declares ServiceNotAvailableException and ServiceNotFoundException, and
     * every branch keeps those two as their own types instead of wrapping them. The name is never
     * replicated.
     */
    public com.sap.smd.plugin.IRemoteService getService(java.lang.String serviceName)throws com.sap.smd.ServiceNotAvailableException, com.sap.smd.ServiceNotFoundException, java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // The delegate is obtained once p4remote has been checked.
            remote = p4remote.delegate();
            try {
                // State applied before the lookup runs on the delegate.
                state = broker.applyExecContextState(remote);
                // The service the delegate returns is replicated and narrowed to IRemoteService,
                // cached in remoteServiceClass.
                return (com.sap.smd.plugin.IRemoteService)broker.narrow(p4_replicate(((IAgentContext) remote).getService(serviceName)), 
                    (remoteServiceClass == null)?(remoteServiceClass = classForName("com.sap.smd.plugin.IRemoteService")):remoteServiceClass);
            }catch(ClassCastException cce) {
                // serviceName goes into the reflective call as passed.
                java.lang.Object[] parameters = new Object[]{serviceName};
                // The single parameter type is String, loaded into stringClass if no earlier call
                // did it.
                java.lang.Class[] classes = new Class[]{(stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass};
                try {
                    // Reflective getService with one String parameter.
                    java.lang.Object ob = p4_invokeReflect(remote, "getService", parameters, classes);
                    // Same replicate and narrow steps as the direct path.
                    return (com.sap.smd.plugin.IRemoteService)broker.narrow(p4_replicate(ob), 
                        (remoteServiceClass == null)?(remoteServiceClass = classForName("com.sap.smd.plugin.IRemoteService")):remoteServiceClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The target exception is replicated, then tested in order:
                    // ServiceNotAvailableException, ServiceNotFoundException, RemoteException;
                    // each is rethrown as its own type, and only anything else is wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof com.sap.smd.ServiceNotAvailableException)
                        throw (com.sap.smd.ServiceNotAvailableException)t;
                    else if(t instanceof com.sap.smd.ServiceNotFoundException)
                        throw (com.sap.smd.ServiceNotFoundException)t;
                    else if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Runtime failures are logged and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <getService>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(com.sap.smd.ServiceNotAvailableException e) {
                // ServiceNotAvailableException from the delegate is logged, then its replicated
                // form is thrown.
                broker.log("P4 Call exception: Exception in execute <getService>", broker.debug);
                broker.log(e, broker.debug);
                throw ((com.sap.smd.ServiceNotAvailableException)p4_replicate(e));
            }catch(com.sap.smd.ServiceNotFoundException e) {
                // ServiceNotFoundException is handled the same way: logged, replicated, rethrown.
                broker.log("P4 Call exception: Exception in execute <getService>", broker.debug);
                broker.log(e, broker.debug);
                throw ((com.sap.smd.ServiceNotFoundException)p4_replicate(e));
            }catch(java.rmi.RemoteException re) {
                // A RemoteException is logged and rethrown in replicated form.
                broker.log("P4 Call exception: Exception in execute <getService>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the context state for every outcome of the lookup.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // Index 9 is "getService(java.lang.String)".
                call = p4_newCall(9);
                oo = call.getOutputStream();
                // The name is written as passed, with no null check in this stub.
                oo.writeObject(serviceName);
                p4_invoke(call);
                // The service object is read after the call is sent.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // Returned directly when it is null or already an IRemoteService.
                    return (com.sap.smd.plugin.IRemoteService)ob;
                }catch(ClassCastException cce) {
                    // Otherwise narrowed to IRemoteService; a failed cast of narrow's result
                    // propagates unwrapped.
                    return (com.sap.smd.plugin.IRemoteService)broker.narrow(ob, 
                        (remoteServiceClass == null)?(remoteServiceClass = classForName("com.sap.smd.plugin.IRemoteService")):remoteServiceClass);
                }
            }catch(com.sap.smd.ServiceNotAvailableException e) {
                // The two service exceptions are caught before Exception, so they reach the caller
                // as thrown instead of being wrapped by the generic clause.
                throw e;
            }catch(com.sap.smd.ServiceNotFoundException e) {
                // Same for ServiceNotFoundException.
                throw e;
            }catch(java.rmi.RemoteException re) {
                // RemoteException passes through too.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures keep their type.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Checked failures outside the three declared types are wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Releases the call in every case once it exists.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Deploys an application from an IRemoteFile, operation 10. Arguments are handled like the
     * configure overloads: replicated and narrowed to IRemoteFile locally, written with
     * writeObject remotely.
     */
    public void offlineDeployApplication(com.sap.smd.api.io.IRemoteFile file)throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate taken from p4remote after the null check.
            remote = p4remote.delegate();
            try {
                // State applied before replication and the delegate call.
                state = broker.applyExecContextState(remote);
                // A fresh replicate stream pair for this call's file argument.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                ((IAgentContext) remote).offlineDeployApplication((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(ri, ro, file), 
                    (remoteFileClass == null)?(remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")):remoteFileClass));
                // Direct call finished; no reflective retry.
                return;
            }catch(ClassCastException cce) {
                // A new stream pair, since the earlier one is scoped to the try block.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                // The file is replicated but not narrowed for the reflective call.
                java.lang.Object[] parameters = new Object[]{(Object)p4_replicateWithStreams(ri, ro, file)};
                // The IRemoteFile Class is replicated through the same pair and used as the
                // lookup's parameter type.
                java.lang.Class[] classes = new Class[]{(Class)p4_replicateWithStreams(ri, ro, (remoteFileClass == null)?
                    (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")):remoteFileClass)};
                try {
                    // Reflective call of offlineDeployApplication with one IRemoteFile parameter.
                    p4_invokeReflect(remote, "offlineDeployApplication", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The target exception is sorted after replication.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged, rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <offlineDeployApplication>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged, rethrown replicated.
                broker.log("P4 Call exception: Exception in execute <offlineDeployApplication>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the context state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // Index 10 is "offlineDeployApplication(com.sap.smd.api.io.IRemoteFile)".
                call = p4_newCall(10);
                oo = call.getOutputStream();
                // The file object is serialized onto the call's output stream as passed.
                oo.writeObject(file);
                // Sent after the argument is written.
                p4_invoke(call);
                // void operation: nothing read back.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked failures keep their type.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Checked failures are wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Finishes and releases the call.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Forwards reconnect, operation 11, with no arguments and no result, exactly as shutdown does.
     */
    public void reconnect()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate fetched after the p4remote check.
            remote = p4remote.delegate();
            try {
                // Context state applied before reconnect runs on the delegate.
                state = broker.applyExecContextState(remote);
                ((IAgentContext) remote).reconnect();
                // No fallback needed after a successful direct call.
                return;
            }catch(ClassCastException cce) {
                // Empty argument and type arrays for the no-parameter lookup.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // The result of the reflective void call is ignored.
                    p4_invokeReflect(remote, "reconnect", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // RemoteException kept as its type; everything else wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown as is.
                broker.log("P4 Call exception: Exception in execute <reconnect>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged, then the replicated RemoteException is thrown.
                broker.log("P4 Call exception: Exception in execute <reconnect>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the saved state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 11 is "reconnect()".
                call = p4_newCall(11);
                // Fetched though no argument is written.
                call.getOutputStream();
                p4_invoke(call);
                // Nothing to read for a void call.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures are not wrapped.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures are wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Call cleanup when a call was created.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Deploys an application configuration from an IRemoteFile, operation 12; same argument
     * handling as offlineDeployApplication, sharing the remoteFileClass cache with it.
     */
    public void offlineDeployApplicationConfiguration(com.sap.smd.api.io.IRemoteFile file)throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate looked up after the null check.
            remote = p4remote.delegate();
            try {
                // Applied before the file is replicated.
                state = broker.applyExecContextState(remote);
                // Per-call stream pair for the file argument.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                ((IAgentContext) remote).offlineDeployApplicationConfiguration((com.sap.smd.api.io.IRemoteFile)broker.narrow(p4_replicateWithStreams(ri, ro, file), 
                    (remoteFileClass == null)?(remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")):remoteFileClass));
                // Direct call succeeded.
                return;
            }catch(ClassCastException cce) {
                // Separate stream pair for the reflective path.
                ReplicateOutputStream ro = p4_getReplicateOutput();
                ReplicateInputStream ri = p4_getReplicateInput(ro);
                // Replicated, not narrowed, on this path.
                java.lang.Object[] parameters = new Object[]{(Object)p4_replicateWithStreams(ri, ro, file)};
                // The parameter type is replicated through the same pair as the argument.
                java.lang.Class[] classes = new Class[]{(Class)p4_replicateWithStreams(ri, ro, (remoteFileClass == null)?
                    (remoteFileClass = classForName("com.sap.smd.api.io.IRemoteFile")):remoteFileClass)};
                try {
                    // Reflective call by the full method name with one IRemoteFile parameter.
                    p4_invokeReflect(remote, "offlineDeployApplicationConfiguration", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // The replicated target exception is rethrown or wrapped by type.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged at debug level and rethrown.
                broker.log("P4 Call exception: Exception in execute <offlineDeployApplicationConfiguration>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Replicated RemoteException thrown after logging.
                broker.log("P4 Call exception: Exception in execute <offlineDeployApplicationConfiguration>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Context state restored.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // Index 12 is
                // "offlineDeployApplicationConfiguration(com.sap.smd.api.io.IRemoteFile)".
                call = p4_newCall(12);
                oo = call.getOutputStream();
                // The file is written as passed.
                oo.writeObject(file);
                // Sent once the argument is on the stream.
                p4_invoke(call);
                // No result to read.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked failures rethrown as they are.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Cleanup of the created call.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns an int, operation 13. The primitive result needs no replication or narrowing: the
     * direct call returns it as is, the reflective path unboxes it, and the remote branch reads it
     * with readInt.
     */
    public int getSupportedFeatures()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate fetched after p4remote is checked.
            remote = p4remote.delegate();
            try {
                // Context state is applied before the delegate is asked.
                state = broker.applyExecContextState(remote);
                // The primitive is returned straight from the delegate; the finally still restores
                // state afterwards.
                return ((IAgentContext) remote).getSupportedFeatures();
            }catch(ClassCastException cce) {
                // No parameters.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // The reflective result arrives as an Object.
                    java.lang.Object ob = p4_invokeReflect(remote, "getSupportedFeatures", parameters, classes);
                    // Expected to be an Integer; a null result would throw NullPointerException
                    // out of this catch block, which is not logged by the outer catch clauses.
                    return ((Integer)ob).intValue();
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // RemoteException rethrown as that type; other failures wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <getSupportedFeatures>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged, then thrown in replicated form.
                broker.log("P4 Call exception: Exception in execute <getSupportedFeatures>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the context state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 13 is "getSupportedFeatures()".
                call = p4_newCall(13);
                call.getOutputStream();
                p4_invoke(call);
                // The reply is read as a primitive int with readInt, not as an object, so no
                // narrowing step follows.
                return call.getResultStream().readInt();
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures keep their type.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Releases the call after the int has been read.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns the agent's extended information as Properties, operation 14, narrowing with the
     * same propertiesClass cache that configure(java.util.Properties) fills.
     */
    public java.util.Properties getExtendedInformation()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate taken after the null check.
            remote = p4remote.delegate();
            try {
                // State applied for the duration of the call.
                state = broker.applyExecContextState(remote);
                // The returned Properties is replicated and narrowed before the finally restores
                // state.
                return (java.util.Properties)broker.narrow(p4_replicate(((IAgentContext) remote).getExtendedInformation()), 
                    (propertiesClass == null)?(propertiesClass = classForName("java.util.Properties")):propertiesClass);
            }catch(ClassCastException cce) {
                // No parameters.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // Reflective call with no parameter types.
                    java.lang.Object ob = p4_invokeReflect(remote, "getExtendedInformation", parameters, classes);
                    // Replicated and narrowed like the direct result.
                    return (java.util.Properties)broker.narrow(p4_replicate(ob), 
                        (propertiesClass == null)?(propertiesClass = classForName("java.util.Properties")):propertiesClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // Sorted into RemoteException or a wrapped failure after replication.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged, rethrown as is.
                broker.log("P4 Call exception: Exception in execute <getExtendedInformation>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Replicated RemoteException thrown.
                broker.log("P4 Call exception: Exception in execute <getExtendedInformation>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Context state restored.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 14 is "getExtendedInformation()".
                call = p4_newCall(14);
                call.getOutputStream();
                p4_invoke(call);
                // Properties object read from the reply.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // Returned directly for null or an actual Properties.
                    return (java.util.Properties)ob;
                }catch(ClassCastException cce) {
                    // Otherwise narrowed to Properties.
                    return (java.util.Properties)broker.narrow(ob, 
                        (propertiesClass == null)?(propertiesClass = classForName("java.util.Properties")):propertiesClass);
                }
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked failures rethrown unwrapped.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Cleanup for a created call.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Returns one extended property's value as a Serializable, operation 15. The property name
     * goes through unreplicated on both local paths; the value is narrowed to
     * java.io.Serializable, cached in serializableClass.
     */
    public java.io.Serializable getExtendedPropertyInformation(java.lang.String propertyName)throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate fetched after checking p4remote.
            remote = p4remote.delegate();
            try {
                // Applied before the delegate reads the property.
                state = broker.applyExecContextState(remote);
                // The value is replicated and narrowed to Serializable.
                return (java.io.Serializable)broker.narrow(p4_replicate(((IAgentContext) remote).getExtendedPropertyInformation(propertyName)), 
                    (serializableClass == null)?(serializableClass = classForName("java.io.Serializable")):serializableClass);
            }catch(ClassCastException cce) {
                // The name is passed to reflection as received.
                java.lang.Object[] parameters = new Object[]{propertyName};
                // One String parameter type, shared stringClass cache.
                java.lang.Class[] classes = new Class[]{(stringClass == null)?(stringClass = classForName("java.lang.String")):stringClass};
                try {
                    // Reflective call with that single-String signature.
                    java.lang.Object ob = p4_invokeReflect(remote, "getExtendedPropertyInformation", parameters, classes);
                    // Same replicate and narrow steps as the direct path.
                    return (java.io.Serializable)broker.narrow(p4_replicate(ob), 
                        (serializableClass == null)?(serializableClass = classForName("java.io.Serializable")):serializableClass);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // Replicated target exception rethrown as RemoteException or wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <getExtendedPropertyInformation>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged and rethrown in replicated form.
                broker.log("P4 Call exception: Exception in execute <getExtendedPropertyInformation>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Context state restored.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            P4ObjectOutput oo = null;
            try {
                // Index 15 is "getExtendedPropertyInformation(java.lang.String)".
                call = p4_newCall(15);
                oo = call.getOutputStream();
                // The name is written as passed.
                oo.writeObject(propertyName);
                p4_invoke(call);
                // The value is read after the call is sent.
                java.lang.Object ob = call.getResultStream().readObject();
                try {
                    // Null, or any object that already implements Serializable, is returned by
                    // this cast.
                    return (java.io.Serializable)ob;
                }catch(ClassCastException cce) {
                    // Anything else is narrowed to Serializable.
                    return (java.io.Serializable)broker.narrow(ob, 
                        (serializableClass == null)?(serializableClass = classForName("java.io.Serializable")):serializableClass);
                }
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures rethrown.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Releases the call.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Forwards startApplications, operation 16: no arguments, no result, same flow as shutdown.
     */
    public void startApplications()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate fetched after the check.
            remote = p4remote.delegate();
            try {
                // State applied before the delegate starts its applications.
                state = broker.applyExecContextState(remote);
                ((IAgentContext) remote).startApplications();
                // No reflective retry after a successful direct call.
                return;
            }catch(ClassCastException cce) {
                // Empty parameter arrays.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // Reflective result ignored; the method is void.
                    p4_invokeReflect(remote, "startApplications", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // RemoteException kept, others wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown unchanged.
                broker.log("P4 Call exception: Exception in execute <startApplications>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged; the replicated RemoteException is thrown.
                broker.log("P4 Call exception: Exception in execute <startApplications>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the saved state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 16 is "startApplications()".
                call = p4_newCall(16);
                // Fetched though nothing is written.
                call.getOutputStream();
                p4_invoke(call);
                // Nothing read back.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Unchecked failures rethrown as is.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Cleanup for a created call.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Forwards stopApplications, operation 17, the last entry in operations; same flow as
     * startApplications.
     */
    public void stopApplications()throws java.rmi.RemoteException{
        java.rmi.Remote remote = null;
        Object state = null;
        if(isLocal) {
            if(p4remote == null)
                throw new java.rmi.NoSuchObjectException("");
            // Delegate fetched once p4remote is known to be set.
            remote = p4remote.delegate();
            try {
                // State applied before the delegate stops its applications.
                state = broker.applyExecContextState(remote);
                ((IAgentContext) remote).stopApplications();
                // Direct call done.
                return;
            }catch(ClassCastException cce) {
                // No parameters for the reflective lookup.
                java.lang.Object[] parameters = new Object[]{};
                java.lang.Class[] classes = new Class[]{};
                try {
                    // Result of the void reflective call ignored.
                    p4_invokeReflect(remote, "stopApplications", parameters, classes);
                }catch(java.lang.NoSuchMethodException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0022", e1);
                }catch(java.lang.IllegalAccessException e1) {
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0024", e1);
                }catch(java.lang.reflect.InvocationTargetException e1) {
                    // RemoteException rethrown as its type; anything else wrapped.
                    Throwable t = (Throwable)p4_replicate(e1.getTargetException());
                    if(t instanceof java.rmi.RemoteException)
                        throw (java.rmi.RemoteException)t;
                    else
                        throw (com.sap.engine.services.rmi_p4.P4RuntimeException)P4ObjectBroker.init().getException(1, "p4_0026", t);
                }
            }catch(RuntimeException rme) {
                // Logged and rethrown.
                broker.log("P4 Call exception: Exception in execute <stopApplications>", broker.debug);
                broker.log(rme, broker.debug);
                throw rme;
            }catch(java.rmi.RemoteException re) {
                // Logged; replicated RemoteException thrown.
                broker.log("P4 Call exception: Exception in execute <stopApplications>", broker.debug);
                broker.log(re, broker.debug);
                throw ((java.rmi.RemoteException)p4_replicate(re));
            }
            finally {
                // Restores the context state.
                broker.setExecContextState(state);
            }

        }else {
            Call call = null;
            try {
                // Index 17 is "stopApplications()", the highest index in operations.
                call = p4_newCall(17);
                // Fetched even though there are no arguments.
                call.getOutputStream();
                p4_invoke(call);
                // void operation: no reply read.
                call.getResultStream();
                return;
            }catch(java.rmi.RemoteException re) {
                // Remote failures pass through.
                throw re;
            }catch(java.lang.Exception e) {
                if(runtimeExceptionClass == null) runtimeExceptionClass = classForName("java.lang.RuntimeException");
                // Runtime failures keep their type.
                if(runtimeExceptionClass.isAssignableFrom(e.getClass())) {
                    throw (java.lang.RuntimeException)e;
                }else {
                    // Other checked failures wrapped.
                    throw (com.sap.engine.services.rmi_p4.P4RuntimeException)com.sap.engine.services.rmi_p4.P4ObjectBroker.init().
                        getException(1, "p4_0011", e);
                }
            }finally {
                // Finishes and releases the created call.
                if(call != null) {
                    p4_done(call);
                    call.releaseInputStream();
                }
            }
        }
    }

    /**
     * Loads a class by its binary name, or by a descriptor such as [Ljava.lang.String; for array
     * classes, through Class.forName, which resolves with this stub's own class loader. A
     * ClassNotFoundException becomes NoClassDefFoundError carrying only its message; being an
     * Error, it passes through every catch for Exception or RuntimeException in this class.
     */
    static java.lang.Class classForName(java.lang.String s)
    {
        try
        {
            return java.lang.Class.forName(s);
        }
        catch(java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Class caches stay null until the first method that needs each one calls classForName; being
     * static, they are shared by all instances, so a class loaded by one call is reused by every
     * later call.
     */
    static java.lang.Class runtimeExceptionClass;
    /**
     * Shared by configure(java.util.Properties) and getExtendedInformation.
     */
    static java.lang.Class propertiesClass;
    static java.lang.Class agentConfigurationClass;
    /**
     * Used by getApplications on its reflective and remote paths.
     */
    static java.lang.Class stringArrayClass;
    /**
     * Parameter type for the reflective calls of offlineRemoveApplication, used twice there, of
     * getService and of getExtendedPropertyInformation.
     */
    static java.lang.Class stringClass;
    static java.lang.Class agentStatusClass;
    static java.lang.Class managingConnectionManipulatorClass;
    /**
     * Kept apart from applicationInfoArrayClass because the IApplicationInfo array and the
     * ApplicationInfo array are different classes.
     */
    static java.lang.Class iApplicationInfoArrayClass;
    static java.lang.Class applicationInfoArrayClass;
    static java.lang.Class remoteServiceClass;
    /**
     * Shared by offlineDeployApplication and offlineDeployApplicationConfiguration.
     */
    static java.lang.Class remoteFileClass;
    /**
     * Target type for narrowing the result of getExtendedPropertyInformation.
     */
    static java.lang.Class serializableClass;
}
