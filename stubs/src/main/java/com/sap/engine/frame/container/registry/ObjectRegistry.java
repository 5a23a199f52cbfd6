// Stand-in for the engine's object registry: service interfaces by name ("deploy", "security", "jmx", "shell", ...).
package com.sap.engine.frame.container.registry;

import com.sap.engine.frame.container.event.ContainerEventListener;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Service interfaces by name; registering or removing one tells the container event listeners. */
public class ObjectRegistry {

    private final Map<String, Object> mm_interfaces = new LinkedHashMap<String, Object>();
    private final CopyOnWriteArrayList<ContainerEventListener> mm_listeners = new CopyOnWriteArrayList<ContainerEventListener>();

    /** The interface registered under this name, or null. */
    public synchronized Object getServiceInterface(String name) {
        return mm_interfaces.get(name);
    }

    /** Registers (or replaces) an interface and tells the listeners it is available. */
    public void registerServiceInterface(String name, Object impl) {
        synchronized (this) {
            mm_interfaces.put(name, impl);
        }
        for (ContainerEventListener l : mm_listeners) {
            l.interfaceAvailable(name, impl);
        }
    }

    /** Removes an interface and tells the listeners it is gone. */
    public void unregisterServiceInterface(String name) {
        synchronized (this) {
            if (mm_interfaces.remove(name) == null) {
                return;
            }
        }
        for (ContainerEventListener l : mm_listeners) {
            l.interfaceNotAvailable(name);
        }
    }

    /** Adds a listener and tells it of each interface registered so far. */
    public void addListener(ContainerEventListener listener) {
        Map<String, Object> now;
        synchronized (this) {
            mm_listeners.add(listener);
            now = new LinkedHashMap<String, Object>(mm_interfaces);
        }
        for (Map.Entry<String, Object> e : now.entrySet()) {
            listener.interfaceAvailable(e.getKey(), e.getValue());
        }
    }

    public void removeListener(ContainerEventListener listener) {
        mm_listeners.remove(listener);
    }
}
