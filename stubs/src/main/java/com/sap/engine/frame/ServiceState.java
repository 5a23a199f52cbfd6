// Stand-in for the engine's state of a running service: its properties and its container and cluster event listeners.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.event.ClusterEventListener;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.container.registry.ObjectRegistry;

import java.util.Properties;

/** The service's properties, and the one container event listener the service may register. */
public class ServiceState {

    private final Properties mm_properties;
    private final ObjectRegistry mm_registry;
    private ContainerEventListener mm_listener;
    private ClusterEventListener mm_clusterListener;

    public ServiceState(Properties properties, ObjectRegistry registry) {
        mm_properties = properties;
        mm_registry = registry;
    }

    /** The service's properties (the object itself: the service may change it). */
    public Properties getProperties() {
        return mm_properties;
    }

    /**
     * Registers the service's listener, replacing an earlier one. It is told at once of every
     * interface already in the object registry (e.g. "shell"), and later of each one registered
     * or unregistered.
     */
    public void registerContainerEventListener(ContainerEventListener listener) {
        synchronized (this) {
            if (mm_listener != null) {
                mm_registry.removeListener(mm_listener);
            }
            mm_listener = listener;
        }
        mm_registry.addListener(listener);
    }

    /** Removes the service's listener; it is told nothing more. */
    public void unregisterContainerEventListener() {
        ContainerEventListener l;
        synchronized (this) {
            l = mm_listener;
            mm_listener = null;
        }
        if (l != null) {
            mm_registry.removeListener(l);
        }
    }

    public synchronized void registerClusterEventListener(ClusterEventListener listener) {
        mm_clusterListener = listener;
    }

    public synchronized void unregisterClusterEventListener() {
        mm_clusterListener = null;
    }

    /** The service's listener of cluster nodes joining and leaving (the engine tells it); null when none. */
    public synchronized ClusterEventListener getClusterEventListener() {
        return mm_clusterListener;
    }
}
