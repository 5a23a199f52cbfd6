package com.sap.smd;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.RemoteObjectInfo;
import com.sap.engine.services.rmi_p4.RemoteRef;
import com.sap.smd.api.AgentFeature;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.RegistrationFailureReason;
import com.sap.smd.api.deploy.ApplicationInfo;
import com.sap.smd.api.deploy.IApplicationInfo;
import com.sap.smd.api.encryption.EncryptionUtils;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.api.event.AgentConnectionErrorInformation;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.api.io.server.RemoteFile;
import com.sap.smd.api.service.ISMDFileTransferService;
import com.sap.smd.api.util.ObjectSync;
import com.sap.smd.local.AgentContextWrapper;
import com.sap.smd.local.AgentHandleWrapper;
import com.sap.smd.local.ServerNameChangeListener;
import com.sap.smd.log.SMDDebugLogger;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.ExtendedPooledExecutor;
import com.sap.smd.server.exec.IExecutionManager;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.StopWatchProxy;
import com.sap.smd.server.exec.event.IExecObserver;
import com.sap.smd.server.manager.FeatureNotSupportedException;
import com.sap.smd.server.manager.ISMDMessageListener;
import com.sap.smd.server.manager.SMDConnectionHistoryManager;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDHostName;
import com.sap.smd.server.manager.SMDInternalNameResolver;
import com.sap.smd.server.manager.SMDJNDIObjectRegistrator;
import com.sap.smd.server.manager.SMDNotification;
import com.sap.smd.server.manager.SMDPluginName;
import com.sap.smd.server.manager.SMDPluginProperties;
import com.sap.smd.server.manager.SMDRepository;
import com.sap.smd.server.manager.connection.AgentConnectionManager;
import com.sap.smd.server.shell.SMDShellManager;
import com.sap.smd.server.util.AsynchronousAgentConfigurationPublication;
import com.sap.smd.server.util.FileSystemUtils;
import com.sap.smd.server.util.Guid;
import com.sap.smd.server.util.PluginNameResolver;
import com.sap.smd.server.util.SMDMessage;
import com.sap.smd.server.util.SecStoreUtils;
import com.sap.smd.server.util.SecurityUtil;
import com.sap.smd.server.util.StringUtils;
import com.sap.smd.server.util.concurrent.SizedChannel;
import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.Sync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * <p>
 * This singleton class acts as an interface to the SMD manager (responsible of all
 * application and base management facilities for SMDAgents).
 * </p>
 * <p>
 * All operations are launched on setOfSMDAgents registered by SMD Agents
 * </p>
 */
@SuppressWarnings( { "unchecked" , "deprecation" } )
public class SMDManager
{
    // Namespace passed to ExecutionManager.get for the manager that runs the refresh executor and
    // asynchronous publications; getExecMgr fits it with its worker pool on first use.
    private static final String SMD_MGR_EM_NAME = "SMD_MGR";

    /**
     * Agent type when agent is standard.
     */
    public static final int AGT_TYPE_STANDARD = 0;

    /**
     * Agent type when agent is parked.
     */
    public static final int AGT_TYPE_PARKED = 1;

    /**
     * Default remote file buffer size
     */
    private static final int REMOTE_FILE_BUFFER_SIZE = 700000;

    /**
     * Max time to wait without binding.
     */
    private static final long MAX_HANDLE_WAIT_WITH_NO_BIND = 60000;

    /**
     * Name of service frame property to retrieve the default refresh period for not managed agent 
     */
    private static final String DEFAULT_REFRESH_PERIOD_PROPERTY_KEY = "smd.default.refresh.period";

    /**
     * Name of service frame property to retrieve the default refresh time out  for not managed agent
     */
    private static final String DEFAULT_REFRESH_TIMEOUT_PROPERTY_KEY = "smd.default.refresh.time.out";

    protected static final String APP_SUFFIX_710 = "~710";

    // Defaults for the worker pool built in initExecMgr. init overwrites both from service
    // properties before it first calls getExecMgr. Because the fields are static and shared, the
    // same sizes apply to the pools of both execution managers.
    private static int SMD_MANAGER_POOL_MAX_QUEUE_SIZE = 1000;

    private static int SMD_MANAGER_POOL_MAX_THREADS = 50;

    // Service property keys read in init. A value that does not parse as an int makes init throw
    // NumberFormatException; a missing key keeps the current default.
    private static final String SMD_MANAGER_POOL_MAX_QUEUE_SIZE_KEY = "smd.mgr.pool.queue.max.size";

    private static final String SMD_MANAGER_POOL_MAX_THREADS_KEY = "smd.mgr.pool.threads.max.count";

    /**
     * Default value for refresh period
     */
    private long DEFAULT_REFRESH_PERIOD = 30000 + 1;

    // Minimum gap in ms between non-forced refreshes in refreshManagedAgents. init recomputes it
    // as twice the configured refresh period. With the default period of 30001 ms, a
    // lookup-triggered refresh therefore runs at most once every 60002 ms, while the scheduled
    // runner keeps its own period.
    private long FORCE_REFRESH_PERIOD = DEFAULT_REFRESH_PERIOD * 2;
	
    /**
     * The default time when a running refresh runner times-out
     */
    private long DEFAULT_REFRESH_TIMEOUT = 20000 + 1;

    /** The singleton instance. */
    private static SMDManager mm_instance = new SMDManager();

    /** The service context. */
    private ApplicationServiceContext mm_applicationServiceContext;

    /** The SMD Agents server frame */
    private SMDServerFrame mm_serverFrame;

    /** The managed agent handles. */
    private Hashtable      mm_agents;

    /** The parked agent handles.  */
    protected Hashtable      mm_parkedAgents;

    /** The pending agent handles waiting to be binded.  */
    private Hashtable      mm_pendingAgents;

    /** The Refresh mutex. */
    private Sync           mm_refreshMutex              = new Mutex();

    // Guards the remote liveness check of pending entries. checkAndGetRemotePendingEntry only
    // tries it without waiting. A caller that finds it taken returns the cached handle unchecked
    // instead of queueing behind a slow remote call.
    private Sync           mm_pendingGetStatusMutex     = new Mutex();

    /** The Stop Watch Executor for periodic Agent lookup. */
    private StopWatchExecutor  mm_refreshExecutor           ;

    /** The Strict naming boolean property. */
    private boolean        mm_useStrictAgentNaming      = false;

    // Time of the last refresh that actually held mm_refreshMutex. It is set in the finally block
    // of refreshManagedAgents and compared against FORCE_REFRESH_PERIOD. It starts at 0, so the
    // first non-forced refresh is never held back.
    private long           mm_lastRefreshTime           = 0;

    // Monitor taken by setMaintenanceMode. The config read, history update, write and notification
    // then happen as one step per caller, and two concurrent toggles cannot interleave their
    // writes.
    private Object         mm_maintenanceModeEventObjectLock = new Object();

    // Listener added to the server notificator in init; it is built with this manager so it can
    // call back into it.
    private ISMDMessageListener mm_serverNameChangeListener = new ServerNameChangeListener(this);

    // Both execution managers are created lazily by double-checked locking in getExecMgr and
    // getAsioExecMgr. volatile makes the initialised reference visible to threads that skip the
    // synchronized block. shutdown resets both to null.
    private volatile IExecutionManager mm_execMgr;

    private volatile IExecutionManager mm_asioExecMgr;

    // Receives the parked-agent calls delegated near the end of this class (registration, lookup,
    // counting and isolation causes).
    private SMDAgtParkedManager mm_parkMgr;

    /**
     * This class is a simple hash table entry.
     */
    public static class AgentHandleEntry
    {
        
        /** Agent JNDI Lookup key */
        public String m_agentId;

        /** Agent server name; if not assigned, will be determined by the SMD server */
        public String m_serverName;

        /** Agent server name; if not assigned, will be determined by the SMD server (no case).*/
        public String m_serverNameNoCase;

        /** The agent handle wrapper. */
        public AgentHandleWrapper             m_agentHandleWrapper;

        /** The canonical host name. */
        public String m_canonicalHostName;

        /** The Local canonical host name resolved by SMD server. */
        public String m_localCanonicalHostName;

        /** The host name. */
        public String m_hostName;

        /** The canonical host name (no case).*/
        public String m_canonicalHostNameNoCase;

        /** The Local canonical host name resolved by SMD server (no case). */
        public String m_localCanonicalHostNameNoCase;

        /** The host name.(no case) */
        public String m_hostNameNoCase;

        /** The host address. */
        public String m_hostAddress;

        /** This property is supposed to hold the effective lookup key used to extract the agent handle from jndi tree */
        public String m_jndiLookupKey;

        /** The type of agent entry */
        public int m_agentType;


        /**
         * Constructs a new hash table entry.
         */
        public AgentHandleEntry(AgentHandleWrapper handle, String serverName , String canonicalhostName , 
                                       String hostName, String hostAddress, InetAddress localAdress, String agentId, int agentType )
        {
            // Copies the agent's identity into the entry and precomputes English-locale lower-case
            // variants that serve as extra table keys. The canonical host name and host name must
            // be non-null, because strNoCase is called on them directly; a null server name is
            // allowed. When no resolved local address is passed (buildAgentEntry resolves one only
            // for agents without a server name), the local canonical fields take the
            // agent-reported canonical name.
            m_agentHandleWrapper = handle;
            m_serverName = serverName;
            m_serverNameNoCase = getStrNoCase(serverName);
            m_canonicalHostName = canonicalhostName;
            m_canonicalHostNameNoCase = strNoCase(canonicalhostName);
            if (localAdress != null)
            {
                m_localCanonicalHostName = localAdress.getCanonicalHostName();
                m_localCanonicalHostNameNoCase= strNoCase(m_localCanonicalHostName);
            }
            else
            {
                m_localCanonicalHostName = m_canonicalHostName;
                m_localCanonicalHostNameNoCase= m_canonicalHostNameNoCase;
            }

            m_hostName = hostName;
            m_hostNameNoCase = strNoCase(hostName);
            m_hostAddress = hostAddress;
            m_agentId = agentId;
            m_agentType = agentType;
        }

        /**
         * unManageAgent uses this to remove the entry from mm_parkedAgents rather than mm_agents,
         * and to skip the managed-agent unregister event for parked entries.
         */
        public boolean isParkedAgent()
        {
            return m_agentType == AGT_TYPE_PARKED;
        }

        public boolean isStandardAgent()
        {
            return m_agentType == AGT_TYPE_STANDARD;
        }

        /**
         * Null-tolerant variant of strNoCase, needed because the server name may be unset.
         */
        private String getStrNoCase(String value)
        {
            return value != null ? strNoCase(value) : null;
        }

        /**
         * Updates both server-name fields and forwards the name to the wrapper, which may throw
         * RemoteException. applyServerName removes the entry from the tables before calling this
         * and stores it again afterwards, because the table keys depend on the server name.
         */
        public void assignServerName(String serverName) throws RemoteException, IllegalStateException
        {
            m_serverName = serverName;
            m_serverNameNoCase = getStrNoCase(m_serverName);
            m_agentHandleWrapper.setServerName(serverName);
        }

        /**
         * Drops the entry's references, including the remote wrapper. After this call toHRString
         * prints nulls, and removeAgentEntry can no longer find the keys the entry was stored
         * under.
         */
        public void destroy()
        {
            m_agentHandleWrapper = null;
            m_canonicalHostName = null;
            m_canonicalHostNameNoCase = null;
            m_hostName = null;
            m_hostNameNoCase = null;
            m_hostAddress = null;

            m_agentId = null;
            m_serverName = null;
            m_serverNameNoCase = null;
            m_jndiLookupKey = null;
        }

        /**
         * Uses Locale.ENGLISH so lower-casing does not depend on the server's default locale; a
         * Turkish default locale, for example, would otherwise map 'I' to a dotless i. Throws
         * NullPointerException for null input.
         */
        protected static String strNoCase(String str)
        {
            return str.toLowerCase(Locale.ENGLISH);
        }

        /**
         * Multi-line description used in log and exception messages. It starts with the entry's
         * own toString, so two entries with equal names can still be told apart.
         */
        public String toHRString()
        {
            StringBuffer strbuf = new StringBuffer(128);
            strbuf.append("AgentHandleEntry: ").append(this).append(" ");
            strbuf.append("\n\t ").append("JNDI key         : ").append(m_jndiLookupKey);
            strbuf.append("\n\t ").append("Server Name      : ").append(m_serverName);
            strbuf.append("\n\t ").append("ID               : ").append(m_agentId);
            strbuf.append("\n\t ").append("CanonicalHostName: ").append(m_canonicalHostName);
            strbuf.append("\n\t ").append("HostName         : ").append(m_hostName);
            strbuf.append("\n\t ").append("Address          : ").append(m_hostAddress);
            strbuf.append("\n\t ").append("AgentHandleWrap  : ").append(m_agentHandleWrapper);
            return strbuf.toString();
        }
    }

    /**
     * <p>
     * This private constructor ensures that only one instance of class is created.
     * </p>
     */
    private SMDManager()
      {
          // Only the tables and the parked manager exist after construction. The server frame,
          // service context and executors arrive later through setServerFrame,
          // setApplicationServiceContext and init.
          mm_agents = new Hashtable();
          mm_pendingAgents = new Hashtable();
          mm_parkedAgents = new Hashtable();
          mm_parkMgr = new SMDAgtParkedManager();
        
      }


    // Second stage of setup; it needs the server frame, because getServiceFrameProps reads from
    // it. Missing properties keep the field defaults. Non-numeric values throw
    // NumberFormatException and leave the refresh unscheduled.
    void init()
    {
        // FORCE_REFRESH_PERIOD is recomputed after the override, so it always stays double the
        // configured period; for example, a configured 45000 gives 90000.
        DEFAULT_REFRESH_PERIOD = Long.parseLong(getServiceFrameProps().getProperty(DEFAULT_REFRESH_PERIOD_PROPERTY_KEY, ""+DEFAULT_REFRESH_PERIOD));
        DEFAULT_REFRESH_TIMEOUT = Long.parseLong(getServiceFrameProps().getProperty(DEFAULT_REFRESH_TIMEOUT_PROPERTY_KEY, ""+DEFAULT_REFRESH_TIMEOUT));
        FORCE_REFRESH_PERIOD = DEFAULT_REFRESH_PERIOD * 2;

        // Read before getExecMgr is called below, because the pool is built on that first call
        // with whatever these static fields hold at that moment.
        SMD_MANAGER_POOL_MAX_QUEUE_SIZE = Integer.parseInt(getServiceFrameProps().getProperty(SMD_MANAGER_POOL_MAX_QUEUE_SIZE_KEY, "" + SMD_MANAGER_POOL_MAX_QUEUE_SIZE));
        SMD_MANAGER_POOL_MAX_THREADS = Integer.parseInt(getServiceFrameProps().getProperty(SMD_MANAGER_POOL_MAX_THREADS_KEY, "" + SMD_MANAGER_POOL_MAX_THREADS));

        // Create the stop watch and register it to be executed periodically.
        final IExecutionManager refExecManager = getExecMgr();
        // The executor wraps the refresh runner, and the observer added next receives its
        // execution events. The executor is kept in mm_refreshExecutor so shutdown can remove it.
        StopWatchExecutor exec = refExecManager.createExecutor("smdmanager:refreshAgents");
        final RefreshAgentRunner runner = getRefreshAgentThreadRunner();
        exec.setMethodRunner(runner);
        exec.addObserver(getRefreshAgentThreadObserver());
        mm_refreshExecutor = exec;

        // Register the stop watch
        SMDLogger.info("[SMDManager.init] Registering refresh agent runner. Period : " +DEFAULT_REFRESH_PERIOD    +    " , timeout : " + DEFAULT_REFRESH_TIMEOUT);
        // Scheduled with DEFAULT_REFRESH_PERIOD as the period and DEFAULT_REFRESH_TIMEOUT as the
        // run limit, both in ms exactly as read above.
        refExecManager.scheduleExecution(mm_refreshExecutor, DEFAULT_REFRESH_PERIOD,DEFAULT_REFRESH_TIMEOUT );
        // Boolean.valueOf returns true only for "true" in any case, so a missing or misspelled
        // property leaves strict naming off.
        mm_useStrictAgentNaming = Boolean.valueOf(getServiceFrameProps().getProperty("smd.agent.use.strict.naming")).booleanValue();

        SMDLogger.info("[SMDManager.init] Strit naming : " + mm_useStrictAgentNaming );
        
        // Subscribes to server-wide notifications so server-name changes reach this manager.
        getSmdNotificator().addListener(mm_serverNameChangeListener );
    }

    // Replaces the execution manager's pool with a fixed-size one. The bounded SizedChannel queue
    // holds tasks while all workers are busy, and the blocked handler below decides what happens
    // when that queue is full.
    private IExecutionManager initExecMgr(IExecutionManager execMgrToInit)
    {
        final IExecutionManager execMgr = execMgrToInit;

        ExtendedPooledExecutor pe = new ExtendedPooledExecutor(new SizedChannel(SMD_MANAGER_POOL_MAX_QUEUE_SIZE), SMD_MANAGER_POOL_MAX_THREADS);
        // Minimum equal to maximum, together with a keep-alive of -1, keeps every worker thread
        // alive, so the pool never shrinks or restarts threads between bursts.
        pe.setMinimumPoolSize(pe.getMaximumPoolSize()); //no worker thread timeout
        pe.setKeepAliveTime(-1); // Worker threads never terminate
        SMDLogger.info("[SMDManager.initExecMgr] Poolname: " + execMgr.getNamespace() + ", Nb Threads:" + SMD_MANAGER_POOL_MAX_THREADS +
                ", Queue size:" + SMD_MANAGER_POOL_MAX_QUEUE_SIZE);

        // Called when a task arrives while the queue is full. It only logs the pool name and sizes
        // and returns true; what true means for the rejected task is defined by
        // ExtendedPooledExecutor.
        pe.discardWhenBlocked(pe.new DiscardWhenBlocked()
        {
            public boolean blockedAction(Runnable command)
            {
                SMDLogger.warning("[ExtendedPooledExecutor.discardWhenBlocked] Task discarded. Pool: " + execMgr.getNamespace() +
                        ", Nb Threads:" + SMD_MANAGER_POOL_MAX_THREADS +
                        ", Queue size:" + SMD_MANAGER_POOL_MAX_QUEUE_SIZE + ". Task will be rescheduled.");
                return true;
            }
        });
        execMgr.setPool(pe);
        return execMgr;
    }

    // Lazily builds the main execution manager. The second null check inside the monitor makes
    // sure two racing callers do not both install a pool.
    public IExecutionManager getExecMgr()
    {
        if (mm_execMgr == null)
        {
            synchronized (this)
            {
                if (mm_execMgr == null)
                {
                    mm_execMgr = initExecMgr(ExecutionManager.get(SMD_MGR_EM_NAME));
                }
            }
        }
        return mm_execMgr;
    }

    // Separate execution manager named "ASIOSMD_MGR" with the same pool setup, so work sent here
    // has its own threads and queue and cannot be starved by the refresh and publication tasks.
    public IExecutionManager getAsioExecMgr()
    {
        if (mm_asioExecMgr == null)
        {
            synchronized (this)
            {
                if (mm_asioExecMgr == null)
                {
                    mm_asioExecMgr = initExecMgr(ExecutionManager.get("ASIOSMD_MGR"));
                }
            }
        }
        return mm_asioExecMgr;
    }

    /**
     * Returns the refresh agent runner oberver.
     *
     * @return  the refresh agent runner oberver
     */
    private IExecObserver getRefreshAgentThreadObserver()
    {
        // A new observer on each call; init calls this once per executor it creates.
        return new RefreshAgentObserver();
    }

    /**
     * Returns the refresh apps method runner.
     *
     * @return  the refresh apps method runner
     */
    private RefreshAgentRunner getRefreshAgentThreadRunner()
    {
        return new RefreshAgentRunner();
    }

    // Delegates to the server frame, so it throws NullPointerException before setServerFrame.
    public int getJ2eeCurrentServerNodeID()
    {
        return mm_serverFrame.getJ2eeCurrentServerNodeID();
    }

    /**
     * Returns the only <CODE>SMDManager</CODE> instance
     *
     * @return  the only <CODE>SMDManager</CODE> instance
     */
    public synchronized static SMDManager getInstance()
    {
        // Builds a new instance only after shutdown has set mm_instance to null. That fresh
        // instance has empty tables, and no server frame or context until they are set again.
        if (mm_instance == null)
            mm_instance = new SMDManager();
        return mm_instance;
    }

    public ClassLoader getClassLoaderOfWebapp(String name)
    {
        // Reads the service context field directly rather than through
        // getApplicationServiceContext, so before setup this fails with NullPointerException
        // instead of IllegalStateException.
        return mm_applicationServiceContext.getCoreContext().getLoadContext().getClassLoader(name);
    }

    public String[] getReferencesOfWebApp(String name)
    {
        String[] refs = mm_applicationServiceContext.getCoreContext().getLoadContext().getReferences(name);
        return refs;
    }

    // Teardown order: the refresh executor is removed first, so no refresh repopulates the tables
    // while they are cleared. Then the connection manager and all execution managers are shut
    // down. Finally the references are dropped so the next getInstance builds a fresh singleton.
    public void shutdown() throws SMDException
    {        
        getExecMgr().removeExecutor(mm_refreshExecutor);
        mm_refreshExecutor = null;

        cleanUpAgentEntries();

        AgentConnectionManager.shutdown();

        ExecutionManager.shutdown();
        mm_execMgr = null;
        mm_asioExecMgr = null;

        StopWatchProxy.destroy();
        
        mm_agents = null;
        mm_pendingAgents = null;
        
        mm_applicationServiceContext = null;
        mm_instance = null;
    }

    /**
     * This method return a clone of AgentHandles map of setOfSMDAgents registered by the SMD Agent
     * application.
     *
     * @return  a clone of AgentHandles map of setOfSMDAgents registered by the SMD Agent
     *          application
     */
    public ISMDAgentHandle[] getSMDAgents()
    {
        SMDLogger.debug("[SMDManager.getSMDAgents] ENTERING");
		
        AgentHandleEntry arragents[] = null;
        HashMap agentMap = null;
        // Snapshot of both tables, locking mm_agents before mm_pendingAgents, the same order
        // applyServerName uses, so the two cannot deadlock. Entries stored under several keys
        // still appear several times in the array.
        synchronized (mm_agents)
        {
            synchronized (mm_pendingAgents)
            {
                HashMap	localMap = new HashMap( mm_agents.size() + mm_pendingAgents.size());
                localMap.putAll(mm_agents);
                localMap.putAll(mm_pendingAgents);

                arragents = new AgentHandleEntry[localMap.size()];
                localMap.values().toArray(arragents);
            }
        }

        // Check all agents and return only valid and connected agents
        agentMap = new HashMap(arragents.length);

        // agentMap is keyed by wrapper, which collapses the duplicates from multi-key storage.
        // removedHandles makes sure a dead handle is unmanaged only once even when it shows up
        // under several keys.
        HashMap removedHandles = new HashMap();
        for (int i = 0; i < arragents.length; i++)
        {
            AgentHandleWrapper handle = arragents[i].m_agentHandleWrapper;
            // Liveness is read from the P4 stub's local connected flag, without a remote call, so
            // this loop stays cheap even with many agents.
            if (isRemoteAgentHandleAlive(handle.getRemoteHandle()))
            {
                agentMap.put(handle,handle);
            }
            else if (removedHandles.get(handle) == null)
            {
                removedHandles.put(handle,handle);
                // Uses the manager monitor that unManageAgent and the registration paths also
                // take, so removing a dead agent cannot interleave with a concurrent registration
                // of the same agent.
                synchronized (this)
                {
                    removePendingAgentEntry(arragents[i]);
                    try
                    {
                        // The cause records that the stub was no longer connected. The stub's P4
                        // object info is attached as text for the connection error listeners.
                        unManageAgent(arragents[i], AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_STUBS_NOT_CONNECTED,
                                new AgentConnectionErrorInformation("[SMDManager.getSMDAgents] Unmanage invalid agent "
                                        + handle.getId(),
                                        ((RemoteRef)(handle.getRemoteHandle())).getObjectInfo().toString()));
                    }
                    catch (Exception e)
                    {
                        SMDLogger.exception("[SMDManager.getSMDAgents] Unmanage invalid agent failed.", e);
                    }
                }
            }
        }
        

        // Only live handles from the managed and pending tables are returned, in HashMap order;
        // dead ones have been unmanaged as a side effect of this call.
        ISMDAgentHandle[] agents = new ISMDAgentHandle[agentMap.size()];
        agentMap.values().toArray(agents);

        //debug
        if (SMDLogger.canLog(100))
        {
            StringBuffer buf = new StringBuffer(500);
            buf.append("SMDManager.getSMDAgents :\n");

            for(int i=0; i < agents.length; i++)
            {
                ISMDAgentHandle handle = agents[i];
                buf.append("handle:").append(handle).append("\n");
            }
            SMDLogger.debug(buf.toString());
        }
         SMDLogger.debug("[SMDManager.getSMDAgents] EXITING ");
        return agents;
    }
    
    // Runs the remote check on a snapshot of the pending table. Entries that fail it are removed
    // from mm_pendingAgents by verifyEntry. Because the pending mutex is only tried, a pass made
    // while another thread holds it checks nothing.
    void refreshPendingAgents()
    {
        SMDLogger.debug("[SMDManager.refreshPendingAgents] ENTERING ");
        AgentHandleEntry arragents[] = null;
        synchronized (mm_pendingAgents)
        {
        	arragents = new AgentHandleEntry[mm_pendingAgents.size()];
        	mm_pendingAgents.values().toArray(arragents);
        }
        for (int i = 0; i < arragents.length; i++)
        {
        	final AgentHandleEntry entry = arragents[i]; 
        	checkAndGetRemotePendingEntry(entry);
        }    
       SMDLogger.debug("[SMDManager.refreshPendingAgents] EXITING ");
    }

    /**
     * <p>
     * This method returns a SMDAgent registered by the SMD Agent application
     * with the specified host name.
     * </p>
     * <p>
     * First the host will be used as lookup key for the <code>mm_agents</code>.
     * A canonical form of the lookup key will be used next (see SMDAgentHandle.getCanonicalHostName() method).
     * If neither one of the two below tests does not allow to find an agent
     * then a simple name retrieval will be attempted (similar principle as SMDAgentHandle.getHostName() method).
     * </p>
     * @param   host the host name
     * @return  a SMDAgent registered by the SMD Windows Service application
     *          with the specified host name
     */
    public ISMDAgentHandle getSMDAgent(String host)
    {
        return getSMDAgent(host, false);
    }

    /**
     * @param host
     * @param forceRefresh
     */
    ISMDAgentHandle getSMDAgent(String host, boolean forceRefresh)
    {
        // A null host returns at once, with no JNDI access and no strict-naming log.
        if (host == null)
        {
            return null;
        }

        ISMDAgentHandle handle = internalGetSMDAgent(host, forceRefresh);
        // Strict naming only changes logging: a miss is logged with an IllegalAccessError as
        // trace, but null is still returned.
        if ((handle == null) && mm_useStrictAgentNaming)
        {
            SMDLogger.exception("##### STRICTNAMING ##### [SMDManager.getSMDAgent] Get SMD agent failed", new IllegalAccessError("SMDAgent not found.Returning null."));
        }
        return handle;
    }

    private ISMDAgentHandle internalGetSMDAgent(String host, boolean forceRefresh)
    {
        ISMDAgentHandle result = null;
        //Make a first attempt

        AgentHandleEntry managedEntry = getManagedAgentEntry(host);

        if (managedEntry != null)
        {
            String agentId = managedEntry.m_agentId;
            // A managed entry counts only while its info binding and stub are still in JNDI and
            // the stub is connected. Otherwise the agent is unmanaged and the pending table is
            // tried instead.
            boolean agentExists = lookupAgent(agentId);
            if (!agentExists)
            {
                // Agent not found so unbind it
                try
                {
                    unManageAgent(managedEntry, AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_NOT_FOUND_JNDI,
                            new AgentConnectionErrorInformation(managedEntry.toHRString()));
                }
                catch (SMDException e)
                {
                    SMDLogger.exception("Umanaged agent failed.", e);
                }
                return checkAndGetRemotePendingHandle(host);
            }
            result = managedEntry.m_agentHandleWrapper;
            return result;
        }

        //Reload JNDI look for agent again
        refreshManagedAgents(forceRefresh, false);
        result = getManagedAgentHandle(host);
        if (result == null)
        {
            return checkAndGetRemotePendingHandle(host);
        }
        return result;
    }

    private ISMDAgentHandle checkAndGetRemotePendingHandle(String host)
    {
        // The pending fallback is where agents that registered on this node but are not yet bound
        // in JNDI are found.
        AgentHandleEntry resultEntry = getPendingAgentEntry(host);
        if (resultEntry != null)
        {
            return checkAndGetRemotePendingEntry(resultEntry);
        }
        return null;
    }

    // Checks liveness by calling getId on the ASIO remote handle. Any Throwable removes the entry
    // from belongingMap under all the keys it was stored with and returns null; which map it is
    // changes only the log label.
    protected AgentHandleEntry verifyEntry(AgentHandleEntry agentEntry, Map belongingMap)
    {
        if (agentEntry == null)
        {
            return null;
        }
        try
        {
            // Call the remote side to check that the handle still works
            agentEntry.m_agentHandleWrapper.getASIORemoteHandle().getId();
        }
        catch (Throwable e)
        {
            SMDLogger.exception(new StringBuffer("[SMDManager.verifyEntry] Calling remote agent handle with id='")
                .append(agentEntry.m_agentId)
                .append("' failed ")
                .append("with exception. Removing old entry from map ")
                .append(belongingMap == mm_pendingAgents ? " PENDING" : "MANAGED").toString(), e);

            removeAgentEntry(agentEntry, belongingMap); //remove old entry so registration can continue
            return null;
        }
        return agentEntry;
    }

    private ISMDAgentHandle checkAndGetRemotePendingEntry(AgentHandleEntry agentEntry)
    {
        if (agentEntry == null)
        {
            return null;
        }
        // The handle is taken from the pending table by agent id before the check. If the mutex is
        // busy or the thread is interrupted, this unchecked handle is what the caller gets.
        ISMDAgentHandle hdl = getPendingAgentHandle(agentEntry.m_agentId);
        boolean acquired = false;
        try
        {
            // Zero wait: only one thread at a time pays for the remote check, and the others
            // return at once.
            acquired = mm_pendingGetStatusMutex.attempt(0);
            if (!acquired)
            {
                return hdl;
            }
            if (verifyEntry(agentEntry, mm_pendingAgents) == null)
            {
                return null;
            }
        }
        catch (InterruptedException e)
        {
            SMDLogger.warning("[SMDManager.checkAndGetRemotePendingHandle] interrupted exception occurred.");
        }
        finally
        {
            if (acquired)
            {
                mm_pendingGetStatusMutex.release();
            }
        }
        return hdl;
    }

    /**
     * This method verify if a local instance of the remote object defined by the
     * <code>remoteObj</code> parameter is still alive and connected.
     * @param remoteObj a remote object instance ( ISMDAGentHandle for example ).
     * @return   <code>true</code> if the remote object is alive and connected. False otherwise.
     */
    boolean isRemoteAgentHandleAlive(ISMDAgentHandle remoteObj)
    {

        // The class literal is cached in a static field on first use. The unsynchronised check may
        // load it more than once, which only repeats Class.forName.
        return isRemoteP4ObjectAlive
            (remoteObj, ismdAgentHandleClass == null ?
            (ismdAgentHandleClass =
             loadClassLiteral( "com.sap.smd.api.ISMDAgentHandle" )) : ismdAgentHandleClass);

    }

    /**
     * This method verify if a local instance of the remote object defined by the
     * <code>remoteObj</code> parameter is still alive and connected.
     * @param remoteObj a remote object instance ( ISMDAGentHandle for example ).
     * @return   <code>true</code> if the remote object is alive and connected. False otherwise.
     */
    boolean isRemoteP4ObjectAlive( Object remoteObj, Class clazz )
    {

       // narrow returns the P4 stub for the interface. The cast to RemoteRef throws
       // ClassCastException for a non-P4 object, which refreshAgentHandle catches. The connected
       // flag is local state, not a remote call.
       RemoteRef ref = (RemoteRef) (P4ObjectBroker.getBroker().narrow(remoteObj, clazz));

       return (ref.getObjectInfo().connected);
    }

    public boolean isAgentHandleManaged(String handleLookupName)
    {
        // Exact key only, with none of the case-folding or short-name fallbacks of getAgentEntry.
        // Callers must pass a key exactly as it was stored, such as an agent id or a server name.
        return mm_agents.get(handleLookupName) != null;
    }

    public boolean isAgentHandlePending(String handleLookupName)
    {
        return mm_pendingAgents.get(handleLookupName) != null;
    }

    void refreshManagedAgents()
    {
        // Non-forced refresh of managed entries only; parked entries are never treated as orphaned
        // here.
        refreshManagedAgents(false, false);
    }

    void refreshManagedAndParkedAgents(boolean forceRefresh)
    {
        refreshManagedAgents(forceRefresh, false);
    }

    // A forced refresh blocks on the mutex. A non-forced one runs only when more than
    // FORCE_REFRESH_PERIOD ms have passed since the last completed refresh and the mutex is free
    // without waiting. With the default 60002 ms, a call 30 s after the last refresh is skipped
    // even when nothing is running. Thanks to the && short-circuit the mutex is not tried at all
    // in that case, so acquired stays false.
    void refreshManagedAgents(boolean forceRefresh, boolean includeParkedAgents)
    {
        boolean acquired = false;
        try
        {
            if (forceRefresh)
            {
                mm_refreshMutex.acquire();
                acquired = true;
                SMDLogger.debug("[refreshManagedAgents] forced successfully");
                _refreshManagedAgents(includeParkedAgents);
            }
            else if((System.currentTimeMillis() - mm_lastRefreshTime) > FORCE_REFRESH_PERIOD && (acquired = mm_refreshMutex.attempt(0) ))
            {
                _refreshManagedAgents(includeParkedAgents);
            }
            else
            {
                SMDLogger.debug("[SMDManager.refreshManagedAgents] Refresh already in progress... Action skipped.");
            }
        }
        catch (InterruptedException e)
        {
            SMDLogger.debug("Refresh managed agents interupted.",e);
        }
        finally
        {
            // The timestamp is updated only by the thread that held the mutex, so skipped calls
            // never push the next allowed refresh further out.
            if (acquired)
            {
                mm_refreshMutex.release();
                mm_lastRefreshTime = System.currentTimeMillis();
            }
        }

    }

    // Rebuilds the local view from JNDI. Each AgentHandleInfo under "info" goes through
    // refreshAgentHandle, which collects the lookup keys of live agents. Afterwards every managed
    // entry, and every parked entry when requested, whose m_jndiLookupKey was not collected is
    // unmanaged. Maintenance mode is read uncached, so a refresh stops as soon as the mode is
    // switched on.
    private void _refreshManagedAgents(boolean includeParkedAgents)
    {
        SMDLogger.debug("[SMDManager._refreshManagedAgents] ENTERING");

        if (isMaintenanceMode(false))
        {
            return;
        }
        Context ctxt = null;
        ctxt = getSMDServerContext();
        if (ctxt == null)
        {
            return ;
        }
        NamingEnumeration ne = null;
        HashMap foundNames = new HashMap();//No need for synchronization as it is not shared
        // Get class loader and store it in local variable to restore it in finally block because it will be changed.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Context infoCtxt = null;
        // The context class loader is switched to this class's loader for the JNDI calls, so
        // objects bound by agents deserialize with the classes this service sees; the finally
        // block restores the caller's loader.
        try
        {
            //set class loader to current context one
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            infoCtxt = (Context) ctxt.lookup("info");
            if (infoCtxt == null)
            {
                return ;
            }
            ne = infoCtxt.listBindings("");

        } catch (Exception e)//Only exceptions where send by method 'listBindings' (NamingEnumeration) and 'lookup' (Context - hence Exception)
        {
            SMDLogger.exception("[_refreshManagedAgents] Failed to list bindings", e);
        } finally
        {
            // Return the class loader back to the old class loader
            Thread.currentThread().setContextClassLoader(loader);
        }
        // Returning when the listing failed means that a JNDI error never makes every entry look
        // orphaned and get unmanaged.
        if (ne == null)
        {
            return ;
        }
        // The loader is switched per element, because nextElement and getObject may deserialize
        // the bound object.
        while (ne.hasMoreElements())
        {
            //Get the ClassLoader from Thread and store it in loader in order to restore it later.
            loader = Thread.currentThread().getContextClassLoader();
            Object o = null;
            String agentName = null;
            try
            {
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                Binding ncp = (Binding) ne.nextElement();
                agentName = ncp.getName();
                SMDLogger.debug("[_refreshManagedAgents] " + agentName + "-" + ncp.getClassName() );
                o = ncp.getObject();
                // Subcontexts under "info" are skipped rather than treated as agent information.
                if (o instanceof Context)
                {
                    continue;
                }
                // Anything under "info" that is not an AgentHandleInfo is unbound, so it is not
                // reported again on every refresh.
                if (!(o instanceof AgentHandleInfo))
                {
                	//An object was wrongly stored in the jndi context.
                	//In order to avoid polluting the logs, cleaning up has been put in place.
                	SMDLogger.debug("[_refreshManagedAgents] Invalid object detected for agent information :" +
                			agentName + "-" +ncp.getClassName() + ". Unbinding object." ); 
                	infoCtxt.unbind(agentName);
                	continue;
                }

                AgentHandleInfo info = (AgentHandleInfo)o;
                AgentHandleInfo handleInfo = refreshAgentHandle(ctxt, infoCtxt, info);

                if (handleInfo != null)
                {
                    // Keyed by serverLookupKey, the same value manageAgent writes into
                    // entry.m_jndiLookupKey, which the orphan check below relies on.
                    foundNames.put(handleInfo.serverLookupKey, handleInfo);
                }
            } catch (OutOfMemoryError e)
            {
                throw e;
            } catch (ThreadDeath e)
            {
                throw e;
            }catch (ClassCastException e)
            {
                SMDLogger.exception("[SMDManager._refreshManagedAgents] Failed to refresh Agent information for agent " + agentName + " , jndi object : " + o,e);
            } catch (Throwable e)
            {
                SMDLogger.exception("[SMDManager._refreshManagedAgents] Failed to refresh Agent information for handle " + agentName, e);
            } finally
            {
                //Restore the Class loader to the loader.
                Thread.currentThread().setContextClassLoader(loader);
            }
        }
        //Un manage handle not bounded - clean up
        AgentHandleEntry arragents[] = null;
        // Locks mm_agents before mm_parkedAgents and copies them. unManageAgent is then called
        // without holding the table monitors, since it locks the tables again itself.
        synchronized (mm_agents)
        {
            synchronized (mm_parkedAgents)
            {
                Hashtable localMap = new Hashtable(mm_agents.size() + mm_parkedAgents.size() );
                localMap.putAll(mm_agents);
                if (includeParkedAgents)
                {
                    localMap.putAll(mm_parkedAgents);
                }

                arragents = new AgentHandleEntry[localMap.size()];
                localMap.values().toArray(arragents);
            }
        }
    	for (int i = 0; i < arragents.length; i++)
    	{	
            AgentHandleEntry entry = arragents[i];
            // An entry whose lookup key was not confirmed in this pass counts as orphaned. That
            // includes agents whose stub was disconnected or whose management failed, because
            // refreshAgentHandle returns null for them.
            AgentHandleInfo handleInfo = (AgentHandleInfo) foundNames.get(entry.m_jndiLookupKey);
            if (handleInfo == null)
            {
                try
                {
                    //found orphan agent handle entry, not registered in jndi context anymore - un manage
                    SMDLogger.debug("[SMDManager._refreshManagedAgents] Found obsolete managed entry which is not present in JNDI context : " + entry.toHRString());

                    unManageAgent(entry, AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_NOT_FOUND_JNDI);
                } catch (SMDException e)
                {
                    SMDLogger.exception("[SMDManager._refreshManagedAgents] Failed to unmanage Agent Handle entry :" + entry.toHRString(), e);
                }
            }
        }
         SMDLogger.debug("[SMDManager._refreshManagedAgents] EXITING");

    }

    // Returns null when the server frame has no sub-context; callers treat that as nothing to
    // refresh or unbind.
    private Context getSMDServerContext() {
        // Get class loader and store it in local variable to restore it in finally block because it will be changed.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Context ctxt;
        try
        {
            //set class loader to current context one
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            ctxt = mm_serverFrame.getSmdServerSubContext();
        }
        finally
        {
            //Restore the Class loader to the loader.
            Thread.currentThread().setContextClassLoader(loader);
        }
        return ctxt;
    }

    // Unlike getSMDServerContext, a missing context here raises NameNotFoundException, so callers
    // of refreshAgentHandle(String) see a naming failure instead of null.
    Context getSMDServerInfoContext() throws NamingException
    {
        Context ctxt = getSMDServerContext();
        if (ctxt == null)
        {
            throw new NameNotFoundException("[SMDManager.getSMDServerInfoContext] Cannot obtain smdserver JNDI Context");
        } else {
            return (Context) ctxt.lookup("info");
        }
    }
    // Single-agent refresh by id. If nothing is bound under info/<id>, the lookup throws
    // NamingException to the caller; a null return covers a null bound value.
    public AgentHandleInfo refreshAgentHandle(String agentId) throws SMDException, NamingException
    {
        if (SMDLogger.canLog(100))
        {
            SMDLogger.debug("[SMDManager.refreshAgentHandle(String] Refreshing Agent Handle " + agentId);
        }
        Context infoContext = getSMDServerInfoContext();
        AgentHandleInfo infoObject = (AgentHandleInfo) infoContext.lookup(agentId);
        if (infoObject == null)
        {
            return null;
        }
        return refreshAgentHandle(getSmdServerSubContext(), infoContext, infoObject);
    }
    

    /**
     * Refresh a given agent.
     * 
     * @param ctxt the application context.
     * @param infoCtxt information context.
     * @param info information handler on agent.
     * @return the infor handler on the agent.
     * @throws SMDException
     * @throws NamingException
     */
    private AgentHandleInfo refreshAgentHandle(Context ctxt, Context infoCtxt, AgentHandleInfo info) throws SMDException, NamingException
    {
        // Per-agent lock on info.id through ObjectSync, waiting up to DEFAULT_REFRESH_TIMEOUT ms
        // (20001 by default). A timeout or interrupt raises SMDException, and the catch below
        // turns that into unbinding the agent's stub and info bindings.
        boolean locked = false;
        try
        {
            // Lock on the agent id so that the same agent is not refreshed concurrently
            try
            {
                final boolean attempt = ObjectSync.get().attempt(info.id, DEFAULT_REFRESH_TIMEOUT);
                if (!attempt)
                {
                    throw new SMDException("[SMDManager.refreshAgentHandle] Time out occured when attempting to obtain lock to refresh Agent Handle '"
                        + info.serverLookupKey + "|"+info.id + ";.");
                }
                locked = true;
            }
            catch (InterruptedException e)
            {
                throw new SMDException("[SMDManager.refreshAgentHandle] Thread interrupt when attempting to obtain lock to refresh Agent Handle '"
                        + info.serverLookupKey + "|"+info.id + ";.");
            }
            SMDLogger.debug("[SMDManager.refreshAgentHandle] lookup in progress: "+ info.serverLookupKey);

            // A missing stub binding throws NamingException; its handler keeps the info binding
            // for a grace period, as computed below.
            Object ohandle = ctxt.lookup(info.serverLookupKey);

            ISMDAgentHandle handle= (ISMDAgentHandle) P4ObjectBroker.getBroker().narrow( ohandle, ismdAgentHandleClass == null ? (ismdAgentHandleClass = loadClassLiteral( "com.sap.smd.api.ISMDAgentHandle" )) : ismdAgentHandleClass);

            if (handle != null)
                {
                SMDLogger.debug("[SMDManager.refreshAgentHandle] found handle in JNDI for agent " + info.id + ", lookup key is : " + info.serverLookupKey);
                AgentHandleEntry entry = null;
                // Agents in the isolation zone are looked up in the parked table, all others in
                // the managed table, both by agent id.
                if (info.isIntoIsolationZone)
                {
                    entry = getAgentEntry(info.id, mm_parkedAgents);
                }
                else
                {
                    entry = getManagedAgentEntry(info.id);
                }
                // Check if agent is connected
                if (!isRemoteP4ObjectAlive(ohandle , ismdAgentHandleClass == null ? (ismdAgentHandleClass = loadClassLiteral( "com.sap.smd.api.ISMDAgentHandle" )) : ismdAgentHandleClass))
                {
                    if (entry == null && !info.isIntoIsolationZone)
                    {
                        entry = getPendingAgentEntry(info.id);
                    }
                    if (entry != null)
                    {
                        removePendingAgentEntry(entry);
                        unManageAgent(entry, AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_STUBS_NOT_CONNECTED,
                                new AgentConnectionErrorInformation("[SMDManager.refreshAgentHandle] find an invalid agent entry " + entry.m_agentId +
                                ", the handle is not connected.", ohandle.toString()));
                        return null;
                    }
                    cleanUpJNDIAgentInfo(ctxt, infoCtxt, info.id, info.serverLookupKey);
                    return null;
                }
                if (entry != null)
                {
                    SMDLogger.debug("[SMDManager.refreshAgentHandle] entry found for agent : " + info.id + ", entry information : " + entry.toHRString());
                    // Lookup key changed: unmanage the old entry and manage it again under the new binding
                    if (!info.serverLookupKey.equals(entry.m_jndiLookupKey) )
                    {
                        unManageAgent(new AgentConnectionErrorContext(entry,
                               AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_JNDI_CLEANUP, new Object[]{entry.m_jndiLookupKey}));
                        //Register with a new binding
                        manageAgent(handle, info);
                    }
                    return info;
                }
                else
                {
                    // Agent bound in JNDI but not present in the local cache: manage it.
                    manageAgent(handle, info);

                    return info;
                }
            } else {
                // A lookup that succeeds but narrows to null means the binding is unusable. A
                // known entry is unmanaged, otherwise the bindings are removed directly; in both
                // cases the method ends by returning null below.
                SMDLogger.error("[SMDManager.refreshAgentHandle] look up '" + ctxt.getNameInNamespace() +"/"+ info.serverLookupKey + "' failed. Returned object is null. Agent entry eventually unmanaged...!");
                SMDLogger.debug("[SMDManager.refreshAgentHandle] Agent Handle is not valid anymore: " + info.toString());

                AgentHandleEntry entry = null;
                if (info.isIntoIsolationZone)
                {
                    entry = getAgentEntry(info.id, mm_parkedAgents);
                }
                else
                {
                    entry = getManagedAgentEntry(info.id);
                }
                if (entry != null)
                {
                    unManageAgent(new AgentConnectionErrorContext(entry,
                            AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_FOUND_NOT_WITH_JNDI_KEY, new Object[]{info.serverLookupKey, info.id}));
                }
                else
                {
                    cleanUpJNDIAgentInfo(ctxt, infoCtxt, info.id, info.serverLookupKey);
                }
            }
        }
        catch (SMDException e)
        {
            SMDLogger.debug("[SMDManager.refreshAgentHandle] Operation Failed for agent '" + info.serverLookupKey + "'. Agent handle is likely disconnected.", e);
            cleanUpJNDIAgentInfo(ctxt, infoCtxt, info.id, info.serverLookupKey);
            return null;
        }
        catch (ClassCastException cce)
        {
            SMDLogger.debug("[SMDManager.refreshAgentHandle] lookup " + info.serverLookupKey + " failed. Agent handle is disconnected", cce);
            cleanUpJNDIAgentInfo(ctxt, infoCtxt, info.id, info.serverLookupKey);
            return null;
        }
        catch (NamingException e)
        {
            SMDLogger.debug("[SMDManager.refreshAgentHandle] lookup " + info.serverLookupKey + " failed. Agent is disconnected", e);
            // The info binding is kept while it is younger than MAX_HANDLE_WAIT_WITH_NO_BIND
            // (60000 ms), so an agent that has written its info but not yet its stub is not
            // dropped. For example, info stamped 45 s ago is kept, and info stamped 75 s ago is
            // unbound.
            if ((System.currentTimeMillis() - info.timeStamp.getTime()) > MAX_HANDLE_WAIT_WITH_NO_BIND && infoCtxt != null)
            {
                SMDLogger.debug("[SMDManager.refreshAgentHandle] Unbinding info/"+info.id+" as there is no binding since " + MAX_HANDLE_WAIT_WITH_NO_BIND+ " ms." );
                infoCtxt.unbind(info.id);
            }
            return null;
        }
        finally
        {
            // Released only when acquired, so a timed-out attempt never releases a lock held by
            // another thread.
            if (locked)
            {
                ObjectSync.get().release(info.id);
            }
        }
        return null;
    }

    // Removes the stub binding first and then the info binding; a null context skips its step. A
    // NamingException from either unbind propagates, so the info binding stays when the stub
    // unbind fails.
    private void cleanUpJNDIAgentInfo(Context ctxt, Context infoCtxt, String agentId, String lookupkey) throws NamingException
    {
        if (ctxt != null)
        {
            SMDLogger.debug("[SMDManager.cleanUpJNDIAgentInfo] Unbinding " + lookupkey);
            ctxt.unbind(lookupkey);
        }
        if (infoCtxt != null)
        {
            SMDLogger.debug("[SMDManager.cleanUpJNDIAgentInfo] Unbinding info/" + agentId );
            infoCtxt.unbind(agentId);
        }
    }
    
    /**
     * This method allows to register a new SMDAgent to the SMD Agent service.
     *
     * @param   remoteAgentHandle the SMDAgent to register
     * @param   info the agent information bound in JNDI
     * @throws SMDException In case of problem when manipulating remote object
     */
    void manageAgent(ISMDAgentHandle remoteAgentHandle, AgentHandleInfo info) throws SMDException
    {
        SMDLogger.debug("[SMDManager.manageAgent] ENTERING");
        // Read uncached, so an agent is never managed after maintenance has just been switched on.
        if (isMaintenanceMode(false))//Illegal smd server mode for register
        {
            throw new SMDException("[SMDManager.manageAgent] Illegal SMD server mode : under Maintenance. Agent management disabled.");
        }

            AgentHandleEntry entry = null;
            SMDLogger.debug("[SMDManager.manageAgent] Manage agent "+info.id);
            //in case of parked agent we always register new instance
            boolean agentHandleHasEstablishedConnectionToMe = false;
            // For a standard agent, a pending entry that still answers means the agent registered
            // on this node. The entry is removed from its table and reused, and the connection
            // flag is set; if the entry does not answer, it is dropped and a fresh entry is built
            // below.
            if (!info.isIntoIsolationZone)
            {
                entry = getPendingAgentEntry(info.id);
                if (entry != null)
                {
                    if (verifyEntry( entry, mm_pendingAgents)!= null)
                    {
                        removePendingAgentEntry(entry);
                        agentHandleHasEstablishedConnectionToMe = true;
                    }
                    else if (verifyEntry(entry,mm_parkedAgents) != null)
                    {
                        removeAgentEntry(entry, mm_parkedAgents);
                        agentHandleHasEstablishedConnectionToMe = true;
                    }
                    else
                    {
                        entry = null;
                    }
                }
            }
            if (entry != null)
            {
                try
                {
                    //keep agent method statistics when replacing the wrapper
                    Hashtable stats = null;
                    // Method statistics are carried from the old wrapper to the new wrapper around
                    // the JNDI stub, so counters survive the move from pending to managed.
                    if (entry.m_agentHandleWrapper != null)
                        {
                        stats = entry.m_agentHandleWrapper.getStatistics();
                        }
                    entry.m_agentHandleWrapper = new AgentHandleWrapper(remoteAgentHandle);
                    if (stats != null)
                    {
                        entry.m_agentHandleWrapper.setStatistics(stats);
                    }
                }
                catch (RemoteException e)
                {
                    SMDLogger.debug("[SMDManager.manageAgent] EXITING WITH EXCEPTION", e);
                    throw new SMDException(e);
                }
            }
            else
            {
                SMDLogger.debug("[SMDManager.manageAgent] No pending entry found for : " + info.id + ". Agent is managed by another node.");
                //no pending entry found
                try
                {
                    if (info.isIntoIsolationZone)
                    {
                        entry = buildAgentEntry(remoteAgentHandle,
                            AGT_TYPE_PARKED);
                    }
                    else
                    {
                        entry = buildAgentEntry(remoteAgentHandle,
                            AGT_TYPE_STANDARD);
                    }

                } catch (RemoteException e)
                {
                    SMDLogger.debug("[SMDManager.manageAgent] EXITING WITH EXCEPTION", e);
                    throw new SMDException(e);
                }
            }
            AgentHandleEntry managedEntry = null;
            if (info.isIntoIsolationZone)
            {
               // Duplicate check: an entry under the same server name, or under any host-name form
               // when there is no server name, rejects the new agent. This keeps each key mapped
               // to one agent.
               managedEntry = findAnyAgentEntry(entry, mm_parkedAgents);
            }
            else
            {
                managedEntry = findAnyManagedAgentEntry(entry);
            }

            if (managedEntry != null)
            {
                SMDLogger.error("[SMDManager.manageAgent] Agent cannot be managed because another one is already registered "
                        + " with the same 'servername': New entry " + entry.toHRString()
                        + "\nExisting entry "+managedEntry.toHRString());
               throw new SMDException("[SMDManager.manageAgent] Agent cannot be managed because another one is already registered "
                                              + " with the same 'servername': New entry " + entry.toHRString()
                                              + "\nExisting entry "+managedEntry.toHRString());
            }

            //Check if connection is established to current server node
            if (info.serverNodeConnectionID != null && !info.serverNodeConnectionID.equals("NOT_SUPPORTED"))
            {
                // When the info names a server node (and is not "NOT_SUPPORTED"), that overrides
                // the pending-entry result: only an equal id, compared as a decimal string,
                // counts. For example, "3" on node 3 gives true, and "4" gives false even if a
                // pending entry was found.
                String nodeid = info.serverNodeConnectionID;
                final String currentNodeId = "" + getServerFrame().getJ2eeCurrentServerNodeID();
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[SMDManager.manageAgent] Found server node connection information for agent "
                        + info.id +": connection node "+ nodeid + ", current node: "+currentNodeId);
                }
                if (nodeid.equals(currentNodeId))
                {
                    agentHandleHasEstablishedConnectionToMe = true;
                }
                else
                {
                    agentHandleHasEstablishedConnectionToMe = false;
                }

            }
            if (agentHandleHasEstablishedConnectionToMe)
            {
                // Only agents connected to this node are registered with the connection manager.
                // If that registration fails, nothing is stored, and the caller's catch removes
                // the JNDI bindings.
                if (!AgentConnectionManager.get().manageAgentHandle(entry.m_agentHandleWrapper))
                {
                    SMDLogger.error("Agent Registration failed: Cannot register connection in Agent connection manager ");
                    throw new SMDException("Agent Registration failed: Cannot register connection in Agent connection manager ");
                }
                SMDLogger.debug("[SMDManager.manageAgent] Agent is registered for ping mgmt: " + entry.toHRString());
            }
            // The lookup key is recorded so the orphan check in _refreshManagedAgents can match
            // this entry against the keys confirmed in JNDI.
            entry.m_jndiLookupKey = info.serverLookupKey;
            // Stored under the manager monitor that unManageAgent and registerPendingAgent also
            // take. Both managed and parked entries are persisted to the repository.
            synchronized (this)
            {
                if (!info.isIntoIsolationZone)
                {
                    storeManagedAgent(entry);
                }
                else
                {
                    storeAgent(entry, mm_parkedAgents, true);
                }
            }

            if (!info.isIntoIsolationZone)
            {
                // Managed-agent events go out only for standard agents; parked agents stay
                // invisible to event listeners.
                SMDEventsManager.getInstance().registerManagedAgent(entry.m_agentHandleWrapper);
            }
            SMDLogger.debug("[SMDManager.manageAgent] Agent is managed : " + entry.toHRString());

         SMDLogger.debug("[SMDManager.manageAgent] EXITING");
    }

    // Returns true only when info/<agentId> exists, the stub under its serverLookupKey is bound
    // and non-null, and the stub is connected. Naming failures return false without unmanaging
    // anything; the caller decides what to do.
    protected boolean lookupAgent(String agentId)
    {
        SMDLogger.debug("[SMDManager.lookupAgent] ENTERING for ID: " + agentId);

        Context ctxt = mm_serverFrame.getSmdServerSubContext();
        if (ctxt == null)
        {
            SMDLogger.debug("[SMDManager.lookupAgent] EXITING : context not found");
            return false;
        }
        //Get the ClassLoader from Thread and store it in loader in order to restore it later.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Context infoCtxt = null;
        Object o;
        try
        {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            infoCtxt = (Context) ctxt.lookup("info");
            o = infoCtxt.lookup(agentId);
        } catch (NamingException e)
        {
            SMDLogger.debug("[SMDManager.lookupAgent] Could not find agent : '" + agentId + "'", e);
            return false;
        } finally
        {
            //Restore the Class loader to the loader.
            Thread.currentThread().setContextClassLoader(loader);
        }
        AgentHandleInfo info = (AgentHandleInfo) o;
        if (info != null)
        {
            ISMDAgentHandle res = null;
            //Get the ClassLoader from Thread and store it in loader in order to restore it later.
            loader = Thread.currentThread().getContextClassLoader();
            try
            {
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                final String lookupkey = info.serverLookupKey;
                final Object ohandle = ctxt.lookup(lookupkey);

                res = (ISMDAgentHandle) ohandle;
                if (res != null)
                {
                    // Check if agent is connected
                    return isRemoteP4ObjectAlive(ohandle , ismdAgentHandleClass == null ? (ismdAgentHandleClass = loadClassLiteral( "com.sap.smd.api.ISMDAgentHandle" )) : ismdAgentHandleClass);
                } else
                {
                    try
                    {
                        // A null stub binding makes unbindAgent remove what it can find for this
                        // id; unbind errors are logged and the method still returns false.
                        unbindAgent(agentId);
                    }
                    catch (SMDException e)
                    {
                        SMDLogger.exception("[SMDManager.lookupAgent] Exception occured when unbinding agent.", e);
                    }
                    SMDLogger.debug("[SMDManager.lookupAgent] agent unbound . EXITING");
                    return false;
                }
            } catch (NamingException e)
            {
               SMDLogger.exception("[SMDManager.lookupAgent] Could not get Remote Handle from AgentHandleInfo.", e);
                return false;
            } finally
                {
                //Restore the Class loader to the loader.
                Thread.currentThread().setContextClassLoader(loader);
                }
        }
        SMDLogger.debug("[SMDManager.lookupAgent] EXITING");
        return false;
    }
    
    // Uses the fallback rules of getAgentEntry(host, map); an entry found only indirectly that
    // carries a server name is not returned.
    private ISMDAgentHandle getPendingAgentHandle(String host)
    {
    	AgentHandleEntry resultEntry = getPendingAgentEntry(host);
    	if (resultEntry != null)
    	{
    		return resultEntry.m_agentHandleWrapper;
    	}
    	return null;
    }
    
    private ISMDAgentHandle getManagedAgentHandle(String host)
    {
    	AgentHandleEntry resultEntry = getManagedAgentEntry(host);
        if (resultEntry != null)
        {
    		return resultEntry.m_agentHandleWrapper;
        }
        return null;
    }
    
    AgentHandleEntry getAgentEntryFromP4InfoKey(Object agentObjectId)
    {
        // Finds the entry under the P4 object key taken as a String. This succeeds only when one
        // of the entry's stored keys equals that string; input that is not a RemoteRef returns
        // null.
        if (agentObjectId instanceof RemoteRef)
        {
            RemoteRef rref = (RemoteRef) agentObjectId;
            RemoteObjectInfo info = rref.getObjectInfo();
            Object keyObject = buildObjectKey(info.key);
            return (AgentHandleEntry) mm_agents.get(keyObject);
        }
        return null;
    }

    private Object buildObjectKey(byte[] key)
    {
        // new String(byte[]) decodes with the platform default charset.
        return new String(key);
    }

    /**
     * This method returns AgentHandleEntry registered by the SMD Agent application
     * with the specified host name.
     * 
     * @param   host the host name
     * @return  a AgentHandleEntry.
     *          null if not found.
     */
    AgentHandleEntry getAgentEntry(String host)
    {
        // Three tries on mm_agents: the exact key, the English lower-case form, then the first
        // dot-separated token as given. For example, "Ab.x.y" tries "Ab.x.y", then "ab.x.y", then
        // "Ab". Unlike the two-argument overload, an indirect hit is returned even when the entry
        // has a server name.
        AgentHandleEntry agent = (AgentHandleEntry)mm_agents.get( host );
        if (agent == null)
        {
            agent = (AgentHandleEntry)mm_agents.get( AgentHandleEntry.strNoCase( host ) );
            if (agent == null)
            {
                String[] hostNameParts = StringUtils.tokenize(host, '.');
                if (hostNameParts.length != 0)
                {
                    String shortName = hostNameParts[0];
                    agent = (AgentHandleEntry)mm_agents.get( shortName );
                }
            }
        }
        return agent;
    }

    /**
     * This method returns the managed AgentHandleEntry
     * with the specified host name.
     *
     * @param   host the host name
     * @return  a AgentHandleEntry.
     *          null if not found.
     */
    AgentHandleEntry getManagedAgentEntry(String host)
    {
        return getAgentEntry( host, mm_agents);
    }

    /**
     * This method returns the pending AgentHandleEntry
     * with the specified host name.
     *
     * @param   host the host name
     * @return  a AgentHandleEntry.
     *          null if not found.
     */
    AgentHandleEntry getPendingAgentEntry(String host)
    {
        return getAgentEntry( host, mm_pendingAgents);
    }

    AgentHandleEntry getAgentEntry(String host, Map fromMap)
    {
        // Same three tries as the one-argument form, on the given table. Host must be non-null,
        // because Hashtable.get throws NullPointerException for a null key.
        AgentHandleEntry agent = (AgentHandleEntry)fromMap.get( host );
        if (agent == null)
        {
            agent = (AgentHandleEntry)fromMap.get( AgentHandleEntry.strNoCase( host ) );
            if (agent == null)
            {
                String[] hostNameParts = StringUtils.tokenize(host, '.');
                if (hostNameParts.length != 0)
                {
                    String shortName = hostNameParts[0];
                    agent = (AgentHandleEntry)fromMap.get( shortName );
                }
            }
            // An entry reached only through a fallback but carrying a server name is discarded,
            // because such agents are addressed by their exact server name. For example,
            // "SrvA.dom" finds the entry stored under "SrvA" through the short-name step and then
            // returns null.
            if (agent != null && agent.m_serverName != null)
            {
                final String realServerName = agent.m_serverName;
                agent = null;
                SMDLogger.warning("[SMDManager.getAgentEntry] An agent was found with an indirect lookup using '" +
                        host + " ' whereas it provides the following server name: '" +
                        realServerName + "'." +
                        " Possible case (capital letters) problem in the server naming. Agent entry not returned.");
            }
        }
        return agent;
    }

    public void oflineDeployApplication(String agentHost, InputStream is, String fileName)
    	throws SMDException
    {
        try
        {
            // Offline deploy to one agent: stop all applications, upload the archive, restart
            // them. A RemoteException at any step ends the sequence and is rethrown wrapped in
            // SMDException.
            ISMDAgentHandle handle = getSMDAgent(agentHost);
            if (handle == null)
            {
                throw new SMDException("Cannot find agent for host:" + agentHost);
            }

            // Install application requires SP 13 version
            if (checkFeatureSupported(handle, AgentFeature.OFFLINE_DEPLOY_APPLICATION) == false)
            {
            	SMDLogger.warning("Feature " + AgentFeature.asString(AgentFeature.OFFLINE_DEPLOY_APPLICATION) + " not supported on agent " + agentHost +"");
                throw new FeatureNotSupportedException("[SMDManager.offlineDeployApplication]",  
                		AgentFeature.OFFLINE_DEPLOY_APPLICATION);
            }

            //Stop applications and deploy
            handle.getAgentContext().stopApplications();
            RemoteFile remoteFile = new RemoteFile(is, fileName );
            remoteFile.setBufferSize(getBufferSize());
            handle.getAgentContext().offlineDeployApplication(remoteFile);
            handle.getAgentContext().startApplications();
        } catch (RemoteException e)
        {
            SMDLogger.exception("Installing plugin failed", e);
            throw new SMDException("Installing plugin failed", e);
        }
    }
    
    private int getBufferSize()
    {
        // Read from the service properties on each call, with REMOTE_FILE_BUFFER_SIZE (700000
        // bytes) as default; a non-integer value throws NumberFormatException.
        return Integer.parseInt(getServiceFrameProps().getProperty("smd.mgr.data.transfer.buffer.size.bytes",
        		REMOTE_FILE_BUFFER_SIZE + "" ));        
    }
    
    public void offlineDeployApplication(InputStream is, String fileName)
    		throws SMDException
    {
        SMDLogger.debug("[SMDManager.offlineDeployApplication] ENTERING");
        // Deploys to every live agent, resolving each one's internal configuration key as the host
        // argument. The first failure aborts the remaining agents.
        ISMDAgentHandle[] agents = getSMDAgents();
        for (int i = 0; i < agents.length; i++)
        {
            final ISMDAgentHandle handle = agents[i];
            String hostName = null;
            try
            {
                hostName = SMDInternalNameResolver.getInternalKeyToConfiguration(handle);
            } catch (RemoteException e)
            {
                SMDLogger.exception("Deploy offline application failed.", e);

                throw new SMDException("Installing plugin failed", e);
            }

            oflineDeployApplication(hostName, is, fileName);
        }
        SMDLogger.debug("[SMDManager.offlineDeployApplication] EXITING ");
    }
	
    public IRemoteService getRemoteService(String agentHost, String remoteServiceName)
            throws SMDException,
            ServiceNotAvailableException,
            ServiceNotFoundException {
        // Unlike the overloads below, this one does not check that the agent is STARTED and does
        // not narrow the result; it only casts the service to IRemoteService.
        ISMDAgentHandle handle = getSMDAgent(agentHost);
        if (handle == null) {
            throw new SMDException("Cannot find agent for host:" + agentHost);
        }

        try {
            IAgentContext ctxt = handle.getAgentContext();

            Object o = ctxt.getService(remoteServiceName);

            return (IRemoteService) o;

        } catch (ServiceNotAvailableException e) {
            throw e;
        } catch (ServiceNotFoundException e) {
            throw e;
        } catch (RemoteException e) {
            throw new SMDException("Error occured when retrieving service " + remoteServiceName + "on host " + agentHost, e);

        }
    }

    public Object getRemoteService(ISMDAgentHandle agent, String remoteServiceName , Class expectedInterface)
               throws SMDException, ServiceNotFoundException, ServiceNotAvailableException, AgentNotAvailableException
    {
        IAgentContext ctxt = null;
        try
        {
            ctxt = agent.getAgentContext();
            // The agent must report the STARTED status string; any other status raises
            // SMDException before any service lookup.
            if (!ctxt.getRuntimeStatus().getStatus().equals(AgentStatus.STARTED.getStatus()))
            {
                throw new SMDException("Agent on host " + agent.getCanonicalHostName() + " not available. Invalid Status : " +
                                       ctxt.getRuntimeStatus().getStatus());
            }
        }
        catch (RemoteException e1)
        {
            SMDLogger.exception("Invalid agent handle.", e1);
            throw new SMDException("Invalid agent handle: " +e1.getMessage());
        }
        return internalGetRemoteService(agent, remoteServiceName, expectedInterface, ctxt);
    }

    public Object getRemoteService(String agentHost, String remoteServiceName , Class expectedInterface)
            throws SMDException, ServiceNotFoundException, ServiceNotAvailableException, AgentNotAvailableException
    {
        ISMDAgentHandle handle = getSMDAgent(agentHost);
        if (handle == null)
        {
            // A host that resolves to no handle raises AgentNotAvailableException, while an agent
            // that is found but not started raises SMDException, so callers can tell the two
            // apart.
            throw new AgentNotAvailableException(agentHost);
        }
        IAgentContext ctxt = null;
        try
        {
            ctxt = handle.getAgentContext();
            if (!ctxt.getRuntimeStatus().getStatus().equals(AgentStatus.STARTED.getStatus()))
            {
                throw new SMDException("Agent on host " + agentHost + " not available. Invalid Status : " +
                                       ctxt.getRuntimeStatus().getStatus());

            }
        }
        catch (RemoteException e1)
        {
            SMDLogger.exception("Agent on host " + agentHost + " not available.", e1);
            throw new SMDException("Agent on host " + agentHost + " not available: " +e1.getMessage());
        }
        return internalGetRemoteService(handle, remoteServiceName, expectedInterface, ctxt);
    }

    private Object internalGetRemoteService(ISMDAgentHandle handle, String remoteServiceName, Class expectedInterface, IAgentContext ctxt) throws ServiceNotAvailableException, ServiceNotFoundException, SMDException
    {
        Object result = null;
        ClassLoader oldEnv = Thread.currentThread().getContextClassLoader();
        try
        {
            // The caller's interface loader is installed as context class loader while the service
            // is fetched, so the returned stub resolves against the caller's interface classes.
            Thread.currentThread().setContextClassLoader(expectedInterface.getClassLoader());

            final IRemoteService remoteService = ctxt.getService(remoteServiceName);
            result = remoteService;
            // P4 stubs are narrowed again from their object info to expectedInterface, so the
            // caller can cast the result to that interface.
            if (expectedInterface != null && remoteService instanceof RemoteRef)
            {
                result = P4ObjectBroker.init().narrow
                 (
                     ((RemoteRef) remoteService).getObjectInfo(),
                     expectedInterface);
            }
        }
        catch (ServiceNotAvailableException e)
        {
            throw e;
        }
        catch (ServiceNotFoundException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw new SMDException("Error occured while trying to obtain service " + remoteServiceName + "on remote host " + handle, e);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(oldEnv);
        }
        // When smd.agent.use.stop.watch.proxy is "true", the service is wrapped in a timing proxy
        // labelled with the server name, or with the canonical host name when the agent has none.
        if (Boolean.valueOf(getServiceFrameProps().getProperty("smd.agent.use.stop.watch.proxy")).booleanValue())
        {
            try
            {
                String serverName = handle.getServerName();
                if (serverName == null)
                {
                    serverName = handle.getCanonicalHostName();
                }
                final Object o = StopWatchProxy.create(result, new Class[] {expectedInterface} , serverName, remoteServiceName);
                SMDDebugLogger.getInstance().debug("Returning stop watch proxy for remote service", this);
                return o;
            }
            catch (RemoteException e)
            {
                throw new SMDException("Error occured while trying to obtain service " + remoteServiceName + "on remote host " + handle, e);
            }
        }

        return result;
    }

    public void unRegisterAgent(ISMDAgentHandle agentHandle, int cause) throws SMDException
    {
        unRegisterAgent(agentHandle, cause, null);
    }


    public void unRegisterAgent(ISMDAgentHandle agentHandle, int cause, Throwable connectionError) throws SMDException
    {
         SMDLogger.debug("[SMDManager.unRegisterAgent] ENTERING");
        try
        {
            // The lookup uses the agent id, which storeAgent always writes. Managed, pending and
            // parked tables are searched in that order under the manager monitor; unknown ids
            // return silently.
            String agentlookupkey = agentHandle.getId();
            synchronized (this)
            {
                AgentHandleEntry entry = getManagedAgentEntry(agentlookupkey);
                if (entry == null)
                {
                    entry = getPendingAgentEntry(agentlookupkey);
                }
                if (entry == null)
                {
                    entry = getAgentEntry(agentlookupkey, mm_parkedAgents);
                }
                if (entry == null)
                {
                    if (SMDLogger.canLog(100))
                    {
                        SMDLogger.debug("[SMDManager.unRegisterAgent]" +
                                        "Agent '" + agentlookupkey + "' not found. EXITING with no action.", new Throwable("DEBUG Trace"));
                    }
                    return;
                }
                // Removal from pending and parked happens first. unManageAgent then removes the
                // entry from the table of its type, unbinds the stub and notifies listeners.
                removePendingAgentEntry(entry);
                removeAgentEntry(entry, mm_parkedAgents);
                unManageAgent(entry, cause, connectionError);
            }
        }
        catch (RemoteException e)
        {
            SMDLogger.exception("UnregisterAgent failed.", e);
            throw new SMDException("UnregisterAgent failed.", e);
        }
       SMDLogger.debug("[SMDManager.unRegisterAgent] EXITING ");
    }

    synchronized void unManageAgent(AgentHandleEntry entry, int cause) throws SMDException
    {
        unManageAgent(entry, cause, (Throwable)null);
    }

    synchronized void unManageAgent(AgentHandleEntry entry, int cause, Throwable e) throws SMDException
    {
        // The JNDI lookup key is added to the debug infos, so error listeners can see which
        // binding the agent was reached through.
        AgentConnectionErrorContext context = new AgentConnectionErrorContext(entry, cause, e);
        // As a fail back, we add the lookup key used to reach agent
        context.getDebugInfos().add(entry.m_jndiLookupKey);
        unManageAgent(context);
    }

    private synchronized void unManageAgent(AgentConnectionErrorContext errorContext) throws SMDException
    {
        // Unbinds the stub, drops the connection-manager registration, then removes the entry from
        // its table. The unregister event for non-parked entries is sent in finally, so listeners
        // hear of the removal even when unbinding throws.
        final AgentHandleEntry entry = errorContext.getAgentEntry();
        try
        {
            SMDLogger.debug("[SMDManager.unManageAgent] ENTERING");

            unbindAgent(entry.m_agentId);
            AgentConnectionManager.get().unManageHandle(entry.m_agentId);
            if (entry.isParkedAgent())
            {
                removeAgentEntry(entry, mm_parkedAgents);
            }
            else
            {
                removeAgentEntry(entry, mm_agents);
            }
            SMDLogger.debug("[SMDManager.unManageAgent] EXITING ");
        }
        finally
        {
            if (!entry.isParkedAgent())
            {
                SMDEventsManager.getInstance().unregisterManagedAgent(errorContext);
            }
        }

    }


    /**
     * This method allows to remove information of an agent.
     * @param   id the agent ID
     * @exception   SMDException in case of problem
     */
    protected synchronized void unbindAgent(String id)
            throws SMDException
    {
        // Uses a fresh InitialContext with "Replicate" set to "true" rather than the cached
        // sub-context. Only the stub under serverLookupKey is unbound. info/<id> is left for
        // refreshAgentHandle, which removes it once it has gone MAX_HANDLE_WAIT_WITH_NO_BIND ms
        // without a stub.
        SMDLogger.debug("[SMDManager.unbindAgent] ENTERING. ID=" + id);
        Context ctxt = null;
        Hashtable env = new Hashtable();
        env.put("Replicate", "true");

        InitialContext ictxt = null;

        //Get the ClassLoader from Thread and store it in loader in order to restore it later.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            ictxt = new InitialContext(env);
            ctxt = mm_serverFrame._lookupSmdServerSubContext(ictxt);
        } catch (NamingException e1)
        {
            SMDLogger.exception("[SMDManager.unbindAgent] Cannot create initial context.", e1);
            throw new SMDException(e1);
        }
        finally
        {
            //Restore the Class loader to the loader.
            Thread.currentThread().setContextClassLoader(loader);

        }
        // No sub-context means there is nothing to unbind; this is not an error.
        if (ctxt == null)
        {
            return ;
        }
        loader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            String infoJndiName = "info/" + id;
            Object o1 = ctxt.lookup(infoJndiName);
            AgentHandleInfo info = (AgentHandleInfo)o1;
            if (info == null)
            {
                return ;
            }
            final String lookupkey = info.serverLookupKey;
            ctxt.unbind(lookupkey);
        }
        catch (NamingException e)
        {
            // A missing info binding or a failed unbind is only logged, so unManageAgent still
            // goes on to clear the local tables.
            SMDLogger.debug("[SMDManager.unbindAgent] lookup failed, failed to unbind agent " + id, e);
        } finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }
        SMDLogger.debug("[SMDManager.unbindAgent] EXITING");
    }


    private AgentHandleEntry removeManagedAgentEntry(AgentHandleEntry entry)
    {
        return removeAgentEntry(entry, mm_agents);
    }
    // Writes the current call stack to the debug log on each call, so it can be seen which path
    // removed a pending entry.
    private AgentHandleEntry removePendingAgentEntry(AgentHandleEntry entry)
    {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new Exception().printStackTrace(new PrintStream(baos));
        SMDLogger.debug("[SMDManager.removePendingAgentEntry] ENTERING");
        SMDLogger.debug("[SMDManager.removePendingAgentEntry] Calling Stack : \n " + baos.toString());
        SMDLogger.debug("[SMDManager.removePendingAgentEntry] Removing agent " + entry.m_agentId );
        final AgentHandleEntry removeAgentEntry = removeAgentEntry(entry, mm_pendingAgents);
        SMDLogger.debug("[SMDManager.removePendingAgentEntry] EXITING");
        return removeAgentEntry;
    }

    // Mirrors storeAgent: it removes the agent id key and either the server-name key or all seven
    // host-name keys, under the table's monitor. It returns the entry passed in, not what was
    // found in the table.
    protected AgentHandleEntry removeAgentEntry(AgentHandleEntry entry, Map fromMap)
    {
        SMDLogger.debug("[SMDManager.removeAgentEntry] ENTERING");
        if (entry == null)
            return null;
        SMDLogger.debug("Removing: "+entry.toHRString());

        synchronized (fromMap)
        {
        	removeEntry("entry.m_agentId",entry, entry.m_agentId, fromMap);
        	// The branch must match the one storeAgent took. applyServerName removes an entry
        	// before assigning a server name, so an entry is never stored one way and removed the
        	// other way.
        	if (entry.m_serverName != null)
        	{
        		removeEntry("entry.m_serverName",entry, entry.m_serverName, fromMap);
        	}
        	else
        	{
                removeEntry("entry.m_canonicalHostName",entry, entry.m_canonicalHostName, fromMap);
                removeEntry("entry.m_canonicalHostNameNoCase",entry, entry.m_canonicalHostNameNoCase, fromMap);
                removeEntry("entry.m_localCanonicalHostName",entry, entry.m_localCanonicalHostName, fromMap);
                removeEntry("entry.m_localCanonicalHostNameNoCase",entry, entry.m_localCanonicalHostNameNoCase, fromMap);
                removeEntry("entry.m_hostAddress",entry, entry.m_hostAddress, fromMap);
                removeEntry("entry.m_hostName",entry, entry.m_hostName, fromMap);
                removeEntry("entry.m_hostNameNoCase",entry, entry.m_hostNameNoCase, fromMap);
            }
        }

        SMDLogger.debug("[SMDManager.removeAgentEntry] EXITING");
        return entry;
    }

    // Null keys are skipped because Hashtable.remove rejects null. The key is removed even if
    // another entry was stored under it; that entry is only logged as an error.
    private void removeEntry(String removeKeyName,AgentHandleEntry entry, String keyValue, Map fromMap)
    {
        if (keyValue == null)
        {
            return ;
        }
        AgentHandleEntry removedEntry = null;
        if (( removedEntry = (AgentHandleEntry)fromMap.remove( keyValue ) ) != entry)
    	{
            if (removedEntry != null)
            {

                SMDLogger.error("[SMDManager.removeEntry] Removing invalid entry(" + removeKeyName + "): "+removedEntry.toHRString());
    		}
    	}
	}

    /**
     * Stores the given entry in the managed agents map and persists it.
     * @param   handleEntry the agent entry to store
     */
    private void storeManagedAgent(AgentHandleEntry handleEntry)
    {
        storeAgent(handleEntry, mm_agents, true);
    }

    /**
     * Stores the given entry in the pending agents map without persisting it.
     * @param   handleEntry the agent entry to store
     */
    private void storePendingAgent(AgentHandleEntry handleEntry)
    {
        storeAgent(handleEntry, mm_pendingAgents, false);
    }

    protected void storeAgent(AgentHandleEntry handleEntry, Map inMap, boolean persist)
    {
        SMDLogger.debug("[SMDManager.storeAgent] ENTERING");
        if (handleEntry == null)
            return ;

        // An agent with a server name is keyed by that name alone; others are keyed by the
        // canonical host name and six more forms. For example, canonical "Ab.x" and host "Ab" make
        // the entry reachable by "Ab.x", "ab.x", "Ab", "ab", the address string and both local
        // canonical forms. Hashtable.put rejects null keys, so those fields must be set.
        synchronized (inMap) 
        {
        	AgentHandleEntry lastEntry = null;
        	if (handleEntry.m_serverName != null)
        	{
        		// A clash on the primary key replaces the old entry, which is logged as a warning;
        		// the old entry's other keys stay in the table.
        		if ((lastEntry =(AgentHandleEntry)inMap.put(handleEntry.m_serverName, handleEntry)) != null)
        		{
                    SMDLogger.warning("[SMDManager.storeAgent] replacing entry " + lastEntry.toHRString() + "\nby entry " + handleEntry.toHRString());        			
        		}
        	}
        	else
        	{
        	    if ((lastEntry =(AgentHandleEntry)inMap.put(handleEntry.m_canonicalHostName, handleEntry)) != null )
        	    {
                    SMDLogger.warning("[SMDManager.storeAgent] replacing entry " + lastEntry.toHRString() + "\nby entry " + handleEntry.toHRString());
        	    }
                //we add the same handle entry under the different host name representations
	            inMap.put(handleEntry.m_canonicalHostNameNoCase, handleEntry);
                inMap.put(handleEntry.m_localCanonicalHostName, handleEntry);
                inMap.put(handleEntry.m_localCanonicalHostNameNoCase, handleEntry);
	            inMap.put(handleEntry.m_hostName, handleEntry);
	            inMap.put(handleEntry.m_hostNameNoCase,handleEntry);
	            inMap.put(handleEntry.m_hostAddress, handleEntry);
	        }
        }
        // The agent id key is written for both kinds of entry; unRegisterAgent, refreshAgentHandle
        // and the pending lookups rely on it.
        inMap.put(handleEntry.m_agentId, handleEntry);
        
        if (persist)
        {
            // Persisting records the agent as known in the repository; pending entries skip this,
            // because storePendingAgent passes false.
            SMDRepository.getInstance().addKnownAgent(handleEntry);
        }

        SMDLogger.debug("[SMDManager.storeAgent] EXITING");
    }

    public ApplicationServiceContext getApplicationServiceContext()
    {
        if (mm_applicationServiceContext == null)
        {
            // Guards callers that arrive before setApplicationServiceContext, or after shutdown
            // cleared the context.
            throw new IllegalStateException("Operation aborted - SMD Server Service is not yet ready.");
        }
        return mm_applicationServiceContext;
    }

    void setApplicationServiceContext(ApplicationServiceContext applicationServiceContext)
    {
        mm_applicationServiceContext = applicationServiceContext;
    }

    public SMDShellManager getShellManager()
    {
        return mm_serverFrame.getShellManager();
    }

    public void publishApplicationConfiguration(final SMDPluginName application) throws InterruptedException
    {
        // Returns as soon as the task has been handed to getExecMgr;
        // AsynchronousAgentConfigurationPublication does the publishing on a pool thread.
        final StopWatchExecutor executor = new StopWatchExecutor("AsynchronousAgentConfigurationPublication - " + application);
        executor.setMethodRunner(new AsynchronousAgentConfigurationPublication(application));
        getExecMgr().execute(executor, 600000);
    }

    public void publishApplicationConfiguration(SMDPluginName application, ISMDAgentHandle agentHandle)
            throws
            IOException,
            RemoteException,
            SMDException, AgentNotAvailableException {
        // Needs the INSTALL_APP_CONFIGURATION feature; a missing agelet only logs a warning and
        // returns without an error.
        if (checkFeatureSupported(agentHandle, AgentFeature.INSTALL_APP_CONFIGURATION) == false)
        {
            throw new FeatureNotSupportedException("[SMDManager.publishApplicationConfiguration]",  
            		AgentFeature.INSTALL_APP_CONFIGURATION);
        }

        boolean ageletAvailableOnAgent = doesAgeletExistOnAgent( application, agentHandle);
        if (ageletAvailableOnAgent == false)
        {
            SMDLogger.warning("Cannot publish the agelet configuration of " + application.getAppName() + " to agent "
                    + agentHandle.getCanonicalHostName() + " because the agelet is not available in agent.");
            return;
        }

        File config = null;
        Properties configValues = null;

        // Custom properties are looked up for this plugin under the agent's internal configuration
        // key, so each agent receives its own values.
        configValues = SMDRepository.getInstance().getCustomPluginProperties(application,
                SMDInternalNameResolver.getInternalKeyToConfiguration(agentHandle));
        if (configValues == null)
        {
            throw new IOException("Cannot retrieve configuration for application " + application.getAppName());
        }
        InputStream is = null;
        try
        {
            // The properties are written to a temporary secure-store file and streamed to the
            // agent as "_Default_Configuration.properties", replacing the agent's previous copy.
            config = SecStoreUtils.createSecureStore(configValues);
            is = new FileInputStream(config);
            //send configuration - ignore the previous one!!

            ISMDFileTransferService fileTransfert = null;
            fileTransfert = (ISMDFileTransferService)getInstance().getRemoteService(agentHandle,
                    "com.sap.smd.agent.application.runtime.FileTransferService" , ismdFileTransferServiceClass == null ? (ismdFileTransferServiceClass = loadClassLiteral( "com.sap.smd.api.service.ISMDFileTransferService" )) : ismdFileTransferServiceClass);
            fileTransfert.sendFile( PluginNameResolver.extractPluginName(application.getArchiveName()),
            new RemoteFile(is, "_Default_Configuration.properties"));
        } catch (RemoteException e)
        {
            SMDLogger.exception("Remote error: " + e.getMessage(), e);
            throw e;
        }
         catch (AgentNotAvailableException e)
        {
             throw e;
        }
        catch (Throwable e)
        {
            SMDLogger.exception("Error: " + e.getMessage(), e);
            throw new SMDException(e);
        } finally
        {
            if (config != null)
            {
                if (!config.delete())
                {
                   SMDLogger.warning("Could not delete temp file " + config.getAbsolutePath());
                }
            }
            if (is != null)
            {
                is.close();
            }
        }

    }

    /**
     * Verify that requested application is available (deployed) on the specified agent.
     *
     * @param application The application name to verify.
     * @param agentHandle the agent handler where the verification will be made.
     *
     * @return true if the application is available on the agent, false otherwise.
     * @throws RemoteException In case of problem with agent.
     */
    private boolean doesAgeletExistOnAgent( SMDPluginName application,
            ISMDAgentHandle agentHandle) throws RemoteException
    {
        // Case-insensitive match of the plugin's archive name without version against the agent's
        // application names. The version-2 info API is used when the agent supports it, and the
        // deprecated one otherwise.
        boolean ageletAvailableOnAgent = false;
        if (checkFeatureSupported(agentHandle, AgentFeature.APPLICATION_INFO_V2))
        {
            ApplicationInfo [] appsclient = agentHandle.getAgentContext().getApplicationInfos();
            for (int i = 0; i < appsclient.length; i++)
            {
                final ApplicationInfo app = appsclient[i];
                if (app.getName().equalsIgnoreCase(application.getArchiveNameWithoutVersion()))
                {
                    ageletAvailableOnAgent = true;
                    break;
                }

            }
        }
        else
        {
            IApplicationInfo appInfos[] = getAgentApplicationInfoDeprecated(agentHandle);
            for (int i = 0; i < appInfos.length; i++)
            {
                final IApplicationInfo app = appInfos[i];
                if (app.getName().equalsIgnoreCase(application.getArchiveNameWithoutVersion()))
                {
                    ageletAvailableOnAgent = true;
                    break;
                }
            }
        }
        return ageletAvailableOnAgent;
    }

    /**
     * Returns the application infos of the agent using the deprecated API.
     */
    private IApplicationInfo[] getAgentApplicationInfoDeprecated(ISMDAgentHandle agentHandle) throws RemoteException {
        return agentHandle.getAgentContext().getApplicationInfo();
    }

    public boolean publishApplicationResourceRemoved(SMDPluginName application, ISMDAgentHandle agentHandle, String resourceName)
            throws
            IOException,
            RemoteException,
            SMDException, AgentNotAvailableException
    {
        if (checkFeatureSupported(agentHandle, AgentFeature.INSTALL_APP_CONFIGURATION) == false) {
            throw new FeatureNotSupportedException("[SMDManager.publishApplicationResource]",  AgentFeature.INSTALL_APP_CONFIGURATION);
        }

        // Returns false without an exception when the agelet is absent. Otherwise it returns the
        // agent's deleteFile result for the resource in the plugin's folder.
        boolean ageletAvailableOnAgent = doesAgeletExistOnAgent( application, agentHandle);
        if (ageletAvailableOnAgent == false)
        {
            SMDLogger.warning("Cannot publish the application resource(s) removed event of " + application.getAppName() + " to agent "
                    + agentHandle.getCanonicalHostName() + " because the agelet is not available in agent.");
            return false;
        }

        try {
        	ISMDFileTransferService fileTransfert = null;
            fileTransfert = (ISMDFileTransferService)getInstance().getRemoteService(agentHandle, 
            		"com.sap.smd.agent.application.runtime.FileTransferService", ismdFileTransferServiceClass == null ? (ismdFileTransferServiceClass = loadClassLiteral( "com.sap.smd.api.service.ISMDFileTransferService" )) : ismdFileTransferServiceClass);
            return fileTransfert.deleteFile( PluginNameResolver.extractPluginName(application.getArchiveName()), resourceName);
        } catch (SMDException e) {
            SMDLogger.exception("Error: " + e.getMessage(), e);
            throw e;
        }
        catch (AgentNotAvailableException e) {
            throw e;
        }
        catch (RemoteException e)
        {
            SMDLogger.exception("Remote error: " + e.getMessage(), e);
            throw e;
        }
    }

    public void publishApplicationResource(SMDPluginName application, ISMDAgentHandle agentHandle, String resourceName)
            throws
            IOException,
            RemoteException,
            SMDException, AgentNotAvailableException {
        if (checkFeatureSupported(agentHandle, AgentFeature.INSTALL_APP_CONFIGURATION) == false) {
            throw new FeatureNotSupportedException("[SMDManager.publishApplicationResource]",  AgentFeature.INSTALL_APP_CONFIGURATION);
        }
		
        boolean ageletAvailableOnAgent = doesAgeletExistOnAgent( application, agentHandle);
        if (ageletAvailableOnAgent == false)
        {
            SMDLogger.warning("Cannot publish the application resource(s) of " + application.getAppName() + " to agent "
                    + agentHandle.getCanonicalHostName() + " because the agelet is not available in agent.");
            return;
        }

		// determine if we should encrypt it or not
        SMDPluginProperties pluginProperties = null;
		// Resources are encrypted by default. Only the plugin property "<resource>.encrypted"
		// equal to "false" in any case turns encryption off; for example, "a.xml.encrypted=FALSE"
		// sends a.xml in plain form. A failure to read the properties keeps encryption on.
		boolean encrypt = true;
        try
		{
			pluginProperties = SMDRepository.getInstance().getGlobalPluginProperties(application);
			
			SMDLogger.debug("Retrieving plugin properties - " 
							+ application.getFullName() 
							+ " for smd agent: " + agentHandle.getId());
			
			final String pluginProp = resourceName + ".encrypted";
			final String value = pluginProperties.getProperty(pluginProp);
			
		    SMDLogger.debug("Checking for plugin property: " 
		    				 + pluginProp 
							 + " found value:" 
							 + value);
		    
			if ("false".equalsIgnoreCase(value))
			{
				encrypt = false;
			}
        } catch (SMDException e2)
		{
            SMDLogger.exception("Failed to retrieve plugin properties - " 
								+ application.getFullName(), e2);
        }
		
        // The resource is read for this agent's configuration key. A null stream raises
        // IOException before any remote call, so the agent sees no partial transfer.
        InputStream is = SMDRepository.getInstance().getResourceAsStream(application,
                SMDInternalNameResolver.getInternalKeyToConfiguration(agentHandle), resourceName);
        if (is == null)
        {
            throw new IOException("Cannot retrieve resource " + resourceName + " for application " + application.getAppName());
        }
        try {
            ISMDFileTransferService fileTransfert = null;

            fileTransfert = (ISMDFileTransferService) getInstance().getRemoteService(
            		agentHandle, 
					"com.sap.smd.agent.application.runtime.FileTransferService", 
					ismdFileTransferServiceClass == null ? (ismdFileTransferServiceClass = 
					loadClassLiteral( "com.sap.smd.api.service.ISMDFileTransferService" )) : 
						ismdFileTransferServiceClass);
            
            // The encrypt flag is passed to the agent's file transfer service, which decides how
            // to store the file.
            fileTransfert.sendFile( PluginNameResolver.extractPluginName(application.getArchiveName()),
					new RemoteFile(is, resourceName), encrypt );
        } catch (SMDException e) {
            SMDLogger.exception("Error: " + e.getMessage(), e);
            throw e;
        } catch (AgentNotAvailableException e) {
        	throw e;
        } catch (RemoteException e) {
            SMDLogger.exception("Remote error: " + e.getMessage(), e);
            throw e;
        }finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static boolean checkFeatureSupported(String agentVersion, int agentFeatureSupported, int featureNeeded)
    {
        // Versions are compared with String.compareTo, which compares character by character.
        // Install-configuration and offline-deploy features also require a version not below
        // AgentVersion.SP13's string. The rest is a bitwise test: needed 6 and supported 4 give 4,
        // so true; needed 6 and supported 1 give 0, so false.
        if (agentVersion == null)
        {
            return false;
        }
        if ((featureNeeded & AgentFeature.INSTALL_APP_CONFIGURATION) > 0)
        {
            if (agentVersion.compareTo(AgentVersion.SP13.toString()) < 0)
            {
                return false;
            }
        }
        if ((featureNeeded & AgentFeature.OFFLINE_DEPLOY_APPLICATION) > 0)
        {
            if (agentVersion.compareTo(AgentVersion.SP13.toString()) < 0)
            {
                return false;
            }
        }

        int supportedFeature = AgentFeature.NO_FEATURE;
        supportedFeature = agentFeatureSupported;
        return ((featureNeeded & supportedFeature) != 0);

    }

    public static boolean checkFeatureSupported(ISMDAgentHandle handle, int feature) {
        String version = null;
        // Same rules as the static overload, but the version and feature mask come from remote
        // calls. RemoteException or UndeclaredThrowableException, which a proxy throws for an
        // undeclared checked exception, makes the answer false.
        try {
            // verify that AgentStatus & AgentContext are accessible
            version = handle.getVersion();
        } catch (RemoteException e) {
            SMDLogger.exception("Error occurred when retrieving agent version.", e);
            return false;
        } catch (UndeclaredThrowableException e) {
            SMDLogger.exception("Error occurred when retrieving agent version. Probably the agent does not fully support the current smd server.", e);
            return false;
        }
        if (version == null)
        {
            return false;
        }
        // install application configuration requires SP 13 version
        if ((feature & AgentFeature.INSTALL_APP_CONFIGURATION) > 0) {
            if (version.compareTo(AgentVersion.SP13.toString()) < 0) {
                return false;
            }
        }

        // offline deploy application requires SP 13 version
        if ((feature & AgentFeature.OFFLINE_DEPLOY_APPLICATION) > 0) {
            if (version.compareTo(AgentVersion.SP13.toString()) < 0) {
                return false;
            }
        }

        int supportedFeature = AgentFeature.NO_FEATURE;
        try
        {
            supportedFeature = handle.getAgentContext().getSupportedFeatures();
            return ((feature & supportedFeature) != 0);
        } catch (RemoteException e1)
        {
            SMDLogger.exception("Error occurred when retrieving agent version.", e1);
            return false;
        } catch (UndeclaredThrowableException e) {
            SMDLogger.exception("Error occurred when retrieving agent version. Probably the agent does not fully support the current smd server.", e);
            return false;
        }
    }

    // Brings the agent's deployed applications in line with the repository. Applications the
    // server no longer has are removed, missing ones are deployed, and versions other than the
    // server's are removed. Agents without offline deploy support are left untouched.
    public void checkApplications(ISMDAgentHandle handle) throws RemoteException
    {
        if (SMDLogger.canLog(100))
        {
            SMDLogger.debug("checkApplications");
        }
        if (checkFeatureSupported(handle, AgentFeature.OFFLINE_DEPLOY_APPLICATION) == false) {
            return;
        }

        if (SMDLogger.canLog(100))
        {
            SMDLogger.debug("Forcing Application synchronization ...");
        }

        IAgentContext agCtxt = handle.getAgentContext();

        //retrieve current agent applications deployed and their versions
        HashMap agentAppMap = null;

        // Builds a name-to-ApplicationInfo map from the version-2 API, or converts the deprecated
        // info, so the code below handles both the same way.
        if (checkFeatureSupported(handle, AgentFeature.APPLICATION_INFO_V2))
        {
        	//Get Info using IApplicationInfoV2
            ApplicationInfo [] apps = agCtxt.getApplicationInfos();
            agentAppMap= new HashMap();
            if (apps != null)
            {
                for (int i = 0; i < apps.length; i++)
                {
                    agentAppMap.put(apps[i].getName(), apps[i]);
                }
            }

        }
        else
        {
            agentAppMap = getOldApplicationInfo(agCtxt);
        }

        //retrieve all applications stored in solution manager and their version
        //deploy, remove versions and remove application if necessary
        List allAgentApps = SMDRepository.getInstance().getPluginNames();
        
        // Stop applications but ignore exception if fails
        try
        {
            // Stopping is attempted but not required; any failure is logged and deployment goes
            // ahead.
            agCtxt.stopApplications();
        }
        catch (Throwable e1)
        {
            SMDLogger.exception("[SMDManager.checkApplications] Failed to stop appliations before new deployement. Nevertheless, deployment will occur.", e1);
        }
        //remove agent applications that are not on the server anymore
        final Hashtable serverApps = new Hashtable(allAgentApps.size());
        // Server applications are keyed by archive name without version, which is the same form as
        // the agent's application names.
        for (Iterator iter = allAgentApps.iterator(); iter.hasNext();)
        {
            SMDPluginName element = (SMDPluginName) iter.next();
            serverApps.put(element.getArchiveNameWithoutVersion(), element);
        }

        final Iterator agentapps = agentAppMap.values().iterator();
        ApplicationInfo info;
        while (agentapps.hasNext())
        {
        	info = (ApplicationInfo) agentapps.next();
            if (serverApps.get(info.getName()) == null)
        	{
                // "*" is passed as the version to remove every version of an application the
                // server no longer has.
                agCtxt.offlineRemoveApplication(info.getName(),"*");
        	}
        }

        final List filteredAgentApps = getFilteredAgentApplications(new ApplicationFilter()
        {
            public boolean accept(SMDPluginName pluginName)
            {
                return true;
            }
        });

        // The handle must be an AgentHandleWrapper, because the statistics entry that times the
        // whole deploy loop comes from the wrapper.
        final AgentHandleWrapper wrapper = (AgentHandleWrapper) handle;
        final StatEntry statEntry = wrapper.getStatisticEntry(
                "agent.statistics.deploy.all.applications");
        statEntry.start();
        // deploy new apps and update existing ones
        for (Iterator iter = filteredAgentApps.iterator(); iter.hasNext();)
        {
            SMDPluginName element = (SMDPluginName) iter.next();
            String archiveName = element.getArchiveName();
            // The name ends at the first '_' and the version runs to four characters before the
            // end. For example, "abc_1.2.zip" gives name "abc" and version "1.2". Archive names
            // therefore must contain '_'.
            int idxSep = archiveName.indexOf('_');
            String appName = archiveName.substring(0,idxSep);
            String serverAppVersion = archiveName.substring(idxSep+1, archiveName.length() - 4);

            ApplicationInfo  currentApp  = (ApplicationInfo) agentAppMap.get(appName);
            if (currentApp == null) {
                //deploy new application to agent
                if (SMDLogger.canLog(100)) {
                    SMDLogger.debug("Deploying Application: " + archiveName);
                }
                InputStream is = null;
                try {
                    is = SMDRepository.getInstance().getPluginInputStream(element);
                    // A missing archive stream skips only this application; the loop goes on with
                    // the others.
                    if (is == null)
                    {
                        SMDLogger.warning("Error occured when attempting to install application " + element + ". Archive stream not found");
                        continue; // try to process with othe applications
                    }
                    RemoteFile rfapp = new RemoteFile(is, archiveName);
                    rfapp.setBufferSize(getBufferSize());
                    agCtxt.offlineDeployApplication(rfapp);
                } catch (SMDException e) {
                    // Repository failures are turned into RemoteException so the method keeps its
                    // single declared exception type.
                    throw new RemoteException("Cannot deploy the agent application " + archiveName +
                            " to agent " + handle.getId(), e);
                } finally {
                   if (is != null)
                   {
                       try
                       {
                           is.close();
                       }
                       catch (IOException e)
                       {
                           //Do nothing.
                       }
                   }
               }
                continue;
            }

            //uninstall all other versions
            String[] versions = currentApp.getVersions();
            // Every agent version that differs from the server version is removed. If the server
            // version is among them, it is kept and nothing is redeployed. For example, agent
            // versions {1.0, 1.2} with server 1.2 remove only 1.0.
            boolean goodVersionFound = false;
            for (int i = 0; i < versions.length; i++) {
                final String agentAppVersion = versions[i];
                if (!agentAppVersion.equals(serverAppVersion))
                {
                    if (SMDLogger.canLog(100))
                    {
                        SMDLogger.debug("Removing Application: " + currentApp.getName() + ", version: " + agentAppVersion);
                    }
                    agCtxt.offlineRemoveApplication(currentApp.getName(), agentAppVersion);
                } else {
                    goodVersionFound = true;
                }
            }
            
            try
            {
                if (!goodVersionFound)
                {
                    if (SMDLogger.canLog(100))
                    {
                        SMDLogger.debug("Deploying Application: " + archiveName);
                    }
                    final RemoteFile rfapp = new RemoteFile(SMDRepository.getInstance().getPluginInputStream(element), archiveName);
                    rfapp.setBufferSize(getBufferSize());
                    agCtxt.offlineDeployApplication(rfapp);                    
                }

                // remove the current version last
                agCtxt.offlineRemoveApplication(currentApp.getName(), null);
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("Removing Application: " + currentApp.getName() + ", version: "  + null);
                }
            } catch (SMDException e) {
                throw new RemoteException("Cannot deploy the agent application " + archiveName +
                        " to agent " + handle.getId(), e);
            }
        }
        statEntry.stop();
    }

    private HashMap getOldApplicationInfo(IAgentContext agCtxt) throws RemoteException {
        // Copies name, running version and versions into ApplicationInfo objects so
        // checkApplications can treat old and new agents alike.
        final IApplicationInfo[] apps = agCtxt.getApplicationInfo();
        final HashMap agentAppMap = new HashMap(apps.length);
        for (int i = 0; i < apps.length; i++)
        {
            final ApplicationInfo info = new ApplicationInfo();
            info.setName(apps[i].getName());
            info.setRunningVersion(apps[i].getRunningVersion());
            info.setVersions(apps[i].getVersions());
            agentAppMap.put(info.getName(), info);
        }
        return agentAppMap;
    }

    /**
     * Get all applications that could be processed by a remote agent
     */

    private List getFilteredAgentApplications(ApplicationFilter filter)
    {
        // Applies the filter to the repository's plugin list, keeping the repository's order.
        List allAgentApps = SMDRepository.getInstance().getPluginNames();
        final ArrayList arrlist = new ArrayList(allAgentApps.size());
        for (Iterator iter = allAgentApps.iterator(); iter.hasNext();)
        {
            SMDPluginName element = (SMDPluginName) iter.next();
            if (filter.accept(element))
            {
                arrlist.add(element);
            }
        }
        return arrlist;
    }

    public void installAppConfiguration(ISMDAgentHandle handle) throws RemoteException
    {
        final List applications = SMDRepository.getInstance().getPluginNames();
        final ArrayList listFiltered = new ArrayList(applications.size());
        // With the version-2 API, only plugins whose archive name without version matches an agent
        // application (ignoring case) are sent, and nothing is sent when none match. Without it,
        // every repository plugin is sent.
        if (checkFeatureSupported(handle, AgentFeature.APPLICATION_INFO_V2))
        {
            final ApplicationInfo[] remote_apps = handle.getAgentContext().getApplicationInfos();
            boolean found = false;

            for (Iterator iter =  applications.iterator(); iter.hasNext();)
            {
                SMDPluginName smdplugin = (SMDPluginName) iter.next();
                found = false;
                for (int mm_i = 0; mm_i < remote_apps.length; mm_i++)
                {

                    final ApplicationInfo mm_applicationInfo =remote_apps[mm_i];
                    if (smdplugin.getArchiveNameWithoutVersion().equalsIgnoreCase(mm_applicationInfo.getName()))
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    listFiltered.add(smdplugin);
                }
            }
            if (!listFiltered.isEmpty())
            {
                installAppConfiguration(handle, listFiltered);
            }
        }
        else
        {
            //Install all agent application configurations states
            installAppConfiguration(handle, applications);
        }
    }

    public void installAppConfiguration(ISMDAgentHandle handle, SMDPluginName application) throws RemoteException
    {
        // Wraps one plugin in a list for the list overload.
        final List applications = new ArrayList();
        applications.add(application);
        installAppConfiguration(handle, applications);
    }

    public void installAppConfiguration(ISMDAgentHandle handle, List applications)
            throws RemoteException
    {
        // A null list or an agent without INSTALL_APP_CONFIGURATION returns silently. Otherwise a
        // temporary tree of per-plugin configuration and resources is built, zipped and streamed
        // to the agent, and then the agent's secret key is stored or reset.
        if (applications == null || (checkFeatureSupported(handle, AgentFeature.INSTALL_APP_CONFIGURATION) == false))
        {
            return;
        }
        File zippedConf = null;
        File zippedConfRootDir = null;
        try {

            // The Guid suffix makes the temp names unique, so concurrent installs for different
            // agents do not share files.
            zippedConf = new File(FileSystemUtils.getTempDir(), "confZip" + new Guid().toString() + ".zip");
            zippedConfRootDir = new File(FileSystemUtils.getTempDir(), "zippedConf" + new Guid().toString());

            if (!(zippedConfRootDir.mkdirs()))
            {
                throw new RemoteException("Cannot create temp directory " + zippedConfRootDir.getAbsolutePath());
            }

            EncryptionParams encryptionParams = null;
            // Encryption is negotiated only when the server property allows it and the agent
            // advertises support; a failed handshake gives null, which means no encryption.
            if (supportsEncryption(handle))
            {
            	//Do handshake and calculate encryption params
            	encryptionParams = handShake(handle);
            }

            try
            {
                copyApplicationsConfiguration(encryptionParams ,handle, zippedConfRootDir, applications);
            }
            catch (RemoteException e)
            {
               // With encryption on, a copy failure triggers a retry without encryption: the
               // partly written tree is cleared and everything is copied again in plain form.
               // Without encryption, the failure propagates at once.
               if (encryptionParams == null)
               {
                   throw e;
               }
                SMDLogger.exception("Problem with encryption", e);
                SMDLogger.error("Problem with encryption, rolling back to non encryption mode");
                try
                {
                    FileSystemUtils.removeFolderRecursively(zippedConfRootDir, false);
                }
                catch (IOException e2)
                {
                    SMDLogger.exception("[SMDServerHandle:installAppConfiguration] Exception occured during deletion of temp files.", e);
                    throw new RemoteException("[SMDServerHandle:installAppConfiguration]  Exception occured during deletion of temp files: " + e.getMessage());
                }
                   //rollback
                   encryptionParams = null;
                    copyApplicationsConfiguration(encryptionParams, handle, zippedConfRootDir, applications);
            }

            // Process files copied from smd server repository to temp folder zippedConfRootDir.
            ZipOutputStream zos = null;
            InputStream zin = null;
            try {

                zos = new ZipOutputStream(new FileOutputStream(zippedConf));
                // DEFLATED compresses the entries; FileSystemUtils.zipDir adds the tree with paths
                // relative to the root directory.
                zos.setMethod(ZipOutputStream.DEFLATED);

                FileSystemUtils.zipDir(zippedConfRootDir.toString(), "", zos);

                zos.flush();
                // Closed before reading so the file on disk is a complete archive.
                zos.close();

                // 30000 bytes is used both as the read buffer and as the remote transfer block
                // size.
                final int blockSize = 30000;

                zin = new BufferedInputStream(new FileInputStream(zippedConf), blockSize);
                RemoteFile remFile = new RemoteFile(zin, "zippedConfiguration");
                remFile.setBufferSize(blockSize);
                // The agent receives the whole zip in one offline deploy call; the remote file is
                // closed right after the call returns.
                handle.getAgentContext().offlineDeployApplicationConfiguration(remFile);
                remFile.close();

               //store the secret key
                if (supportsEncryption(handle) && encryptionParams != null)
                {
                    // The key is stored only after the configuration has been delivered, and only
                    // when encryption was actually used; encryptionParams is null after a
                    // rollback. Otherwise, agents with certificate authentication support get
                    // their stored key reset.
                    SMDLogger.debug("[SMDServerHandle:installAppConfiguration] storing secret key on agent " + handle.getCanonicalHostName());
                    storeSecretKeyOnAgent (encryptionParams, handle);
                }
                else
                {
                    SMDLogger.debug("[SMDServerHandle:installAppConfiguration] deleting secret key on agent (support Enc: "+supportsEncryption (handle)+"; encrytion params: " + encryptionParams +") " + handle.getCanonicalHostName());
                    if (checkFeatureSupported(handle, AgentFeature.CERTIFICATE_AUTHENTICATION_SUPPORT))
                    {
                        handle.getAgentContext().getConnectionSettings().resetAgentSecretKey();
                    }
                }

            } catch (FileNotFoundException e) {
                final String msg = "[SMDServerHanlde:installAppConfiguration] Zip processing failed";
                SMDLogger.exception(msg, e);
                throw new RemoteException(msg + ": " + e.getMessage());
            } catch (IOException e) {
                final String msg = "[SMDServerHandle:installAppConfiguration] Exception occured during zip process.";
                SMDLogger.exception(msg, e);
                throw new RemoteException(msg + ": " + e.getMessage());
            } finally {
                // Both streams are closed again in finally to cover failures before the explicit
                // close; a close error is only logged.
                try {
                    if (zin != null) {
                        zin.close();
                    }
                    if (zos != null) {
                        zos.close();
                    }
                } catch (IOException e) {
                    SMDLogger.exception("[SMDServerHandle:installAppConfiguration] Exception occured while closing configuration temp files.", e);
                }
            }
        } finally {
            // Temp zip and directory are removed whether the install succeeded or not.
            if (zippedConf != null) {
                zippedConf.delete();
            }
            if (zippedConfRootDir != null) {
                try {
                    FileSystemUtils.removeFolderRecursively(zippedConfRootDir, true);
                } catch (IOException e) {
                    SMDLogger.exception("[SMDServerHandle:installAppConfiguration] Exception occured during deletion of temp files.", e);
                    throw new RemoteException("[SMDServerHandle:installAppConfiguration]  Exception occured during deletion of temp files: " + e.getMessage());
                }
            }
        }
    }

    private boolean serverAllowsEncryption() throws RemoteException
    {
        // Encryption is allowed only when smd.agent.disable.encryption is "false" in any case; a
        // missing property disables it.
        final String propValue = (String) mm_serverFrame.getServiceProps().get("smd.agent.disable.encryption");
        SMDLogger.debug("ServerFrame property: smd.agent.disable.encryption="+propValue);
        return "false".equalsIgnoreCase(propValue);
    }

    // All three must hold: the server allows it, the agent has extended context properties, and it
    // reports smd.agent.encryption.supported as "true".
    private boolean supportsEncryption(ISMDAgentHandle handle) throws RemoteException
	{
        if (!serverAllowsEncryption())
        {
            return false;
        }
        if (checkFeatureSupported(handle, AgentFeature.EXTENDED_PROPERTIES_IN_CONTEXT))
        {
            final Properties prop = handle.getAgentContext().getExtendedInformation();
            if ("true".equalsIgnoreCase(prop.getProperty("smd.agent.encryption.supported")))
            {
                SMDLogger.info("SMD Agent :" + handle.getCanonicalHostName() + "supports encryption");
                return true;
            }
            SMDLogger.info("SMD Agent :" + handle.getCanonicalHostName() + "does not support encryption");
        }
        return false;
    }

    public boolean copyApplicationsConfiguration(EncryptionParams encryptionParams, ISMDAgentHandle handle, File zippedConfRootDir, List applications)
            throws RemoteException
    {
        // Each plugin gets a folder named by extractPluginName of its archive, holding its
        // properties and its resources. Any RemoteException stops the loop and reaches
        // installAppConfiguration's rollback; otherwise the result is always true.
        for (Iterator iter = applications.iterator(); iter.hasNext();)
        {
            SMDPluginName pluginName = (SMDPluginName) iter.next();

            // Create application configuration tree
            File destination = new File(zippedConfRootDir, PluginNameResolver.extractPluginName(pluginName.getArchiveName()));
            destination.mkdirs();
            copyApplicationProperties(encryptionParams,handle, destination, pluginName);//Default_configuration.properties

            copyApplicationResources(encryptionParams,handle, destination, pluginName);

        }
        return true;
    }

    void copyApplicationResources(EncryptionParams params, ISMDAgentHandle handle, File destination, SMDPluginName pluginName) throws RemoteException
    {
        //copy all applications resources to the temp destination folder
        String agentInternalConfKey = SMDInternalNameResolver.getInternalKeyToConfiguration(handle);
        String[] resourceNames = null;
        try
        {
            resourceNames = SMDRepository.getInstance().getAllPluginResourceNames(pluginName, agentInternalConfKey);
        } catch (SMDException e2)
        {
            SMDLogger.exception("Failed to retrieve application resources - " + pluginName.getFullName(), e2);
        }
        if (resourceNames != null)
        {
            SMDPluginProperties pluginProperties = null;
            try {

                // get plugin properties
                pluginProperties = SMDRepository.getInstance().getGlobalPluginProperties(pluginName);

                SMDLogger.debug("Retrieving plugin properties - "
                                        + pluginName.getFullName()
                                        + " for smd agent: " + handle.getId());

             } catch (SMDException e2)
             {
                 SMDLogger.exception("Failed to retrieve plugin properties - " + pluginName.getFullName(), e2);
             }

            for (int i = 0; i < resourceNames.length; i++)
            {
                String resourceName = resourceNames[i];
                SMDLogger.debug("Resource name : " + resourceName);
                InputStream is = SMDRepository.getInstance().getResourceAsStream(
                        pluginName,
                        agentInternalConfKey,
                        resourceName);
                if (is != null)
                {
                    OutputStream os = null;
                    File resourceDestination = new File(destination, resourceName);
                    // Parent folders are created so nested resource names such as "sub/a.xml" keep
                    // their path inside the zip.
                    resourceDestination.getParentFile().mkdirs();

                    try
                    {
                        // resources flagged as not encrypted are copied as is, with a marker file
                        String pluginProp = resourceName + ".encrypted";

                   	    final String value = pluginProperties.getProperty(pluginProp);
						SMDLogger.debug("Checking for plugin property: " + pluginProp + " found value:" + value);

						os = new FileOutputStream(resourceDestination);

						// With encryption on, a resource flagged "<name>.encrypted=false" is
						// copied in plain form next to an empty "<name>_notencrypted" marker file.
						// Everything else goes through copyFile(params), which encrypts only when
						// params is non-null.
						if ("false".equalsIgnoreCase(value) && params != null)
						{
							
                            File resourceDestinationEmptyFile = new File(destination, resourceName + "_notencrypted");
                            resourceDestinationEmptyFile.createNewFile();
                            SMDLogger.debug("Creating file: " + resourceDestinationEmptyFile.getCanonicalPath());
                            try
                            {
                                copyFile(null, is, os);
                            } catch (Exception e1)
                            {
                                // A copy failure is logged and skips this resource; the loop goes
                                // on with the others.
                                SMDLogger.exception("Failed to copy input stream ", e1);
                            }
                        } else
						{
							try
							{
								copyFile(params, is, os);
							} catch (Exception e1)
							{
								SMDLogger.exception("Failed to copy input stream ", e1);
							}
                        }
                    } catch (IOException e) {
                        SMDLogger.exception("Failed to copy application resource at: " + destination.getAbsolutePath(), e);
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                //Do nothing
                            }
                        }
                        try {
                            is.close();
                        } catch (IOException e) {
                            //Do nothing
                        }
                    }
                }
            }
        }
    }

    // Writes "_Default_Configuration.properties" in one of two formats. Without session encryption
    // it is a secure-store file copied as is. With encryption it is the Properties text encrypted
    // with the session key. Any failure becomes RemoteException, which triggers the unencrypted
    // retry in installAppConfiguration.
    void copyApplicationProperties(EncryptionParams params, ISMDAgentHandle handle, File destination, SMDPluginName pluginName) throws RemoteException
    {
        File configFile = new File(destination, "_Default_Configuration.properties");

        InputStream is = null;
        OutputStream os = null;
        SMDPluginProperties properties = null;
        File tempSecStore = null;
        try
        {
            properties = SMDRepository.getInstance().getCustomPluginProperties(pluginName, SMDInternalNameResolver.getInternalKeyToConfiguration(handle));

			os = new FileOutputStream(configFile);

			if (params == null) //no session encryption: copy a secure store
			{
				try
				{
					tempSecStore = SecStoreUtils.createSecureStore(properties);
				} catch (Throwable e)
				{
					SMDLogger.exception("Failed to create secstore for application: " + pluginName.getFullName(), e);
					throw new RemoteException("Failed to create secstore for application: " + pluginName.getFullName(), e);
				}

				try
				{
					is = new FileInputStream(tempSecStore);
					// params is null in this branch, so copyFile copies the secure store
					// unchanged.
					copyFile(params, is, os);
				} catch (IOException e)
				{
					SMDLogger.exception("Failed to copy application properties at: " + tempSecStore.getAbsolutePath(), e);
					throw new RemoteException("Failed to copy application properties at: " + tempSecStore.getAbsolutePath(), e);
				}
			}
			else
			{
				final Properties allProperties = properties.getAllProperties();
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Properties.store writes ISO-8859-1 text with escapes, which is then encrypted in
				// one pass.
				allProperties.store(bos, null);

				try
				{
					is = new ByteArrayInputStream(bos.toByteArray());
					copyFile(params, is, os);
				} finally
				{
					bos.close();
				}
			}
        } catch (Exception e)
        {
            SMDLogger.exception("Failed to copy application properties ...", e);
            throw new RemoteException("Failed to copy application properties ...", e);
        } finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (IOException e)
                {
                    SMDLogger.exception("Failed to close output stream  ...", e);
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    SMDLogger.exception("Failed to close input stream  ...", e);
                }
            }
            
            // The temporary secure store is deleted whether or not the copy succeeded.
            if (tempSecStore != null)
            {
                tempSecStore.delete();
            }
        }
    }

    void setServerFrame(SMDServerFrame serverFrame)
    {
        // Must be called before init; most delegating methods here read this frame without a null
        // check.
        mm_serverFrame = serverFrame;
    }

    public SMDHostName resolveHostName(String host) throws SMDException
    {
        // A null host raises SMDException. An unknown host returns null, and a known one is
        // wrapped so callers get its internal configuration key.
        if (host == null)
        {
            throw new SMDException("Host is null");
        }
        //try resolving hostname
        SMDRepository.AgentInformation ai = SMDRepository.getInstance().resolveHostName(host);
        if (ai != null)
        {
            return new SMDInternalNameResolver(ai);
        }

        return null;
    }

    SMDServerFrame getServerFrame()
    {
        return mm_serverFrame;
    }

    public SMDJNDIObjectRegistrator getSMDJNDIObjregistrator()
    {
        return getServerFrame().getJndiObjRegistor();
    }

    public Properties getServiceFrameProps()
    {
        return mm_serverFrame.getServiceProps();
    }

    // Cache of the last maintenance-mode answer; null means unknown and forces a config read.
    // setMaintenanceMode and resetMaintenanceMode clear it.
    private Boolean mm_maintenanceModeEnabled = null;

    public boolean isMaintenanceMode()
    {
        return isMaintenanceMode(true);
    }

    // A missing config, a missing property, "true" or an IOException all mean maintenance. Only a
    // value that new Boolean does not read as true (anything but "true" in any case) means normal,
    // so "yes" counts as normal. Every path refreshes the cache.
    public boolean isMaintenanceMode(boolean useCache)
    {
        //check cached information is available
        if (useCache && (mm_maintenanceModeEnabled != null))
        {
            return mm_maintenanceModeEnabled.booleanValue();
        }
        try
        {
            Properties config = SMDUpgradeManager.getInstance().getMaintenanceModeConfig();
            if(config == null)
            {
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[Call isMaintenanceMode] maintenance mode config not found, so smd server is in maintenance mode.");
                }
                mm_maintenanceModeEnabled = Boolean.TRUE;
                return true;
            }
            String mode = config.getProperty("maintenance.mode.enabled");
            if (mode == null)
            {
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[Call isMaintenanceMode]  maintenance mode config found but the property is null, so smd server is in maintenance mode.");
                }
                mm_maintenanceModeEnabled = Boolean.TRUE;
                return true;
            }
            else if (new Boolean(mode).booleanValue())
            {
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[Call isMaintenanceMode]  maintenance mode config found [maintenance.mode.enabled=true], so smd server is in maintenance mode.");
                }
                mm_maintenanceModeEnabled = Boolean.TRUE;
                return true;
            }
            else
            {
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[Call isMaintenanceMode]  maintenance mode config found [maintenance.mode.enabled=false], so smd server is in normal mode.");
                }
                mm_maintenanceModeEnabled = Boolean.FALSE;
                return false;
            }
        }
        catch (IOException e)
        {
            SMDLogger.exception("[Call isMaintenanceMode] Error to retrieve maintenance mode config, so smd server is in maintenance mode.", e);
            mm_maintenanceModeEnabled = Boolean.TRUE;
            return true;
        }
    }
    
    // The cache is cleared first, so cached readers reload after the change. A new config is
    // created when none exists. The local event and the cluster broadcast follow, and a
    // notification failure is only logged.
    public void setMaintenanceMode(boolean newstatus) throws IOException
    {
    	SMDLogger.info("[SMDManager] Maintenance Mode " + (newstatus ? " enabling" : " disabling") + " in progress ..." );
        synchronized (mm_maintenanceModeEventObjectLock)
        {
            mm_maintenanceModeEnabled = null;
            final Properties conf = SMDUpgradeManager.getInstance().getMaintenanceModeConfig();
            if (conf != null)
            {
                // update history of maintenance mode activation
                updateMMHistory(newstatus, conf);
                SMDUpgradeManager.getInstance().updateMaintenanceModeConfig(conf);
            }
            else 
            {
                final Properties initconf = new Properties();
                updateMMHistory(newstatus, initconf);
                SMDUpgradeManager.getInstance().updateMaintenanceModeConfig(initconf);
            }
            
            if (SMDLogger.canLog(100))
            {
                SMDLogger.debug("Maintenance Mode update detected , notification sent.");
            }        
            try
            {
                SMDEventsManager.getInstance().fireMaintenanceModeChangeStatusEvent();
                getServerFrame().getSmdNotificator().broadcastMessage(new SMDMessage(
                        "#SMDEventsManager.MaintenanceMode#"
                        ,"Update"), false);
            }
            catch (Exception e)
            {
                SMDLogger.exception("Cannot send the notification for maintenance mode update.", e );
            }
        }
        SMDLogger.info("[SMDManager] Maintenance Mode " + (newstatus ? " enabled" : " disabled") + "." );

    }

    /**
     * @param newstatus   the new status of MM
     * @param conf  updates the given props object to keep history
     */
    private void updateMMHistory (boolean newstatus, Properties conf)
    {
          // Adds a key "h_<millis>" whose value is "enabled" or "disabled", the user (or "N.A"),
          // the loader text after its last '@' in parentheses, the LM service version and the live
          // agent count, and sets maintenance.mode.enabled. Any exception skips both properties.
          // Counting agents calls getSMDAgents, which also unmanages disconnected agents.
          try {
              // placed in try/catch so as not to influence the setting of MM for any exception that may occur
              String app = Thread.currentThread().getContextClassLoader().toString();
              int ind; // to see if any problem with the format of the string
              if ((ind = app.lastIndexOf("@")) != -1)
                app = app.substring(ind+1);
              String user = SecurityUtil.getCurrentUser();
              user = (user != null) ? user : "N.A";
              String lm_vers = SMDUpgradeManager.getInstance().getLMServiceVersion();
              conf.setProperty("h_"+String.valueOf(new GregorianCalendar().getTimeInMillis())
                      , new StringBuffer(newstatus ? "enabled" : "disabled").append(",")
                      .append(user).append(" (").append(app).append(")").append(",")
                      .append(lm_vers).append(",")
                      .append(getSMDAgents().length).toString() );
              conf.setProperty("maintenance.mode.enabled"
                                 , Boolean.toString(newstatus));
          }
          catch (Exception e)
          {
              SMDLogger.exception("Cannot update the maintenance history", e );
          }
    }

    // Forces the next cached read to load the config again.
    void resetMaintenanceMode()
    {
        mm_maintenanceModeEnabled = null;
    }

    public ISMDAgentHandle registerPendingAgent(ISMDAgentHandle remoteHandle) throws SMDException
    {
        SMDLogger.debug("[SMDManager.registerPendingAgent] ENTERING");
        // Read uncached, so no registration slips through just after maintenance is switched on.
        if (isMaintenanceMode(false))//Illegal smd server mode for register
        {
            throw new SMDException("Illegal SMD server mode : under Maintenance. Agent Registration disabled.");
        }

        ISMDAgentHandle result = null;
        AgentHandleEntry handleEntry = null;
        try
        {
            // Building the entry makes remote calls and, for agents without a server name, a local
            // address lookup.
            handleEntry = buildAgentEntry(remoteHandle,  AGT_TYPE_STANDARD);

            // A pending entry under any of the new entry's keys is checked remotely first; a stale
            // one is removed so the agent can register again after a lost connection.
            AgentHandleEntry existingEntry = findAnyPendingAgentEntry(handleEntry);
            if (existingEntry != null)
            {
                if (existingEntry.m_agentHandleWrapper != null)
                {
                    try
                    {
                        //Sanity check on the remote handle
                        existingEntry.m_agentHandleWrapper.getASIORemoteHandle().getId();
                    }
                    catch (Throwable e)
                    {
                        SMDLogger.debug("[SMDManager.registerPendingAgent] Find an old agent pending entry  '" +
                                        existingEntry.toHRString() + " invalid, cleanup this old entry before to continue registration", e);
                        removePendingAgentEntry(existingEntry);
                        existingEntry = null;
                    }
                }
            }
            else
            {
                // With no pending match, managed entries are checked the same way; a stale managed
                // entry is unmanaged with the handle-invalid cause.
                existingEntry = findAnyManagedAgentEntry(handleEntry);
                if (existingEntry != null)
                {
                    try
                    {
                        //Sanity check on the remote handle
                        existingEntry.m_agentHandleWrapper.getASIORemoteHandle().getId();
                    }
                    catch (Throwable e)
                    {
                        SMDLogger.debug("[SMDManager.registerPendingAgent] Find an old agent managed entry  '" +
                                        existingEntry.toHRString() + " invalid, cleanup this old entry before to continue registration", e);
                        unManageAgent(existingEntry, AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_HANDLE_INVALID, e);
                        existingEntry = null;
                    }
                }
            }

            // A live entry under the same key rejects the registration. The rejection is recorded
            // in the connection history under the new agent's id, and the SMDException is thrown.
            if (existingEntry != null)
            {
                final StringBuffer strbuf = new StringBuffer("[SMDManager.registerPendingAgent] Receive registration for an already existing entry. Registration REJECTED \n") .
                                                append("Existing entry : \n")
                                                .append(existingEntry.toHRString() )
                                                .append(" \nIncoming entry: \n ")
                                                .append(handleEntry.toHRString());
                SMDLogger.error(strbuf.toString());
                final SMDException ex = new SMDException(strbuf.toString());
                SMDConnectionHistoryManager.getInstance().addLogErrorEntry(handleEntry.m_agentId,
                  new StringBuffer().append("Registration REJECTED for agent '")
                .append(handleEntry.m_agentId).append("' (DUPLICATE ENTRY).").toString(), ex, 2);
                throw ex;
            }

            // Stored under the manager monitor, but not persisted; the pending-agent event then
            // lets listeners track the new agent.
            synchronized (this)
            {
                storePendingAgent(handleEntry);
            }
            result = handleEntry.m_agentHandleWrapper;
            SMDEventsManager.getInstance().registerPendingAgent(result);
        }
        catch (RemoteException e)
        {
            if (handleEntry != null)
            {
                SMDConnectionHistoryManager.getInstance().addLogErrorEntry( handleEntry.m_agentId,
                        new StringBuffer().append("Registration FAILED for agent '")
                .append(handleEntry.m_agentId).append("'.").toString(), e, 4);
            }
            throw new SMDException(e);
        }
        SMDLogger.debug("[SMDManager.registerPendingAgent] Agent " + handleEntry.m_agentId + " is now pending.");
        SMDLogger.debug("[SMDManager.registerPendingAgent] EXITING ");
        return result;
    }

    protected AgentHandleEntry findAnyAgentEntry(AgentHandleEntry handleEntry, Map foundMap)
    {
        // First tries the server name, or the canonical name when there is none. An agent with a
        // server name stops after that one try; others then try each host-name form, and each try
        // uses the fallback rules of getAgentEntry(host, map).
        AgentHandleEntry existingEntry = getAgentEntry(resolveManagerLookupKey(handleEntry), foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }
        if (handleEntry.m_serverName != null)
        {
            //In the case where there is a server name, we should consider only the entry from such type
            return null;
        }
        existingEntry = getAgentEntry(handleEntry.m_canonicalHostNameNoCase, foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }

        existingEntry = getAgentEntry(handleEntry.m_localCanonicalHostName, foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }
        existingEntry = getAgentEntry(handleEntry.m_localCanonicalHostNameNoCase, foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }

        existingEntry = getAgentEntry(handleEntry.m_hostName, foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }
        existingEntry = getAgentEntry(handleEntry.m_hostNameNoCase, foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }
        existingEntry = getAgentEntry(handleEntry.m_hostAddress, foundMap);
        if (existingEntry != null )
        {
            return existingEntry;
        }
        return null;

    }

    private AgentHandleEntry findAnyManagedAgentEntry(AgentHandleEntry handleEntry)
    {
        return findAnyAgentEntry(handleEntry, mm_agents);
    }

    private AgentHandleEntry findAnyPendingAgentEntry(AgentHandleEntry handleEntry)
    {
        return findAnyAgentEntry(handleEntry, mm_pendingAgents);
    }

    private String resolveManagerLookupKey(AgentHandleEntry handleEntry)
    {
        return resolveManagerLookupKey(handleEntry.m_serverName, handleEntry.m_canonicalHostName);
    }

    private String resolveManagerLookupKey(String serverName, String canonicalHostName)
    {
        // The server name wins when set; otherwise the canonical host name is the primary key,
        // matching storeAgent.
        return (serverName == null) ? canonicalHostName : serverName;
    }

    protected AgentHandleEntry buildAgentEntry(ISMDAgentHandle remoteHandle, int agentType) throws RemoteException, SMDException
    {
        AgentHandleWrapper handleWrapper = null;
        handleWrapper = new AgentHandleWrapper(remoteHandle);
        // All identity values come through the wrapper in remote calls, and the server name may be
        // null.
        String serverName = handleWrapper.getServerName();//may be null
        String canonicalhostName = handleWrapper.getCanonicalHostName();
        String hostName = handleWrapper.getHostName();
        String hostAddress = handleWrapper.getHostAddress();
        String id = handleWrapper.getId();
        InetAddress localAddr = null;
        if (serverName == null)
        {
            try
            {
                // Resolves the reported address locally to get this server's canonical name for
                // the agent. When the reverse lookup gives back only the address itself, an error
                // is logged and recorded, but the agent still registers.
                localAddr = InetAddress.getByName(hostAddress);
                if (localAddr.getHostAddress().equals(localAddr.getCanonicalHostName()))
                {
                    SMDLogger.error("\nCannot determine HOST name of remote agent identified as : "
                        +" \nCanonical host name : " +canonicalhostName
                        +"\nHost name           : "+hostName
                        +"\nHostAddress         : " +hostAddress
                        + "\nVersion             : "+ handleWrapper.getVersion()
                        +"\nPlease check network configuration. Agent is registered but some applications may not work");
                    SMDConnectionHistoryManager.getInstance().addLogErrorEntry(remoteHandle,
                      new StringBuffer().append("Cannot determine HOST name of remote agent identified as : ")
                      .append(id)
                      .append(", check network configuration on solution manager host. Agent is registered but some applications may not work")
                      .toString());
                }
            } catch (UnknownHostException e1)
            {
                // An address that cannot be resolved locally aborts the registration with
                // SMDException.
                SMDLogger.exception("Cannot reach remote agent from local machine. Please check network configuration.", e1);
                throw new SMDException("Cannot reach remote agent from local machine. Please check network configuration.", e1);

            }
        }
        AgentHandleEntry handleEntry = new AgentHandleEntry(
                handleWrapper, serverName, canonicalhostName, hostName, hostAddress, localAddr,
                id, agentType);
        return handleEntry;
    }

    public synchronized void unRegisterPendingAgent(ISMDAgentHandle agentHandle)
            throws SMDException
    {
         SMDLogger.debug("[SMDManager.unRegisterPendingAgent] ENTERING");
        try
        {
            // Touches only the pending table by agent id. It does not unbind JNDI data or send
            // events.
            AgentHandleEntry entry = getPendingAgentEntry(agentHandle.getId());
            if (entry == null)
            {
                SMDLogger.debug("[SMDManager.unRegisterPendingAgent] EXITING with no action.");
                return;
            }
            if (entry != null)
            {
                removePendingAgentEntry(entry);
            }
        }
        catch (RemoteException e)
        {
            SMDLogger.exception("unRegisterPendingAgent failed.", e);
            throw new SMDException("unRegisterPendingAgent failed.", e);
        }
       SMDLogger.debug("[SMDManager.unRegisterPendingAgent] EXITING ");
    }

    synchronized void cleanUpAgentEntries()
    {
        // Null checks cover a second call after shutdown has dropped the managed and pending
        // tables.
        if (mm_agents != null)
        {
            mm_agents.clear();
        }
        if (mm_pendingAgents != null)
        {
            mm_pendingAgents.clear();
        }
        if (mm_parkedAgents != null)
        {
            mm_parkedAgents.clear();
        }
    }

    public Context getSmdServerSubContext()
    {
        return mm_serverFrame.getSmdServerSubContext();
    }

    public SMDNotification getSmdNotificator()
    {
        return mm_serverFrame.getSmdNotificator();
    }

    public boolean useStrictAgentNaming()
    {
        return mm_useStrictAgentNaming;
    }

    /* various static methods for encryption */

    public static SecretKey generateSecretKey( String algo ) throws NoSuchAlgorithmException, NoSuchProviderException {

        // filterAlgo turns the negotiated name into the form the key generator expects. Unknown
        // algorithms or providers raise the declared exceptions.
        String [] algoUsed = EncryptionUtils.filterAlgo(algo);

        KeyGenerator kenGen = EncryptionUtils.getKeyGenerator(algoUsed);
        SecretKey desKey = kenGen.generateKey();

        return desKey;
    }

    public static void copyFile(EncryptionParams params, InputStream is, OutputStream os) throws Exception {
		// A null params gives a plain copy, otherwise an encrypting copy with the session
		// algorithm and key.
		if (params == null)//Normal ie old fashion way
		{
			copyFile(is, os);
		}
		else
		{
			copyFile(params.getAlgo(), params.getSecretKey(), is, os);
		}
	}

	public static void copyFile(String algo, SecretKey secretKey, InputStream is, OutputStream os) throws Exception
   {
       InputStream cis = null;
		BufferedOutputStream os2 = null;
		try
		{
            // The cipher transformation is the first element of filterAlgo(algo). Data read
            // through the CipherInputStream is already encrypted, so the output file holds only
            // ciphertext.
            Cipher des = Cipher.getInstance(EncryptionUtils.filterAlgo(algo)[0]);
			des.init(Cipher.ENCRYPT_MODE, secretKey);
			cis = new CipherInputStream(is, des);

			os2 = new BufferedOutputStream(os);
			byte[] buffer = new byte[1024];
			int r = 0;
			while ((r = cis.read(buffer)) > 0)
			{
				os2.write(buffer, 0, r);
			}
			os2.flush();
		} finally
		{
			// Both the caller's input (through the cipher stream) and output are closed here, even
			// on failure.
			if (cis != null)
			{
				cis.close();
			}
			if (os2 != null)
			{
				os2.close();
			}
		}
   }

    public static void copyFile(InputStream is, OutputStream os) throws Exception {
		BufferedOutputStream os2 = null;
		try
		{
			// Copies in 1 KB chunks until read returns -1. Both streams are closed here, so
			// callers' later close calls are redundant.
			os2 = new BufferedOutputStream(os);
			byte[] buffer = new byte[1024];
			int r = 0;
			while ((r = is.read(buffer)) > 0)
			{
				os2.write(buffer, 0, r);
			}
		} finally
		{
			if (is != null)
			{
				is.close();
			}
			if (os2 != null)
			{
				os2.close();
			}
		}
    }

    private static File secretKeyToRemoteFile( SecretKey secretKey ) throws RemoteException {
       // The encoded key is stored as hex under "smd/agent/secretkey" in a temporary secure store.
       // On failure the file is deleted and only the exception text travels in the
       // RemoteException.
       byte[] ba = secretKey.getEncoded();

       Properties props = new Properties();
       File secFile = null;
       try {
          props.setProperty( "smd/agent/secretkey", asHex( ba ) );
          secFile = SecStoreUtils.createSecureStore( props );
          return secFile;
       }
       catch( Exception e ) {
          SMDLogger.exception( "[SMDManager.secretKeyToRemoteFile]", e );
          if( secFile != null ) {
             secFile.delete();
          }
          throw new RemoteException( e.toString() );
       }
    }

    public static String asHex( byte buf[] ){
       // BigInteger drops leading zero nibbles, and one '0' is added back when the length is odd.
       // For example, bytes {0x01, 0x02} give "102" and then "0102".
       String s = new BigInteger( 1, buf ).toString( 16 );
       String encoded = (s.length()%2 == 0 ?
                         s :
                         new StringBuffer("0").append(s).toString());
       return encoded;
    }

    private static boolean storeSecretKeyOnAgent (EncryptionParams params, ISMDAgentHandle agentHandle) {
       // Sends the key file to the agent together with the algorithm name. When the context is an
       // AgentContextWrapper, the algorithm is also recorded in it as "smd/agent/encryption/used".
       // Failures return false; the remote file is closed and the temp file deleted in finally.
       SecretKey secretKey = params.getSecretKey();

        IRemoteFile remoteFile = null;
       File file = null;

       try {
          file = secretKeyToRemoteFile(secretKey);

          FileInputStream inputStream = new FileInputStream( file );
          remoteFile = new RemoteFile( inputStream, "REMOTE_FILE" );
          agentHandle.getAgentContext().getConnectionSettings().storeAgentSecretKey (remoteFile, params.getAlgo());

          if(agentHandle.getAgentContext() instanceof AgentContextWrapper)
          {
              ((AgentContextWrapper)agentHandle.getAgentContext()).setExtendedProperty("smd/agent/encryption/used",params.getAlgo());
          }
          return true;
       }
       catch (Exception e) {
          SMDLogger.exception("[SMDManager.storeSecretKeyOnAgent", e);
          return false;
       }
        finally
       {
           if (remoteFile != null)
           {
               try
               {
                   remoteFile.close();
               } catch (RemoteException e1)
               {
                   SMDLogger.exception("[remoteFile.close ()]", e1);
               }
           }
           if (file != null)
           {
               file.delete();
           }
       }
    }

   // Takes the agent's list and the server's list, picks the first match in server order and
   // generates a key for it. Any exception or a lack of overlap returns null, which means no
   // encryption.
   private EncryptionParams handShake(ISMDAgentHandle handle) {
       try {
           String agentSupportedAlgo = findSupportedAgentEncryption (handle);
           SMDLogger.debug("Supported agent encryption for:" + handle.getCanonicalHostName() +":" + agentSupportedAlgo);

           String serverSupportedAlgo = findSupportedServerEncryption();
           SMDLogger.debug("Supported server encryption: " + serverSupportedAlgo);

           // Compare them
           String algoUsed = findMatchingAlgo(serverSupportedAlgo, agentSupportedAlgo);
           SMDLogger.debug("Matching algo: " + algoUsed);
           if (algoUsed == null) {
               return null;
           }
           SecretKey secretKey = generateSecretKey(algoUsed);
           return new EncryptionParams(secretKey, algoUsed);
       }
       catch (Exception e) {
           // On failure no encryption parameters are returned, so the agent is treated as not supporting encryption.
           SMDLogger.exception("[SMDManager.handShake]", e);
       }
       return null;
    }

   // Lists are ';'-separated. Server order decides and the match ignores case. For example, server
   // "AES;DES" and client "des;aes" give "AES", with the server's spelling.
   private static String findMatchingAlgo (String supportedServer, String supportedClient) {
     if (supportedServer == null || supportedClient == null) {
        return null;
     }
     String [] serverAlgoTab = supportedServer.split (";");
    for (int i = 0; i < serverAlgoTab.length; i++)
    {
        String serverAlgo = serverAlgoTab[i];
        String [] clientAlgo = supportedClient.split (";");
        for (int c = 0; c < clientAlgo.length; c++) {
            if (clientAlgo[c].equalsIgnoreCase(serverAlgo)) {
                return serverAlgo;
            }
        }
     }
     return null;
   }

    public String findSupportedServerEncryption() {
       // The server's list comes from a static field of EncryptionUtils.
       return EncryptionUtils.mm_supportedServerAlgo;
    }

    public String findSupportedAgentEncryption (ISMDAgentHandle handle) throws RemoteException
    {
        String agentSupportedEncryption = null;
        // For an AgentContextWrapper, the property is read through its ASIO context. Null is
        // returned when the agent does not publish "smd/agent/encryption/supported".
        if (handle.getAgentContext() instanceof AgentContextWrapper)
        {
            agentSupportedEncryption = ((AgentContextWrapper)handle.getAgentContext()).getAsioAgentContext().getExtendedInformation().getProperty("smd/agent/encryption/supported");
        }
        else
        {
           agentSupportedEncryption = handle.getAgentContext().getExtendedInformation().getProperty("smd/agent/encryption/supported");
        }
        return agentSupportedEncryption;
    }

    public synchronized void applyServerName(ISMDAgentHandle handle, String serverName) throws RemoteException, SMDException, IllegalStateException
    {
        // Finds the entry by its current key, managed first and then pending. The manager monitor
        // is held, and mm_agents is locked before mm_pendingAgents below, matching getSMDAgents.
        AgentHandleEntry existingEntry = getManagedAgentEntry(resolveManagerLookupKey(handle.getServerName(), handle.getCanonicalHostName()));
        if (existingEntry == null)
        {
            existingEntry = getPendingAgentEntry(resolveManagerLookupKey(handle.getServerName(), handle.getCanonicalHostName()));
        }
        if (existingEntry == null)
        {
            throw new SMDException("[SMDManager.applyServerName] Cannot find agent handle entry corresponding to: "
                    + handle.getId() + ". Changing server name property to " + serverName +  " aborted.");
        }
        synchronized (mm_agents)
        {
            synchronized (mm_pendingAgents)
            {
                // The agent is detached from the connection manager and from managed events,
                // removed under its old keys, renamed and stored again as pending. A later refresh
                // must manage it again under the new name.
                AgentConnectionManager.get().unManageHandle(existingEntry.m_agentId);
                SMDEventsManager.getInstance().unregisterManagedAgent(new AgentConnectionErrorContext(existingEntry,
                        AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_SERVERNAME_ASSIGN));

                removePendingAgentEntry(existingEntry);
                removeManagedAgentEntry(existingEntry);
                existingEntry.assignServerName(serverName);
                storePendingAgent(existingEntry);
            }
        }
    }

    public void registerParkedAgent(ISMDAgentHandle handle) throws SMDException
    {
        // Parked-agent operations are handled by the park manager; the isolation-cause lookups
        // below work the same way, by handle or by key.
        mm_parkMgr.registerParkedAgent(handle);
    }

    public ISMDAgentHandle getSMDParkedAgent(String host)
    {
        return mm_parkMgr.getSMDAgent(host);
    }

    ISMDAgentHandle getSMDParkedAgent(String host, boolean forceRefresh)
    {
        return mm_parkMgr.getSMDAgent(host, forceRefresh);
    }

    public ISMDAgentHandle[] getSMDParkedAgents()
    {
        return mm_parkMgr.getSMDAgents();
    }

    public int countSMDParkedAgents()
    {
        return mm_parkMgr.countSMDAgents();
    }

    public RegistrationFailureReason getIsolationCauseForAgent(ISMDAgentHandle agent) throws
            SMDException,
            RemoteException {
        return mm_parkMgr.getRegistrationError(agent);
    }

    public RegistrationFailureReason getIsolationCauseForAgent(String agentKey) throws
            SMDException,
            RemoteException {
        return mm_parkMgr.getRegistrationError(agentKey);
    }

    public String getSMDServiceVersion()
    {
        return mm_serverFrame.getSMDVersion();
    }

    public interface ApplicationFilter
    {
        boolean accept(SMDPluginName pluginName);
    }

    static Class loadClassLiteral( String className )
    {
        // Turns ClassNotFoundException into NoClassDefFoundError with the cause attached, so the
        // inline caching expressions need no checked-exception handling.
        try {
           return Class.forName( className );
        }
        catch (ClassNotFoundException exception) {
           throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( exception );
        }
    }

    // Lazily cached class literals; null until first use, filled by loadClassLiteral at the call
    // sites.
    static Class ismdAgentHandleClass;

    static Class ismdFileTransferServiceClass;
}
