// Stand-in for the engine around one service: builds the service's context (one-node cluster, configuration, security, deploy, shell, locking, keystore) over a data folder.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.load.LoadContext;
import com.sap.engine.frame.core.locking.LockTable;
import com.sap.engine.frame.core.monitor.CoreMonitor;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.userstore.UserStore;
import com.sap.engine.interfaces.shell.CommandShell;
import com.sap.engine.services.applocking.AppLockingRuntimeImpl;
import com.sap.engine.services.deploy.DeployServiceImpl;
import com.sap.engine.services.keystore.KeystoreManagerImpl;
import com.sap.engine.services.locking.LockingRuntimeImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The engine's side of one service, over a data folder:
 * <ul>
 * <li>{@code configuration/}: the configuration tree (folders, files, property sheets);</li>
 * <li>{@code security/users.properties}, {@code security/roles.properties},
 * {@code security/certificates/}: users, roles and user certificates (see {@link UserStore});</li>
 * <li>{@code keystore/<view>.jks}: the keystore views (store password: system property
 * {@value #KEYSTORE_PASSWORD_PROPERTY}, default "changeit").</li>
 * </ul>
 * A cluster of one server node (id: system property {@value #NODE_ID_PROPERTY} when it is a
 * positive number, else 1, which is then set into that property; name "server&lt;id&gt;"; loopback
 * address). The object registry holds "deploy", "security", "jmx" (the platform MBean server),
 * "shell", "locking", "applocking" and "keystore"; {@link #getNamingBindings()} gives the objects
 * the engine's naming must carry. Use: create it, call the service's start with it, call
 * {@link #serverStarted()}, run shell lines with {@link #executeShellLine}, stop the service, then
 * {@link #close()}.
 */
public class EngineContext implements ApplicationServiceContext {

    public static final String NODE_ID_PROPERTY = "cluster.node.id";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "engine.keystore.password";

    private final File mm_dataFolder;
    private final ServiceState mm_serviceState;
    private final CoreContext mm_core;
    private final ContainerContext mm_container;
    private final ClusterContext mm_cluster;
    private final ClusterElement mm_node;
    private final CommandShell mm_shell = new CommandShell();
    private final DeployServiceImpl mm_deploy;
    private final SecurityContext mm_security;
    private final LockingRuntimeImpl mm_locking;
    private final AppLockingRuntimeImpl mm_appLocking;
    private final KeystoreManagerImpl mm_keystore;

    /**
     * @param dataFolder        the engine's data folder (created when missing)
     * @param serviceProperties the service's properties (ServiceState.getProperties())
     */
    public EngineContext(File dataFolder, Properties serviceProperties) {
        mm_dataFolder = dataFolder.getAbsoluteFile();
        if (!mm_dataFolder.isDirectory() && !mm_dataFolder.mkdirs()) {
            throw new IllegalStateException("Cannot create the data folder " + mm_dataFolder);
        }
        int id = 1;
        try {
            int p = Integer.parseInt(System.getProperty(NODE_ID_PROPERTY, "1").trim());
            id = p > 0 ? p : 1;
        } catch (NumberFormatException e) {
            id = 1;
        }
        System.setProperty(NODE_ID_PROPERTY, String.valueOf(id));
        mm_node = new ClusterElement(id, "server" + id, ClusterElement.SERVER, InetAddress.getLoopbackAddress());
        ClusterMonitor monitor = new ClusterMonitor(mm_node, null);
        PoolContext pool = new PoolContext();
        mm_cluster = new ClusterContext(monitor, new MessageContext(monitor, pool));

        LoadContext load = new LoadContext();
        mm_core = new CoreContext(new CoreMonitor(), load, pool, new ThreadSystem(),
                new ConfigurationHandlerFactory(new File(mm_dataFolder, "configuration")));
        // the engine's own applications are deployed under the vendor sap.com: its configuration is always there
        new File(mm_dataFolder, "configuration/apps/sap.com").mkdirs();

        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        mm_deploy = new DeployServiceImpl(mm_node.getName(), load, parent != null ? parent : EngineContext.class.getClassLoader());
        mm_security = new SecurityContext(new UserStore(new File(mm_dataFolder, "security")));
        LockTable locks = new LockTable();
        mm_locking = new LockingRuntimeImpl(locks);
        mm_appLocking = new AppLockingRuntimeImpl(locks);
        mm_keystore = new KeystoreManagerImpl(new File(mm_dataFolder, "keystore"),
                System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "changeit").toCharArray());

        ObjectRegistry registry = new ObjectRegistry();
        registry.registerServiceInterface("deploy", mm_deploy);
        registry.registerServiceInterface("security", mm_security);
        registry.registerServiceInterface("jmx", ManagementFactory.getPlatformMBeanServer());
        registry.registerServiceInterface("locking", mm_locking);
        registry.registerServiceInterface("applocking", mm_appLocking);
        registry.registerServiceInterface("keystore", mm_keystore);
        registry.registerServiceInterface("shell", mm_shell);
        mm_container = new ContainerContext(registry);
        mm_serviceState = new ServiceState(serviceProperties == null ? new Properties() : serviceProperties, registry);
    }

    public ServiceState getServiceState() {
        return mm_serviceState;
    }

    public CoreContext getCoreContext() {
        return mm_core;
    }

    public ContainerContext getContainerContext() {
        return mm_container;
    }

    public ClusterContext getClusterContext() {
        return mm_cluster;
    }

    public File getDataFolder() {
        return mm_dataFolder;
    }

    public CommandShell getShell() {
        return mm_shell;
    }

    public DeployServiceImpl getDeployService() {
        return mm_deploy;
    }

    public SecurityContext getSecurityContext() {
        return mm_security;
    }

    /** The objects the engine's naming binds at its root: "locking", "applocking", "keystore", "security", "deploy". */
    public Map<String, Object> getNamingBindings() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("locking", mm_locking);
        m.put("applocking", mm_appLocking);
        m.put("keystore", mm_keystore);
        m.put("security", mm_security);
        m.put("deploy", mm_deploy);
        return m;
    }

    /** Marks this node running and tells the deploy callbacks that the server has started (3/13). */
    public void serverStarted() {
        mm_node.setState(ClusterElement.RUNNING);
        mm_core.getCoreMonitor().setRuntimeAction(CoreMonitor.RUNTIME_ACTION_NONE);
        mm_deploy.serverStarted();
    }

    /**
     * Runs one shell command line through the registered commands ("help" lists them).
     *
     * @return false when the line names no command
     */
    public boolean executeShellLine(String line, InputStream in, OutputStream out) {
        return mm_shell.execute(line, in, out);
    }

    /** Marks this node stopped and ends the engine's threads; call after the service's stop(). */
    public void close() {
        mm_node.setState(ClusterElement.STOPPED);
        mm_core.getCoreMonitor().setRuntimeAction(CoreMonitor.RUNTIME_ACTION_STOPPING);
        mm_cluster.getMessageContext().shutdown();
        mm_core.getThreadSystem().shutdown();
    }
}
