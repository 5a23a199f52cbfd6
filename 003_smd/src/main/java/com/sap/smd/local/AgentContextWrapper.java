/*
 * Wraps a local IAgentContext so that calls go through a timeout-bounded proxy built by
 * AsioFactory, with most calls made while holding the RemoteAccessUtil lock and many timed through
 * StatEntry objects from the agent handle. The constructor first reads the supported-feature
 * bitmask, then the extended properties (fetched only when that mask and the agent version allow),
 * then resolves the "status" naming subcontext. Runtime status is served from an in-memory
 * ServerAgentStatus when the current server node manages it. Failing that, it comes from an
 * encoded string bound under "<agentId>.status" in that subcontext, and lastly from the agent
 * itself. Calls that change the agent's applications unbind that status first; bindStatus writes
 * it back and refreshes the cache.
 */
package com.sap.smd.local;

import com.sap.smd.SMDManager;
import com.sap.smd.ServiceNotAvailableException;
import com.sap.smd.ServiceNotFoundException;
import com.sap.smd.api.AgentFeature;
import com.sap.smd.api.IAgentConfiguration;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.IAgentStatus;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.api.deploy.ApplicationInfo;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.asio.AsioFactory;
import com.sap.smd.server.exec.asio.TimeOutError;
import com.sap.smd.server.manager.FeatureNotSupportedException;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * AgentContextWrapper
 * 
 * This class is used to wrap the local reference of an agent context. The one
 * needed for the agent handle to perform the methods on the IAgentContext remotely.
 * This method wrap is needed to perform automatic status operations when the agent context
 * is accessed remotely. Everything behaves just like before, but in the background automatic status operations are evaluated
 * to store a distributed status, with the local instance exclusively owned by an specific node. This way this local status
 * can be used for caching the status locally.
 * 
 */
public class  AgentContextWrapper  implements IAgentContext {


    /**
     * Target of every forwarded call; it is reached only through mm_asioAgentContext.
     */
    private IAgentContext mm_agentContext;

    /**
     * Proxy over mm_agentContext created with TIMEOUT_REMOTECALL_MS, so a hung agent surfaces as a
     * TimeOutError. Long-running operations raise the timeout and restore it in their finally
     * blocks.
     */
    private IAgentContext mm_asioAgentContext;

    /**
     * AgentFeature bitmask read once by determineFeatures and never refreshed; it is set to
     * NO_FEATURE if that query throws.
     */
    private int m_supportedFeatures;


    private AgentHandleWrapper mm_agentHandle;

    /**
     * Cached status, served only while its managing node equals the current server node.
     * unbindStatus and a failed bind reset it to null.
     */
    private ServerAgentStatus mm_cachedRuntimeStatus = null;

    private Context mm_sharedSmdServerSubContext;
    /**
     * Name of the status binding, for example "A1.status" for agent id "A1".
     */
    private String mm_statusLookupName;
    private Context mm_smdAgentStatusSubContext;
    /**
     * Stays null when the feature is unsupported and becomes an empty Properties after a
     * RemoteException. That difference decides whether setExtendedProperty has any effect.
     */
    private Properties mm_extProperties;

    /**
     * Creates a new instance of AgentContextWrapper
     */
    public AgentContextWrapper(IAgentContext agentContext, AgentHandleWrapper handle) {

        mm_agentContext = agentContext;

        // The proxy must exist before determineFeatures and initExtendedProperties run, because
        // both call through it.
        mm_asioAgentContext = (IAgentContext) AsioFactory.createAsioProxy(mm_agentContext, new Class[] { IAgentContext.class },
                handle.TIMEOUT_REMOTECALL_MS, SMDManager.getInstance().getAsioExecMgr());

        mm_agentHandle = handle;

        // Must run before initExtendedProperties, which tests m_supportedFeatures.
        determineFeatures();

        initExtendedProperties();
		// init turns id and naming failures into RuntimeException, so no wrapper is built without
		// a resolved status subcontext.
		init();
    }
    
    /**
	 * <p> This method is used to retrieve information about the additional properties that are available in the agent.
	 *     The method checks if the remote agent supports extended properties, and if so, obtains them. </p>
	 */
    private void initExtendedProperties(){
     // Tracks whether the lock was actually taken, since acquisition happens only inside the
     // feature branch and the finally block must not release a lock it never got.
     boolean locked = false;
     try {
 		SMDManager.getInstance();
		// The check combines the agent version with the bitmask.
		if(SMDManager.checkFeatureSupported( mm_agentHandle.getVersion(), m_supportedFeatures, AgentFeature.EXTENDED_PROPERTIES_IN_CONTEXT )){
			RemoteAccessUtil.acquireRemoteAccessLock();
			locked = true;
			this.mm_extProperties = this.mm_asioAgentContext.getExtendedInformation();

		 }
		} catch (RemoteException re) {
		  
          // Only RemoteException is handled here. The empty Properties fallback lets later
          // setExtendedProperty calls store values locally.
          SMDLogger.exception("[AgentContextWrapper.initExtendedProperties] Cannot obtain extended properties for agent id " + this.mm_agentHandle.m_id, re);
          this.mm_extProperties = new Properties();
		  // note this is an optional operation and no rethrowing of exceptions  is necessary
       } finally {
        if (locked) RemoteAccessUtil.releaseRemoteAccessLock();
      }
    
    
    }

    /**
	 * performs initialization of this context wrapper
	 */
    private void init() {
        try {
            // Builds the binding name from the agent id, which can throw RemoteException.
            mm_statusLookupName = this.mm_agentHandle.getId() + ".status";
			initAgentStatusSubContext();
        } catch (RemoteException e) {
            SMDLogger.exception("[AgentContextWrapper.init] Cannot obtain agent id.", e);
            // Rethrown unchecked so that the constructor fails.
            throw new RuntimeException("[AgentContextWrapper.init] Cannot obtain agent id.", e);
        } catch (NamingException e) {
            SMDLogger.exception("[AgentContextWrapper.init] Naming exception occured.", e);
            throw new RuntimeException("[AgentContextWrapper.init] Naming exception occured.", e);
        }
    }



    /**
	 * method initAgentStatusSubContext.
	 * 
	 * 
	 * @throws NamingException
	 *             : if namingexceptions occur
	 **/
	private void initAgentStatusSubContext() throws NamingException {

        // Switches the thread's context class loader to this class's loader for the naming calls
        // and restores the caller's loader in finally. lookupStatus uses the same pattern.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		    mm_sharedSmdServerSubContext = SMDManager.getInstance().getSmdServerSubContext();
			// Whatever is bound under "status" is cast to Context; all later lookups, binds and
			// unbinds use this subcontext.
			mm_smdAgentStatusSubContext   = (Context) mm_sharedSmdServerSubContext.lookup("status");
		
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/**
	 * method getNewInitialContext.
	 * 
	 * 
	 * @return InitialContext
	 **/
	public InitialContext getNewInitialContext() {

		final Hashtable env = new Hashtable();
		// Passes the environment entry "Replicate"="true" to the new InitialContext.
		env.put("Replicate", "true");

		InitialContext ictxt = null;

		try {
			ictxt = new InitialContext(env);
		} catch (NamingException e1) {
			SMDLogger.exception("[AgentContextWrapper] Cannot create initial context.", e1);

		}

		// Returns null when construction threw NamingException, so callers must check.
		return ictxt;

	}
    
    
    private void determineFeatures() {

        try {

            // The proxy call is made under the remote access lock.
            RemoteAccessUtil.acquireRemoteAccessLock();

            m_supportedFeatures = mm_asioAgentContext.getSupportedFeatures();

        } catch (Exception e) {

            SMDLogger.exception("Error occurred when retrieving agent features.", e);
            // A failed query leaves only NO_FEATURE in the mask, which gates the offline
            // operations and extended properties.
            m_supportedFeatures = AgentFeature.NO_FEATURE;

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    

    /**
	 * @see com.sap.smd.api.IAgentContext#configure(Properties)
	 */
    public void configure(Properties configurationProperties) throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();

            // Both configure overloads record into the same statistic entry.
            StatEntry statEntry = mm_agentHandle.getStatisticEntry("agent.statistics.configure");

            statEntry.start();

            mm_asioAgentContext.configure(configurationProperties);

            // stop is reached only when the remote call returns normally.
            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#configure(IAgentConfiguration)
	 */
    public void configure(IAgentConfiguration configuration) throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();

            StatEntry statEntry = mm_agentHandle.getStatisticEntry("agent.statistics.configure");

            statEntry.start();

            mm_asioAgentContext.configure(configuration);

            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    boolean checkSupportedFeature(int feature) {

        // Bitwise test: with mask 6 (binary 110), feature 4 gives 4 > 0, which is true, and
        // feature 8 gives 0, which is false.
        if ((this.m_supportedFeatures & feature) > 0) {
            return true;
        }
        return false;
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#startApplications()
	 */
    public void startApplications() throws RemoteException {

        try {

            // Drops the shared binding and the cache, so getRuntimeStatus asks again after the
            // restart.
            this.unbindStatus();
            // Raises the proxy timeout before waiting for the lock. The finally block restores the
            // normal timeout after releasing the lock.
            AsioFactory.resetTimeOut(mm_asioAgentContext, this.mm_agentHandle.TIMEOUT_LONG_REMOTECALL_MS);
            RemoteAccessUtil.acquireRemoteAccessLock();

            StatEntry statEntry = this.mm_agentHandle.getStatisticEntry("agent.statistics.start.applications");

            statEntry.start();

            mm_asioAgentContext.startApplications();

            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
            AsioFactory.resetTimeOut(mm_asioAgentContext, this.mm_agentHandle.TIMEOUT_REMOTECALL_MS);
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#stopApplications()
	 */
    public void stopApplications() throws RemoteException {

        // Unbinds before the try block, so the status is cleared even if the timeout reset or lock
        // acquisition fails.
        this.unbindStatus();

        try {
            AsioFactory.resetTimeOut(mm_asioAgentContext, this.mm_agentHandle.TIMEOUT_LONG_REMOTECALL_MS);
            RemoteAccessUtil.acquireRemoteAccessLock();

            StatEntry statEntry = this.mm_agentHandle.getStatisticEntry("agent.statistics.stop.applications");

            statEntry.start();

            mm_asioAgentContext.stopApplications();

            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
            AsioFactory.resetTimeOut(mm_asioAgentContext, this.mm_agentHandle.TIMEOUT_REMOTECALL_MS);
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#shutdown()
	 */
    public void shutdown() throws RemoteException {

        try {
            RemoteAccessUtil.acquireRemoteAccessLock();

            // No statistic entry is recorded for shutdown.
            mm_asioAgentContext.shutdown();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#offlineDeployApplication(IRemoteFile)
	 */
    public void offlineDeployApplication(IRemoteFile remoteFile) throws RemoteException {

        // The feature gate comes before unbindStatus, so an unsupported agent keeps its status
        // binding and the caller gets a RemoteException carrying FeatureNotSupportedException.
        if (!checkSupportedFeature(AgentFeature.OFFLINE_DEPLOY_APPLICATION)) {

            SMDLogger.warning("Feature " + AgentFeature.asString(AgentFeature.OFFLINE_DEPLOY_APPLICATION) + " not supported on agent " + mm_agentHandle.getCanonicalHostName());
            throw new RemoteException("offlineDeployApplication failed.", new FeatureNotSupportedException("[AgentContextWrapper.configure]", AgentFeature.OFFLINE_DEPLOY_APPLICATION));

        }

        this.unbindStatus();

        try {

            AsioFactory.resetTimeOut(mm_asioAgentContext, this.mm_agentHandle.TIMEOUT_LONG_REMOTECALL_MS);

            RemoteAccessUtil.acquireRemoteAccessLock();

            // The entry name includes the file name, so each deployed file gets its own statistic.
            StatEntry statEntry = this.mm_agentHandle.getStatisticEntry("agent.statistics.deploy.application:" + remoteFile.getName());

            statEntry.start();

            mm_asioAgentContext.offlineDeployApplication(remoteFile);

            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
            AsioFactory.resetTimeOut(mm_asioAgentContext, this.mm_agentHandle.TIMEOUT_REMOTECALL_MS);
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#offlineRemoveApplication(String, String)
	 */
    public void offlineRemoveApplication(String pluginName, String version) throws RemoteException {

        if (!checkSupportedFeature(AgentFeature.OFFLINE_REMOVE_APPLICATION)) {

            SMDLogger.warning("Feature " + AgentFeature.asString(AgentFeature.OFFLINE_REMOVE_APPLICATION) + " not supported on agent " + mm_agentHandle.getCanonicalHostName());
            throw new RemoteException("offlineRemoveApplication failed.", new FeatureNotSupportedException("[AgentContextWrapper.configure]", AgentFeature.OFFLINE_REMOVE_APPLICATION));

        }

        this.unbindStatus();

        try {

            // Unlike offlineDeployApplication, this runs under the normal TIMEOUT_REMOTECALL_MS.
            RemoteAccessUtil.acquireRemoteAccessLock();

            // For plugin "p" and version "1.0", the entry name is
            // "agent.statistics.remove.application:p:1.0".
            StatEntry statEntry = this.mm_agentHandle.getStatisticEntry("agent.statistics.remove.application:" + pluginName + ":" + version);

            statEntry.start();

            mm_asioAgentContext.offlineRemoveApplication(pluginName, version);

            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * Deploys an application configuration file on the agent.
	 * 
	 * @param remoteFile
	 * @throws java.rmi.RemoteException
	 */
    public void offlineDeployApplicationConfiguration(IRemoteFile remoteFile) throws RemoteException {

        if (!checkSupportedFeature(AgentFeature.INSTALL_APP_CONFIGURATION)) {

            SMDLogger.warning("Feature " + AgentFeature.asString(AgentFeature.INSTALL_APP_CONFIGURATION) + " not supported on agent " + mm_agentHandle.getCanonicalHostName());
            throw new RemoteException("offlineDeployApplicationConfiguration failed.", new FeatureNotSupportedException("[AgentContextWrapper.configure]", AgentFeature.INSTALL_APP_CONFIGURATION));

        }

        this.unbindStatus();

        try {

            // Also runs under the normal proxy timeout.
            RemoteAccessUtil.acquireRemoteAccessLock();

            StatEntry statEntry = this.mm_agentHandle.getStatisticEntry("agent.statistics.deploy.application.configuration:" + remoteFile.getName());

            statEntry.start();

            mm_asioAgentContext.offlineDeployApplicationConfiguration(remoteFile);

            statEntry.stop();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getRuntimeStatus()
	 */
    public com.sap.smd.api.IAgentStatus getRuntimeStatus() throws RemoteException {

        // First tier: the in-memory cache, which bindStatus fills.
        if (mm_cachedRuntimeStatus != null) {
            if (isStatusManagedByThisNode(mm_cachedRuntimeStatus)) {
                SMDLogger.debug("[AgentContextWrapper.getRuntimeStatus] Returning cached status : " + mm_agentHandle.getId() + ", " + mm_cachedRuntimeStatus.toHRString());
                return mm_cachedRuntimeStatus;
            } else {
                // A status managed by another node is discarded, so the lookup below decides
                // instead.
                mm_cachedRuntimeStatus = null;
            }
        }

        // Second tier: the shared naming binding. Neither this result nor the remote one is stored
        // in mm_cachedRuntimeStatus; only bindStatus fills the cache.
        IAgentStatus status = lookupStatus();

        if (status == null) {

            // Last tier: asks the agent directly, without binding the result.
            status = getRemoteRuntimeStatus();
        }

        return status;
    }

    private IAgentStatus lookupStatus() {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        IAgentStatus status = null;
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            // Expects the string written by bindStatus and parses it with ServerAgentStatus's
            // String constructor.
            String sstatus = (String) mm_smdAgentStatusSubContext.lookup(mm_statusLookupName);

            status = new ServerAgentStatus(sstatus);

        } catch (NamingException e) {

            // Any NamingException, including the name being unbound after unbindStatus, yields
            // null, which makes getRuntimeStatus ask the agent.
            SMDLogger.debug("Agent status lookup failed.", e);

            return null;

        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        return status;
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getApplications()
	 */
    public java.lang.String[] getApplications() throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();
            // The value is returned from inside try, so the lock is released after the remote call
            // completes.
            return mm_asioAgentContext.getApplications();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getApplicationInfo()
	 */
    public com.sap.smd.api.deploy.IApplicationInfo[] getApplicationInfo() throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();
            return mm_asioAgentContext.getApplicationInfo();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getService(String)
	 */
    public IRemoteService getService(String name) throws RemoteException, ServiceNotFoundException, ServiceNotAvailableException {

        // Forwarded without the remote access lock and without statistics.
        return mm_asioAgentContext.getService(name);
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#reconnect()
	 */
    public void reconnect() throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();

            mm_asioAgentContext.reconnect();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getSupportedFeatures()
	 */
    public int getSupportedFeatures() throws RemoteException {

        // Answers from the mask read at construction, with no remote call.
        return m_supportedFeatures;
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getRemoteRuntimeStatus()
	 */
    public IAgentStatus getRemoteRuntimeStatus() throws RemoteException {
       return getRemoteRuntimeStatusOnly();
    }
    
    /**
     * 
     *  @see IAgentContext#getRemoteRuntimeStatusOnly()
     */
    
     public IAgentStatus getRemoteRuntimeStatusOnly() throws RemoteException {
        IAgentStatus remoteStatus = null;
        ServerAgentStatus returnValue = null;

        try {

            // Bypasses both the cache and the naming binding, and takes no remote access lock.
            remoteStatus = mm_asioAgentContext.getRuntimeStatus();
            // Copies only the getStatus value into a new ServerAgentStatus.
            returnValue = new ServerAgentStatus(remoteStatus.getStatus());

        } catch (RemoteException e) {

            SMDLogger.exception("[AgentContextWrapper.getRemoteRuntimeStatus] remote call failed.", e);
            throw e;

        } catch (TimeOutError e) {

            // Converts the proxy's TimeOutError into a RemoteException naming the agent, so
            // callers deal with a single exception type.
            StringBuffer strbuf = new StringBuffer();
            strbuf.append("Time out occurred when getting runtime status.\n");
            strbuf.append("Agent : " + this.mm_agentHandle.getId() + "\n");

            SMDLogger.exception("[AgentContextWrapper.getRemoteRuntimeStatus] " + strbuf.toString(), e);
            throw new RemoteException(strbuf.toString(), e);
        }

        return returnValue;

    }

    public void unbindStatus() {
        try {
            // A NamingException, for example when nothing is bound, is only logged at debug level
            // when canLog(100) allows.
            mm_smdAgentStatusSubContext.unbind(mm_statusLookupName);
        } catch (NamingException e) {
            if (SMDLogger.canLog(100))
                SMDLogger.debug("[AgentContextWtapper.unbindStatus] nameException occured", e);
        }
        // Cleared even when unbinding failed.
        mm_cachedRuntimeStatus = null;

    }

    public void bindStatus(IAgentStatus remoteStatus) {

        long start = System.currentTimeMillis();

        try {

            // check the status
            IAgentStatus lookStatus = lookupStatus();
            if (lookStatus != null) {
                // need to check the status now
                // take care we have a cluster node result here
                ServerAgentStatus serverstatus = null;

                if (lookStatus instanceof ServerAgentStatus) {
                    serverstatus = (ServerAgentStatus) lookStatus;
                } else {
                    SMDLogger.warning("[AgentContextWrapper.bindStatus]  invalid status object found : ");
                    // A status of any other type is converted through ServerAgentStatus.create
                    // before comparison.
                    serverstatus = ServerAgentStatus.create(lookStatus);
                }

                int managingServermodeId = serverstatus.getManagingNode();
                int localid = SMDManager.getInstance().getJ2eeCurrentServerNodeID();
                // The rebind is skipped only when the status values match and this node manages
                // the binding. If the values match but node 2 manages it while this is node 1,
                // execution falls through and rebinds.
                if (serverstatus.getStatus().equals(remoteStatus.getStatus()) && (managingServermodeId == localid)) {
                    // cache existant, and no need to set anything
                    if (SMDLogger.canLog(100))
                        SMDLogger.debug("[AgentContextWrapper.bindStatus] Agent status up to date: " + mm_statusLookupName + ", managing node : " + localid);

                    // Caches the looked-up object. This early return also skips the timing log at
                    // the end.
                    mm_cachedRuntimeStatus = serverstatus;

                    return;
                }
            }

            // Produces the string that lookupStatus later parses back.
            String staValue = ServerAgentStatus.encodeValue(remoteStatus);

            SMDLogger.debug("[AgentContextWrapper.bindStatus] Binding agent status : " + mm_statusLookupName + ", " + staValue + ", in context " + mm_smdAgentStatusSubContext.getNameInNamespace() + ", hc= " + 
									mm_smdAgentStatusSubContext.hashCode() + ", toString:" + mm_smdAgentStatusSubContext.toString());
				// rebind replaces any existing value under the same name.
				mm_smdAgentStatusSubContext.rebind(mm_statusLookupName, staValue);

            // The cache is built from remoteStatus, not by reading the binding back.
            mm_cachedRuntimeStatus = ServerAgentStatus.create(remoteStatus);

        } catch (NamingException e) {
            SMDLogger.exception("[AgentContextWrapper.bindStatus] Binding status failed. Operation cancelled", e);
            // Clears the cache so getRuntimeStatus cannot return a status that failed to bind.
            mm_cachedRuntimeStatus = null;
            return;
        }

        SMDLogger.debug("[AgentContextWrapper.bindStatus] Binding status " + mm_statusLookupName + " took : " + (System.currentTimeMillis() - start) + " ms.");
    }

    boolean isStatusManagedByThisNode(ServerAgentStatus serverstatus) {
        // The comparison is between the status's managing node and the current server node id from
        // SMDManager.
        int managingServermodeId = serverstatus.getManagingNode();
        int localid = SMDManager.getInstance().getJ2eeCurrentServerNodeID();
        return (managingServermodeId == localid);
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getConnectionSettings()
	 */
    public IManagingConnectionManipulator getConnectionSettings() throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();
            // Same lock pattern as getApplications.
            return mm_asioAgentContext.getConnectionSettings();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#
	 *      getApplicationInfos()
	 */
    public ApplicationInfo[] getApplicationInfos() throws RemoteException {

        try {

            RemoteAccessUtil.acquireRemoteAccessLock();
            return mm_asioAgentContext.getApplicationInfos();

        } finally {

            RemoteAccessUtil.releaseRemoteAccessLock();
        }
    }

    /**
	 * @see com.sap.smd.api.IAgentContext#getExtendedInformation()
	 */
    public Properties getExtendedInformation() throws RemoteException {
        // Returns a fresh empty Properties when the feature was unsupported.
        if(mm_extProperties==null) return new Properties();
        // Returns a shallow clone, so changes the caller makes to the table do not reach the
        // cached properties.
        return (Properties)this.mm_extProperties.clone();
    }


    /**
	 * @see com.sap.smd.api.IAgentContext#getExtendedPropertyInformation(String)
	 */
    public java.io.Serializable getExtendedPropertyInformation(String key) throws RemoteException {
        if(mm_extProperties==null) return null;
        // Returns null either when nothing is cached or when the key is absent. The stored value
        // is cast to Serializable.
        return (java.io.Serializable)this.mm_extProperties.get(key);
    }

    /**
	 * 
	 * Allows setting extended local properties. These are cached server side locally
	 * but not on the agent. Thats why this method is not remotely accessible.
	 *@param prop : property to be set
	 *@param value: value to be set
	 **/
     public void setExtendedProperty( String prop, String value){
      // Ignored when extended properties were never set up. Otherwise it only changes the local
      // cache, and the agent is not updated.
      if (mm_extProperties == null) return;
        this.mm_extProperties.setProperty(prop,value);
     }

     /**
	  * method getAsioAgentContext.
	  * 
	  * 
	  * @return IAgentContext
	  **/
	public IAgentContext getAsioAgentContext() {
     	// Callers using this proxy directly bypass the remote access lock, statistics and status
     	// unbinding.
     	return this.mm_asioAgentContext;
     }




}
