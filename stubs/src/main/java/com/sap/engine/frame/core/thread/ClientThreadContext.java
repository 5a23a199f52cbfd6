// Stand-in for the engine's context of the client a thread works for: named context objects such as "security".
package com.sap.engine.frame.core.thread;

import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;

import java.util.HashMap;
import java.util.Map;

/**
 * The context objects of the current thread (e.g. "security", a SecurityContextObject with the
 * caller's session). Threads started through {@link ThreadSystem} get a copy of their starter's.
 */
public class ClientThreadContext {

    private static final ThreadLocal<ClientThreadContext> CURRENT = new ThreadLocal<ClientThreadContext>() {
        protected ClientThreadContext initialValue() {
            return new ClientThreadContext();
        }
    };

    private final Map<String, Object> mm_objects = new HashMap<String, Object>();

    /** The context of the calling thread. */
    public static ClientThreadContext current() {
        return CURRENT.get();
    }

    static void setCurrent(ClientThreadContext context) {
        CURRENT.set(context);
    }

    /**
     * The context object of that name, or null. While the thread serves a P4 call of a logged-in
     * client and holds no session of its own, "security" is that client's session.
     */
    public synchronized Object getContextObject(String name) {
        Object o = mm_objects.get(name);
        String caller = P4ObjectBroker.getCurrentCallUser();
        if (o == null && caller != null && SecurityContextObject.NAME.equals(name)) {
            o = new SecurityContextObject(new SecuritySession(caller));
        }
        return o;
    }

    /** Sets a context object; null removes it. */
    public synchronized void setContextObject(String name, Object object) {
        if (object == null) {
            mm_objects.remove(name);
        } else {
            mm_objects.put(name, object);
        }
    }

    synchronized ClientThreadContext copy() {
        ClientThreadContext c = new ClientThreadContext();
        c.mm_objects.putAll(mm_objects);
        c.setContextObject(SecurityContextObject.NAME, getContextObject(SecurityContextObject.NAME));
        return c;
    }
}
