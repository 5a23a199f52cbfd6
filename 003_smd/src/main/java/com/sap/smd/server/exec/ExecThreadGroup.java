package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ThreadGroup that logs uncaught exceptions and hands an OutOfMemoryError over to the agent's OOM handler.
 */
public class ExecThreadGroup extends ThreadGroup {
    /**
     * Namespace part of the group name, kept separately for getNameSpace.
     */
    String mm_nameSpace;

    public ExecThreadGroup(String namespace, String name) {
        // The group name is "namespace:name", for example "default:ExecTG".
        super(namespace + ":" + name);
        mm_nameSpace = namespace;
    }

    public ExecThreadGroup(ThreadGroup parent, String namespace, String name) {
        super(parent, namespace + ":" + name);
        mm_nameSpace = namespace;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ThreadGroup#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    public void uncaughtException(Thread t, Throwable e) {

        // ThreadDeath is not logged, but it still reaches the default handling below.
        if (!(e instanceof ThreadDeath)) {
            SMDLogger.exception("[ExecThreadGroup.uncaughtException] Uncaught exception detected. Thread name: " + t.getName() + ", Thread Group:" + getName(),
                                e);
        }

        /*
         * an OutOfMemoryError can't be handled correctly by the thread it occurs in, therefore the agent's OOM handler
         * is invoked for that case
         */
        if (e instanceof OutOfMemoryError) {
            try {
                // The agent class is looked up by name, so where it is absent this falls back to
                // the default handling instead of failing to load.
                Class agtclass = Class.forName("com.sap.smd.agent.SMDAgent");
                // handleOOM is resolved as a method taking exactly OutOfMemoryError and invoked
                // with a null target, so it has to be static. The parameter class is cached in a
                // static field on first use.
                Method declaredMethod = agtclass.getDeclaredMethod("handleOOM", (outOfMemoryErrorClass == null ? (outOfMemoryErrorClass =
                    loadClass("java.lang.OutOfMemoryError")) : outOfMemoryErrorClass));
                declaredMethod.invoke(null, e);
            } catch (ClassNotFoundException e1) {
                super.uncaughtException(t, e); // agent not available
            } catch (SecurityException e1) {
                super.uncaughtException(t, e); // access denied
            } catch (NoSuchMethodException e1) {
                super.uncaughtException(t, e); // can't find handleOOM
            } catch (IllegalArgumentException e1) {
                super.uncaughtException(t, e); // can't call handleOOM with OOM as param
            } catch (IllegalAccessException e1) {
                super.uncaughtException(t, e);
            } catch (InvocationTargetException e1) {
                super.uncaughtException(t, e); // the handleOOM throws an exception
            }
        } else {
            super.uncaughtException(t, e);
        }
    }

    public String getNameSpace() {
        return mm_nameSpace;
    }

    /**
     * Load a class by name.
     * 
     * @param className
     * @return the loaded class
     */
    static private Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error that carries it as cause, so the call can
            // sit inside an expression without a try block.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // class variables
    // to cache the lazily loaded class
    static Class outOfMemoryErrorClass;

}
