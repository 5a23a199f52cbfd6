// Stand-in for the engine's deploy service (in process): loads components from archives, registers their class loaders and tells the deploy callbacks.
package com.sap.engine.services.deploy;

import com.sap.engine.frame.core.load.LoadContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The deploy service of one node. Components are registered in the {@link LoadContext} under
 * their name ("vendor/app"), and each step is told to the registered callbacks (on the calling
 * thread, in registration order) with the codes of {@link DeployEvent}.
 */
public class DeployServiceImpl implements DeployService {

    private final String mm_serverName;
    private final LoadContext mm_load;
    private final ClassLoader mm_parent;
    private final List<Object[]> mm_callbacks = new CopyOnWriteArrayList<Object[]>(); // {callback, servers}
    private final Set<ClassLoader> mm_own = Collections.synchronizedSet(new HashSet<ClassLoader>());

    /**
     * @param serverName the name of this node (callbacks registered for other nodes hear nothing)
     * @param parent     the parent of the class loaders of deployed archives
     */
    public DeployServiceImpl(String serverName, LoadContext load, ClassLoader parent) {
        mm_serverName = serverName;
        mm_load = load;
        mm_parent = parent;
    }

    public void registerDeployCallback(DeployCallback callback, String[] servers) {
        if (callback == null) {
            throw new IllegalArgumentException("The deploy callback is null");
        }
        mm_callbacks.add(new Object[] {callback, servers == null ? new String[0] : servers.clone()});
    }

    public void unregisterDeployCallback(DeployCallback callback, String[] servers) {
        for (Object[] c : mm_callbacks) {
            if (c[0].equals(callback)) { // a remote callback arrives as a new stub each call
                mm_callbacks.remove(c);
            }
        }
    }

    // ---- what the engine does ----------------------------------------------------------------

    /** Tells the callbacks that the server has started (application event 3/13, no component). */
    public void serverStarted() {
        fireApplicationEvent(new DeployEvent(null, DeployEvent.ACTION_RUNTIME, DeployEvent.TYPE_SERVER_STARTED, mm_serverName));
    }

    /**
     * Deploys and starts a component from its archives (jar files or class folders): registers a
     * class loader over them, then tells the callbacks "deployed" (1/0) and "started" (3/9).
     *
     * @param componentName "vendor/app"
     * @param references    the names of the components it references (kept for the load context)
     * @return the component's class loader
     */
    public ClassLoader deployApplication(String componentName, String[] references, File... archives) throws IOException {
        URL[] urls = new URL[archives.length];
        for (int i = 0; i < archives.length; i++) {
            if (!archives[i].exists()) {
                throw new IOException("No archive " + archives[i]);
            }
            try {
                urls[i] = archives[i].toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IOException("Bad archive path " + archives[i], e);
            }
        }
        ClassLoader loader = new URLClassLoader(urls, mm_parent);
        mm_own.add(loader);
        deployApplication(componentName, loader, references);
        return loader;
    }

    /** Deploys and starts a component whose class loader is given (see the other deployApplication). */
    public void deployApplication(String componentName, ClassLoader loader, String[] references) {
        ClassLoader old = mm_load.getClassLoader(componentName);
        mm_load.register(componentName, loader, references);
        close(old);
        fireApplicationEvent(new DeployEvent(componentName, DeployEvent.ACTION_DEPLOY,
                old == null ? DeployEvent.TYPE_DEPLOYED : DeployEvent.TYPE_UPDATED, mm_serverName));
        startApplication(componentName);
    }

    /** Tells the callbacks that a component has started (3/9). */
    public void startApplication(String componentName) {
        fireApplicationEvent(new DeployEvent(componentName, DeployEvent.ACTION_RUNTIME, DeployEvent.TYPE_STARTED, mm_serverName));
    }

    /** Tells the callbacks that a component has stopped (3/8). */
    public void stopApplication(String componentName) {
        fireApplicationEvent(new DeployEvent(componentName, DeployEvent.ACTION_RUNTIME, DeployEvent.TYPE_STOPPED, mm_serverName));
    }

    /** Stops (3/8) and removes (3/7) a component, and drops its class loader. */
    public void removeApplication(String componentName) {
        stopApplication(componentName);
        ClassLoader old = mm_load.getClassLoader(componentName);
        mm_load.unregister(componentName);
        fireApplicationEvent(new DeployEvent(componentName, DeployEvent.ACTION_RUNTIME, DeployEvent.TYPE_REMOVED, mm_serverName));
        close(old);
    }

    /** Tells the callbacks that a library has started (library event 3/1). */
    public void libraryStarted(String libraryName) {
        DeployEvent e = new DeployEvent(libraryName, DeployEvent.ACTION_RUNTIME, DeployEvent.TYPE_LIBRARY_STARTED, mm_serverName);
        for (DeployCallback c : callbacksFor(e)) {
            try {
                c.processLibraryEvent(e);
            } catch (RuntimeException x) {
                report(c, e, x);
            }
        }
    }

    /** Tells the callbacks registered for the event's node of an application event. */
    public void fireApplicationEvent(DeployEvent e) {
        for (DeployCallback c : callbacksFor(e)) {
            try {
                c.processApplicationEvent(e);
            } catch (RuntimeException x) {
                report(c, e, x);
            }
        }
    }

    private List<DeployCallback> callbacksFor(DeployEvent e) {
        List<DeployCallback> result = new ArrayList<DeployCallback>();
        for (Object[] c : mm_callbacks) {
            String[] servers = (String[]) c[1];
            if (servers.length == 0 || e.getServerName() == null || Arrays.asList(servers).contains(e.getServerName())) {
                result.add((DeployCallback) c[0]);
            }
        }
        return result;
    }

    private static void report(DeployCallback c, DeployEvent e, RuntimeException x) {
        System.err.println("[deploy] callback " + c + " failed on " + e + ": " + x);
        x.printStackTrace();
    }

    /** Closes a class loader this service created. */
    private void close(ClassLoader loader) {
        if (loader != null && mm_own.remove(loader)) {
            try {
                ((URLClassLoader) loader).close();
            } catch (IOException e) {
                // the loader's files stay open until it is collected
            }
        }
    }
}
