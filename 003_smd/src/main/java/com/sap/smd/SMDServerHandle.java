/*
 * Server-side endpoint through which remote agents register, keep their connection alive with
 * pings, unregister, and get parked in or released from an isolation zone. registerAgent checks
 * role membership and takes a non-waiting registration lock. It then calls internalRegisterAgent,
 * which pre-registers the handle with SMDManager, pushes configuration, optionally checks
 * applications and installs application configuration. If any of those steps fails, the pending
 * entry is undone and a RemoteException is raised; after the last step, application start is
 * queued on a fixed pool of 30 threads. Most entry points first call ensureRemotability, which
 * rejects calls once shutdown has set the flag or cleared the server frame.
 */
package com.sap.smd;

import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.interfaces.security.AuthorizationContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecurityRoleContext;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.api.AgentFeature;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.ISMDServerHandle;
import com.sap.smd.api.RegistrationFailureReason;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.api.io.server.RemoteFile;
import com.sap.smd.local.AgentHandleWrapper;
import com.sap.smd.local.RemoteAccessUtil;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.debug.WatchDogJNDIContext;
import com.sap.smd.server.exec.ExecThreadFactory;
import com.sap.smd.server.exec.ExecThreadGroup;
import com.sap.smd.server.exec.ExecutionStatistic;
import com.sap.smd.server.manager.SMDConnectionHistoryManager;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDRepository;
import com.sap.smd.server.util.SecStoreUtils;
import com.sap.smd.server.util.StringUtils;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.naming.NamingException;

/**
 * Holds per-server state shared by every remote call: the security context used for role checks,
 * the frame supplying service properties, the start-up thread pool and a count of registrations in
 * progress.
 */
public class SMDServerHandle implements ISMDServerHandle {
  /**
   * Set only by shutdown and read by ensureRemotability to reject further remote calls.
   */
  private boolean mm_shutdown = false;
  /**
   * Taken from the object registry's "security" service interface in the constructor and used by
   * both role checks. Cleared to null in shutdown.
   */
  private SecurityContext mm_securityContext = null;
  /**
   * Source of the service properties for configuration and authorization. It is set to null by
   * shutdown, which ensureRemotability checks before the shutdown flag.
   */
  private SMDServerFrame mm_serverFrame;
  /**
   * Incremented after the registration lock is acquired and decremented only when it was acquired,
   * so it tracks callers holding the lock. It is used only in a debug message.
   */
  private SynchronizedInt mm_currentAgentRegistrationCount = new SynchronizedInt(0);
  /**
   * Names the service property holding the comma-separated roles an agent caller may hold;
   * checkAuthorization reads the same key as a literal.
   */
  private static final String SMD_AGENT_ROLE = "smd.agent.role";
  /**
   * Runs the asynchronous application start of each newly registered agent; stopped and cleared in
   * shutdown.
   */
  private PooledExecutor mm_threadPool;
  
  public SMDServerHandle(SMDServerFrame frame) throws RemoteException {
    super();
    // The security service is looked up once here, so every later authorization check uses this
    // instance until shutdown.
    ObjectRegistry or = SMDManager.getInstance().getApplicationServiceContext().getContainerContext().getObjectRegistry();
    mm_securityContext = (SecurityContext) or.getServiceInterface("security");
    mm_serverFrame = frame;
    // Pool threads come from ExecThreadFactory in a dedicated thread group and carry the
    // "ServerHandleRunner_" name prefix.
    mm_threadPool = new PooledExecutor();
    mm_threadPool.setThreadFactory(new ExecThreadFactory(
                                         new ExecThreadGroup("smdserver", "ServerHandleThreadGroup"), "ServerHandleRunner_"));
    // Minimum and maximum are both 30, so the pool never grows beyond 30 threads. Idle threads are
    // kept for 5 * 60 * 1000 = 300000 ms, five minutes.
    mm_threadPool.setMinimumPoolSize(30);
    mm_threadPool.setMaximumPoolSize(30);
    mm_threadPool.setKeepAliveTime(5 * 60* 1000);
  }
  public void registerCandidate(ISMDAgentHandle handle,
                                String GUID) throws RemoteException, AccessDeniedException {
    // The GUID selects a stored registration candidate; a null result means the agent is not
    // expected and falls through to the rejection at the end.
    Properties properties = SMDRepository.getInstance().getRegistrationCandidate(GUID);
    if (properties != null) {
      IAgentContext context = handle.getAgentContext();
      IManagingConnectionManipulator manipulator = context.getConnectionSettings();
      File secfile = null;
      FileInputStream inputstream = null;
      try {
        // The update flag is written into the properties before the secure store is built from
        // them, so it is part of what the agent receives.
        properties.setProperty("credentials.update", "true");
        // The properties become a temporary secure store file, which is streamed to the agent as a
        // RemoteFile under the file's own name.
        secfile = SecStoreUtils.createSecureStore(properties);
        inputstream = new FileInputStream(secfile);
        manipulator.saveNewConfig(new RemoteFile(inputstream, secfile.getName()), false);
        // The candidate is removed only after the agent accepted the new configuration, so a
        // failed transfer leaves it in place for another attempt.
        SMDRepository.getInstance().removeRegistrationCandidate(properties);
      }catch (OutOfMemoryError e){
          throw e;
      }
      catch (Throwable e) {
        SMDLogger.exception("Passive Mode Registration failed ", e);        
        SMDConnectionHistoryManager.getInstance().addLogErrorEntry(handle,
                                                                  new StringBuffer().append("Registration by SLD failed for agent '").append(handle.getId()).append("'.").toString(), e);
        throw new RemoteException(new StringBuffer().append("Passive Mode Registration failed ").append(e.toString()).toString());
      } finally {
        if (inputstream != null) {
          try {
            inputstream.close();
          } 
          catch (IOException ex) {
          }
        }
        if (secfile != null)
          secfile.delete();
      }
      return;
    }
    // Reached only when no candidate exists for the GUID; the rejection is recorded in the
    // connection history before AccessDeniedException is thrown.
    SMDConnectionHistoryManager.getInstance().addLogErrorEntry(handle,
                                                               new StringBuffer().append("Registration by SLD has been REJECTED for agent '").append(handle.getId()).append("' (GUID:").append(GUID).append(").").toString());
    throw new com.sap.smd.api.AccessDeniedException(new StringBuffer().append("Passive Connection has been rejected - GUID: ").append(GUID).toString());
  }
  public void registerAgent(final ISMDAgentHandle handle) throws RemoteException, AccessDeniedException, ServerBusyException {
    if (SMDLogger.canLog(100))
        SMDLogger.debug(new StringBuffer().append("Receiving agent handle - ").append(handle).toString());
    ((WatchDogJNDIContext)mm_serverFrame.mm_watchDogJNDI.getMethodRunner()).logInfo(new StringBuffer().append("Receiving agent handle - ").append(handle).toString());
    ISMDAgentHandle registeredHandle = null;
    boolean lockAcquired = false;
    try {
      // Authorization runs before the lock is tried, so rejected callers never occupy a
      // registration slot; the refusal is recorded in history and the log, then rethrown
      // unchanged.
      checkAuthorization();
    }
    catch (AccessDeniedException accessDenied) {
      SMDConnectionHistoryManager.getInstance().addLogErrorEntry(handle,
                                                                 new StringBuffer().append("Access Denied occured during registration of agent '").append(handle.getId()).append("'").toString(),
                                                                 accessDenied);
      SMDLogger.exception(new StringBuffer().append("SMD Agent connection refused - Server Name: ").append(handle.getServerName()).append(" - Canonical Host name: ").append(handle.getCanonicalHostName()).append(" - ID: ").append(handle.getId()).toString(),
                          accessDenied);
      throw (accessDenied);
    }
    try {
      // attempt(0) does not wait: when no permit is free it returns false at once and the caller
      // gets ServerBusyException instead of queuing.
      lockAcquired = RemoteAccessUtil.getRegistrationLock().attempt(0);
      if (!lockAcquired)
        throw new ServerBusyException("Agent registration attempt was postponed: SMD server is busy (Maximun concurrent registration exceeded).");
      // Counted only after the lock is held, matching the conditional decrement in finally.
      mm_currentAgentRegistrationCount.increment();
      registeredHandle = internalRegisterAgent(handle);
    } catch (InterruptedException e2) {
      throw new RemoteException("Agent Registration interrupted. Server busy, try again later");
    } finally {
      // Release and decrement happen only when the lock was obtained; on the busy path nothing was
      // taken, so nothing is given back.
      if (lockAcquired) {
        RemoteAccessUtil.getRegistrationLock().release();
        mm_currentAgentRegistrationCount.decrement();
      }
      if (SMDLogger.canLog(100))
        SMDLogger.debug(new StringBuffer().append("[SMDServerhandle.registerAgent] Nb active agent registration: ").append(mm_currentAgentRegistrationCount).toString());
    }
    // Reached only when internalRegisterAgent returned normally; every failure inside it ends in
    // an exception.
    if (SMDLogger.canLog(100))
      SMDLogger.debug(new StringBuffer().append("Agent ").append(registeredHandle.getId()).append(" pre registered.").toString());
  }
  /**
   * Runs the registration steps in a fixed order on the handle returned by registerPendingAgent,
   * not the argument. When configuration, application check or configuration install fails, the
   * pending agent is unregistered and a RemoteException is thrown. If that cleanup itself fails,
   * the cleanup error is reported instead of the original one.
   */
  private ISMDAgentHandle internalRegisterAgent(ISMDAgentHandle handle) throws RemoteException {
    ensureRemotability();
    // The remote host-name lookup only happens when debug logging is on, the only case in which
    // hostName is printed.
    String hostName = "not determined";
    if (SMDLogger.canLog(100)) {
      hostName = handle.getCanonicalHostName();
      SMDLogger.debug(new StringBuffer().append("About to register Agent ").append(hostName).append(",").append(handle.getHostAddress()).append("").toString());
    }
    ISMDAgentHandle registeredHandle = null;
    try {
      // Pre-registration turns the incoming handle into the registered one; an SMDException here
      // needs no cleanup because nothing has been registered yet.
      registeredHandle = SMDManager.getInstance().registerPendingAgent(handle);
    } catch (SMDException e2) {
      SMDLogger.exception("Agent Registration failed", e2);
      throw new RemoteException(new StringBuffer().append("Agent Registration failed: ").append(e2.getMessage()).toString());
    }
    if (SMDLogger.canLog(100))
      SMDLogger.debug(new StringBuffer().append("Configuring Agent ").append(hostName).append(",").append(registeredHandle.getHostAddress()).append("").toString());
    try {
      // Newer agents receive a clone of the service properties, so removing the encryption key
      // below leaves the server's shared properties untouched.
      if (SMDManager.getInstance().checkFeatureSupported(registeredHandle, AgentFeature.CONFIGURATION_PROPERTIES_V2)) {
        Properties prop = (Properties) mm_serverFrame.getServiceProps().clone();

        //  if Encryption is not supported propoerty of encrypt definition must be removed.
        if (!SMDManager.getInstance().checkFeatureSupported(registeredHandle, AgentFeature.ENCRYPTION_SUPPORT_V2)) {
            prop.remove("smd.server.encryption.definition");
        }
          registeredHandle.getAgentContext().configure(prop);
      } else
        registerDeprecatedConfiguration(registeredHandle);
    } catch (RemoteException e2) {
      SMDLogger.exception(new StringBuffer().append("Configure agent ").append(registeredHandle.getId()).append(" failed").toString(), e2);
      SMDConnectionHistoryManager.getInstance().addLogErrorEntry(registeredHandle,
                                                                 new StringBuffer().append("Registration REJECTED for agent '").append(registeredHandle.getId()).append("' (Configuration error).").toString(),
                                                                 e2);
      try {
        SMDManager.getInstance().unRegisterPendingAgent(registeredHandle);
      } catch (SMDException e3) {
        SMDLogger.exception("Configuring the agent failed. Cleaaning up internal structure failed.", e3);
        throw new RemoteException(new StringBuffer().append("Configuring the agent failed. Cleaaning up internal structure failed").append(e3.getMessage()).toString());
      }
      throw new RemoteException(new StringBuffer().append("Agent Registration failed: ").append(e2.getMessage()).toString());
    }
    try {
      Properties props = mm_serverFrame.getServiceProps();
      String synch = (String) props.get("smd.agent.application.synchronization");
      // Application synchronization is on only for a non-empty value equal to "true" ignoring
      // case: "TRUE" enables it, while "yes" or a missing property disables it.
      boolean sync = synch != null && synch.length() != 0 && synch.equalsIgnoreCase("true");
      //patch support check
      if (SMDManager.getInstance().checkFeatureSupported(registeredHandle, AgentFeature.SYNC_PATCH_DISABLED)) {
          // An agent that supports SYNC_PATCH_DISABLED can veto synchronization with its own
          // extended property; a server-side "true" is then overridden to false.
          String sync_value = (String) registeredHandle.getAgentContext().getExtendedPropertyInformation("smd.agent.application.synchronization.disable");
          if (sync_value != null && sync_value.equalsIgnoreCase("true")) {
              sync = false;
              SMDLogger.info(new StringBuffer().append("[Diagnostics agent ").append(registeredHandle.getCanonicalHostName()).append("] ").append("Patch feature disabled in agent configuration runtime.properties").toString());
          }
      }
      if (sync)
        SMDManager.getInstance().checkApplications(registeredHandle);
    } catch (Exception e2) {
      SMDLogger.exception(new StringBuffer().append("Check applications on agent ").append(registeredHandle.getId()).append(" failed.").toString(), e2);
      SMDConnectionHistoryManager.getInstance().addLogErrorEntry(registeredHandle,
                                                                 new StringBuffer().append("Registration REJECTED for agent '").append(registeredHandle.getId()).append("' (Application check error).").toString(),
                                                                 e2);
      try {
        SMDManager.getInstance().unRegisterPendingAgent(registeredHandle);
      } catch (SMDException e3) {
        SMDLogger.exception(new StringBuffer().append("Check applications on agent ").append(registeredHandle.getId()).append(" failed. Cleaaning up internal structure failed.").toString(), e3);
        throw new RemoteException(new StringBuffer().append("Check applications failed. Cleaaning up internal structure failed").append(e3.toString()).toString());
      }
      throw new RemoteException(new StringBuffer().append("Agent Registration failed: ").append(e2.toString()).toString());
    }
    try {
      // Application configuration is installed whether or not synchronization was enabled above.
      SMDManager.getInstance().installAppConfiguration(registeredHandle);
    } catch (Exception e2) {
      SMDLogger.exception(new StringBuffer().append("Install application configuration on agent ").append(registeredHandle.getId()).append(" failed.").toString(), e2);
      SMDConnectionHistoryManager.getInstance().addLogErrorEntry(registeredHandle,
                                                                 new StringBuffer().append("Registration REJECTED for agent '").append(registeredHandle.getId()).append("' (config sync error).").toString(),
                                                                 e2);
      try {
        SMDManager.getInstance().unRegisterPendingAgent(registeredHandle);
      } catch (SMDException e3) {
        SMDLogger.exception(new StringBuffer().append("Install application configuration on agent ").append(registeredHandle.getId()).append(" failed. Cleaaning up internal structure failed.").toString(), e3);
        throw new RemoteException(new StringBuffer().append("Install application configuration failed. Cleaaning up internal structure failed : ").append(e3.getMessage()).toString());
      }
      throw new RemoteException(new StringBuffer().append("Agent ").append(registeredHandle.getId()).append(": install application configuration failed: ").append(e2.toString()).toString());
    }
    if (SMDLogger.canLog(100))
      SMDLogger.debug(new StringBuffer().append("Agent ").append(registeredHandle.getId()).append(" configured !").toString());

    // Application start is only queued; registration returns before applications run, and failures
    // there are logged without undoing the registration.
    startAgentApplications(registeredHandle);
    if (SMDLogger.canLog(200))
      logAgentStatistics(registeredHandle, "-- Agent Registration Statistics -- \n");
    return registeredHandle;
  }
    /**
     * The handle must be an AgentHandleWrapper or the cast throws ClassCastException. The header,
     * the optional message and the toString of each execution statistic are joined into one buffer
     * and written with a single path log call.
     */
    private void logAgentStatistics(ISMDAgentHandle registeredHandle, String message) throws RemoteException{
        AgentHandleWrapper wrapper = (AgentHandleWrapper)registeredHandle;
        ExecutionStatistic[] stats = wrapper.getExecutionStatistics();
        StringBuffer buf = new StringBuffer(256);
        buf.append("### Agent [").append(wrapper.getId()).append("] debug time statistics ###\n");
        if(message != null)
            buf.append(message);
        for (int i = 0; i<stats.length; i++){
            ExecutionStatistic executionStatistic = stats[i];
            buf.append(executionStatistic.toString());
        }
        SMDLogger.path(buf.toString());
    }
  private void startAgentApplications(final ISMDAgentHandle handle) throws RemoteException{
    Runnable runa = new Runnable() {
      public void run() {
        // The pool thread's context class loader is swapped for this class's loader during the
        // work and restored in finally, so a reused thread keeps its own loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        _run();
        }catch (RemoteException e) {
            SMDLogger.exception("[SMDServerHandle.startAgentApplications] Exception occured.", e);
        }finally {
          Thread.currentThread().setContextClassLoader(cl);
        }
      }
      
      private void _run() throws RemoteException {
        if (SMDLogger.canLog(100))
          SMDLogger.debug(new StringBuffer().append("Starting Agent[").append(handle.getId()).append("] Applications ...").toString());
        try {
            // An agent whose runtime status is STOPPED or STOP_FAILED is told to stop its
            // applications before the start request.
            if (handle.getAgentContext().getRuntimeStatus().equals(AgentStatus.STOP_FAILED) || handle.getAgentContext().getRuntimeStatus().equals(AgentStatus.STOPPED))
                handle.getAgentContext().stopApplications();
          handle.getAgentContext().startApplications();
          if (SMDLogger.canLog(100))
            SMDLogger.debug(new StringBuffer().append("Agent[").append(handle.getId()).append("] Applications started succesfully.").toString());
            if (SMDLogger.canLog(200))
                logAgentStatistics(handle, "-- Agent Start Applications Statistics -- \n");
        } catch (PatchRequiredRemoteException e) {
            SMDLogger.info(new StringBuffer().append("Agent ").append(handle.getCanonicalHostName()).append(" requires restart for patching binaries.").toString());
            SMDConnectionHistoryManager.getInstance().addLogInfoEntry(handle,
                                                                      new StringBuffer().append("Agent ").append(handle.getCanonicalHostName()).append(" requires restart for patching binaries.").toString());
        } catch (RemoteException e2) {
          SMDLogger.exception(new StringBuffer().append("Start agent[").append(handle.getId()).append("] applications failed.").toString(), e2);
          SMDConnectionHistoryManager.getInstance().addLogErrorEntry(handle,
                                                                     new StringBuffer().append("Start agent[").append(handle.getId()).append("] applications failed.").toString(),
                                                                     e2);
        } 
      }
    };
    try {
        // If the pool hand-off is interrupted the start task is never run, and only the log
        // records it.
        mm_threadPool.execute(runa);
    }catch (InterruptedException e) {
        SMDLogger.exception("[SMDServerHandle.StartAgentApplications] Thread interrupted",e);
    }
  }
  /**
   * Older agents get the service properties wrapped in an AgentConfiguration; encryption filtering
   * applies only to the properties path.
   */
  private void registerDeprecatedConfiguration(ISMDAgentHandle registeredHandle) throws RemoteException {
    AgentConfiguration configuration = new AgentConfiguration(mm_serverFrame.getServiceProps());
    registeredHandle.getAgentContext().configure(configuration);
  }
  /**
   * Setting the flag and clearing the frame makes ensureRemotability reject later remote calls;
   * the pool is then stopped and dropped.
   */
  public void shutdown() {
    mm_shutdown = true;
    mm_securityContext = null;
    mm_serverFrame = null;
      mm_threadPool.shutdownNow();
      mm_threadPool = null;
  }

    /**
     * An SMDException from unregistration is logged and swallowed, so the caller sees success.
     */
    public void unRegisterAgent(ISMDAgentHandle agentHandle) throws RemoteException {
        ensureRemotability();
        try {
            SMDManager.getInstance().unRegisterAgent(agentHandle, AgentConnectionErrorContext.UNREGISTER_AGENT_RESTART);
        } catch (SMDException e) {
           SMDLogger.exception("UnregisterAgent failed.",e);
        }
    }
    /**
     * Succeeds exactly when the server is neither shut down nor without a frame.
     */
    public void ping() throws RemoteException {
      ensureRemotability();
    //Do nothing 
  }
  /**
   * Accepts the ping directly for a parked agent or a managed agent with the
   * same ID; otherwise the agent handle is refreshed and must then be found
   * in the managed list.
   */
  public void ping(String agentLookupname, String agentID) throws RemoteException {
    ensureRemotability();
    // Parked agents are looked up by agent ID, not by lookup name.
    ISMDAgentHandle handleParked = SMDManager.getInstance().getSMDParkedAgent(agentID, false);
    if (handleParked != null)
    //This is a parked agent. Keep alive only.
      return;
    ISMDAgentHandle existingHandle = SMDManager.getInstance().getSMDAgent(agentLookupname, false);
    if (existingHandle != null) {
      // A pending handle neither passes nor fails here; it falls through to the refresh path
      // below, as does an unknown handle outside maintenance mode.
      if (!SMDManager.getInstance().isAgentHandlePending(agentLookupname)){
          // A different ID under the same lookup name means another agent on that host already
          // holds the managed slot.
          if (existingHandle.getId().equals(agentID)){
              return;//All Ok, agent and SM Server managed.
          }
          else {
              SMDLogger.warning(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" is invalid: an agent for the same host is already connected to the server . Rejecting ping.").toString()); //$NON-NLS-2$
              throw new RemoteException("Invalid Agent connection : an agent for the same host is already connected to the server.");
          }
      }
    } else if (SMDManager.getInstance().isMaintenanceMode()){
        //Agent is not known while the smd server is in maintenance mode
        SMDLogger.info(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" not known on server because the Diagnostics server is in maintenance mode.").toString());
        throw new MaintenanceModeException("Diagnostics server is in maintenance mode.");
    }
    try {
      // Refresh is keyed by agent ID; a null result means the server never managed this agent.
      AgentHandleInfo agentInfo = SMDManager.getInstance().refreshAgentHandle(agentID);
      if (agentInfo == null){ //agent never managed
        //no point to go further, agent is not working.
        SMDLogger.warning(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" not known on server. Rejecting ping.").toString()); //$NON-NLS-2$
        SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID,
                                                                   new StringBuffer().append("Agent ping failed, agent '").append(agentLookupname).append("' not known on server").toString()); //$NON-NLS-2$
        throw new RemoteException("Agent not known on server.");
      }
      // After refreshing, the lookup name must resolve to a managed entry; for example, an agent
      // still pending after the refresh is rejected here.
      SMDManager.AgentHandleEntry  managedAgentEntry = SMDManager.getInstance().getManagedAgentEntry(agentLookupname);
      if (managedAgentEntry  == null){
          String msg = new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID)
          .append(" is invalid: NOT FOUND in managed list, even after refreshing the handle.").append("Rejecting ping.").toString();  //$NON-NLS-2$
          // set the log
          SMDLogger.error(msg);
          SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID, msg); 
          throw new RemoteException(msg);
      }
    } catch (SMDException e) {
      SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID,
                                                                 new StringBuffer().append("Agent ping failed, agent '").append(agentLookupname).append("' not known on server").toString());
        throw new RemoteException("Agent ping failed.", e);
    } catch (NamingException e){
        SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID,
                                                                   new StringBuffer().append("Agent ping failed, agent '").append(agentLookupname).append("' not known on server").toString());
        throw new RemoteException("Agent ping failed.", e);
    }
  }
  /**
   * Older ping variant: maintenance mode is checked first; an unknown handle is refreshed and
   * replaced by the managed entry's wrapper; then pending agents are unregistered and rejected,
   * and the stored ID must match agentID.
   */
  public void pingOld(String agentLookupname, String agentID) throws RemoteException {
    ensureRemotability();
    ISMDAgentHandle existingHandle = SMDManager.getInstance().getSMDAgent(agentLookupname, false);
    if (existingHandle == null && SMDManager.getInstance().isMaintenanceMode()){
        //Agent is not known while the smd server is in maintenance mode
        SMDLogger.info(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" not known on server because the Diagnostics server is in maintenance mode.").toString());
        throw new MaintenanceModeException("Diagnostics server is in maintenance mode.");
    }
    if (existingHandle == null) {
      try {
        AgentHandleInfo agentInfo = SMDManager.getInstance().refreshAgentHandle(agentID);
        if (agentInfo == null){ //agent never managed
          //no point to go further, agent is not working.
          SMDLogger.warning(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" not known on server. Rejecting ping.").toString()); //$NON-NLS-2$
          SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID,
                                                                     new StringBuffer().append("Agent ping failed, agent '").append(agentLookupname).append("' not known on server").toString()); //$NON-NLS-2$
          throw new RemoteException("Agent not known on server.");
        }
        SMDManager.AgentHandleEntry  managedAgentEntry = SMDManager.getInstance().getManagedAgentEntry(agentLookupname);
        if (managedAgentEntry  == null){
            String msg = new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID)
            .append(" is invalid: NOT FOUND in managed list, even after refreshing the handle.").append("Rejecting ping.").toString();  //$NON-NLS-2$
            // set the log
            SMDLogger.error(msg);
            SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID, msg); 
            throw new RemoteException(msg);
        }
        // The refreshed wrapper replaces the missing handle so the pending and ID checks below
        // apply to it.
        existingHandle = managedAgentEntry.m_agentHandleWrapper;
      } catch (SMDException e) {
        SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID,
                                                                   new StringBuffer().append("Agent ping failed, agent '").append(agentLookupname).append("' not known on server").toString());
        throw new RemoteException("Agent ping failed.", e);
      } catch (NamingException e){
          SMDConnectionHistoryManager.getInstance().addLogErrorEntry(agentID,
                                                                     new StringBuffer().append("Agent ping failed, agent '").append(agentLookupname).append("' not known on server").toString());
        throw new RemoteException("Agent ping failed.", e);
      }
    }
    // Unlike ping, a handle still pending here is actively unregistered before the rejection; a
    // failed unregistration is only logged and the rejection still follows.
    if (SMDManager.getInstance().isAgentHandlePending(agentLookupname)) {
      SMDLogger.error(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" is invalid: still in pending list and NOT managed . Rejecting ping.").toString());
      try {
          SMDManager.getInstance().unRegisterPendingAgent(existingHandle);
      } catch (SMDException e) {          
              SMDLogger.error(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" is invalid: still in pending list and NOT managed . UNREGISTERING PENDING Agent FAILED.").toString());
      }
      throw new RemoteException("Invalid Agent connection : agent is not managed on the server.");
    }
    String handleId = agentID;
    // A matching lookup name with another ID means a second agent for the same host, and the ping
    // is refused.
    if (!existingHandle.getId().equals(handleId)) {
      SMDLogger.warning(new StringBuffer().append("[SMDServerHandle.ping] Agent ").append(agentLookupname).append(", ").append(agentID).append(" is invalid: an agent for the same host is already connected to the server . Rejecting ping.").toString());
      throw new RemoteException("Invalid Agent connection : an agent for the same host is already connected to the server.");
    }
  }
  /**
   * Frame null is checked before the shutdown flag; shutdown sets both, so after it the frame
   * message is reported.
   */
  void ensureRemotability() throws RemoteException {
    if (mm_serverFrame == null)
      throw new RemoteException("SMDmanager down. Server Frame is null.");
    if (mm_shutdown)
      throw new RemoteException("SMDServer id down");
  }
  /**
   * Roles come from the service property, defaulting to "administrators". Each comma-separated
   * token is trimmed and checked in order; the first role the caller belongs to grants access.
   * Roles the security context does not know are skipped. For example, "administrators, smd_role"
   * checks "administrators", then "smd_role". When tokenizing yields no roles, the role check is
   * bypassed, but jndi_all_operations is required in every case.
   */
  public void checkAuthorization() throws com.sap.smd.api.AccessDeniedException {
    String checkingRole = mm_serverFrame.getServiceProps().getProperty("smd.agent.role", "administrators");
    String[] roles = StringUtils.tokenize(checkingRole, ',');
    boolean authenticated = false;
    if (roles.length == 0)
    //no check
      authenticated = true;
    else {
      boolean debug = SMDLogger.canLog(100);
      for (int i = 0; i < roles.length; i++) {
        String role = roles[i].trim();
        // The role is resolved through the security context's authorization and role contexts; a
        // null result means the name is not defined there.
        SecurityRole securityRole = mm_securityContext.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(role);
        if (securityRole == null) {
          //Check using the next available role
          if (debug)
            SMDLogger.debug(new StringBuffer().append("Authorization Check: Cannot determine role for '").append(checkingRole).append("'.").toString());
          continue;
        }
        if (securityRole.isCallerInRole()) {
          if (debug)
            SMDLogger.debug(new StringBuffer().append("Authorization Check: user is member of role: '").append(checkingRole).append("'.").toString());
          authenticated = true;
          break;
        } else if (debug) {
          SMDLogger.debug(new StringBuffer().append("Authorization Check: user is not member of role: '").append(checkingRole).append("'.").toString());
        }
      }
    }
    if (!authenticated) {

      throw new com.sap.smd.api.AccessDeniedException(new StringBuffer().append("Access denied - SMD Agent connection requires some Security Roles: ").append(checkingRole).toString());
    }
    
    //an AccessDeniedException is thrown if jndi_all_operations role is not granted
    if (!jndiAllOperationsCheck())
      throw new com.sap.smd.api.AccessDeniedException("Access denied - SMD Agent connection requires Security Role: \'jndi_all_operations\'. Please check the role assignment bound to component: service.naming");
  }
   
   /**
    * this method is used in order to determine if the role "jndi_all_operations" is granted.
    * @return true if the caller is in role "jndi_all_operations" and false otherwise. 
    */
    public boolean jndiAllOperationsCheck(){
      //security context for jndi
      SMDLogger.debug("Authorization Check: checking 'jndi_all_operations'");
          // The role is looked up in the policy configuration context of the "service.naming"
          // component rather than the default context used in checkAuthorization.
          SecurityContext securityContext = mm_securityContext.getPolicyConfigurationContext("service.naming");
          AuthorizationContext authorizationContext = securityContext.getAuthorizationContext() ;
          SecurityRoleContext securityRoleContext = authorizationContext.getSecurityRoleContext() ;
          SecurityRole securityRole = securityRoleContext.getSecurityRole("jndi_all_operations");
          boolean jndi_granted = securityRole.isCallerInRole();
          
        if (!jndi_granted){
          SMDLogger.debug("Authorization Check: user is not member of role: 'jndi_all_operations'. Registration will fail!");
        }    
          
     return jndi_granted;      
    }
    /**
     * Unregisters by lookup name only when the stored handle's ID equals agentID; an unknown name
     * or a different ID is rejected with RemoteException. A failing unregistration is logged and
     * swallowed.
     */
    public void unRegisterAgent(String agentLookupName, String agentID) throws RemoteException {
        ensureRemotability();

        if (SMDLogger.canLog(100))
            SMDLogger.debug(new StringBuffer().append("[SMDServerHandle.unRegisterAgent] agent handle : ").append(agentLookupName).append(", ID: ").append(agentID).toString());

        // Uses the one-argument getSMDAgent, unlike the ping methods, which pass false as a second
        // argument.
        ISMDAgentHandle existingHandle = SMDManager.getInstance().getSMDAgent(agentLookupName);
        
        if (existingHandle == null) {
            SMDLogger.warning(new StringBuffer().append("[SMDServerHandle.unRegisterAgent] Agent ").append(agentLookupName).append(", ").append(agentID).append(" not known on server. Rejecting unregistration.").toString()); //$NON-NLS-2$
            throw new RemoteException(new StringBuffer().append("[SMDServerHandle.unRegisterAgent] Agent ").append(agentLookupName).append(" not known on server.").toString());//$NON-NLS-1$
        } else {
            String handleId = agentID;
            if (!existingHandle.getId().equals(handleId)) {
                SMDLogger.warning(new StringBuffer().append("[SMDServerHandle.unRegisterAgent] Agent ").append(agentLookupName).append(", ").append(agentID)
                        .append(" is invalid: an agent for the same host is already connected to the server : ").append(existingHandle.getId()).append(" . Rejecting unregistration.").toString()); //$NON-NLS-2$
                throw new RemoteException(new StringBuffer().append("[SMDServerHandle.unRegisterAgent] Invalid Agent connection : an agent for the same host is already connected to the server with a different ID:").append(existingHandle.getId()).append(".").toString()); //$NON-NLS-1$
            } else {
                try {
                    SMDManager.getInstance().unRegisterAgent(existingHandle, AgentConnectionErrorContext.UNREGISTER_AGENT_RESTART);
                } catch (SMDException e) {
                    SMDLogger.exception("UnregisterAgent failed.",e);
                }
            }
        }
        if (SMDLogger.canLog(100))
            SMDLogger.debug(new StringBuffer().append("[SMDServerHandle.unRegisterAgent] DONE. {agent handle : ").append(agentLookupName).append(", ID: ").append(agentID).append("}").toString()); //$NON-NLS-1$

    }
    /**
     * @param handle agent handle. It must be usable by invoking method. 
     * @param agtInfo agent informations
     * @param errorInfo error reason. 
     * @throws RemoteException
     */ 
    public void parkAgent(ISMDAgentHandle handle, AgentHandleInfo agtInfo, RegistrationFailureReason errorInfo)throws RemoteException{
        ensureRemotability();
        // The parking is recorded in the connection history with the user, message and error from
        // errorInfo before any parking work is started.
        SMDConnectionHistoryManager.getInstance().addLogEntry(handle,
                                                                   1, 
                                                                   new StringBuffer().append("Agent has been parked after registration failure (user ").
                                                                                append(errorInfo.getUser()).append(") : ").
                                                                                append(errorInfo.getErrorMsg()).toString(),
                                                                   errorInfo.getError());

        ThreadSystem threadSys = SMDManager.getInstance().getApplicationServiceContext().getCoreContext().getThreadSystem();
        // Parking runs as a ParkAgentRequest on the engine's thread system, so this call returns
        // before parking completes.
        threadSys.startThread(new ParkAgentRequest(handle, agtInfo, errorInfo),true,true);
    }
    
    /**
     * Takes the agent out of the isolation zone: its parked entry is unregistered, so that it can
     * register again.
     * @param handle agent handle. It must be usable by invoking method.
     * @throws RemoteException
     */
    public void unparkAgent(ISMDAgentHandle handle) throws RemoteException{
        ensureRemotability();
        // A handle whose ID has no parked entry is ignored, with no history entry and no error.
        if (SMDManager.getInstance().getSMDParkedAgent(handle.getId(), false) == null)
            return;
        SMDConnectionHistoryManager.getInstance().addLogEntry(handle, 1, "Agent has been released from the isolation zone.", null);
        try {
            // The parked entry is removed through the normal unregistration path with the restart
            // context; an SMDException is logged only.
            SMDManager.getInstance().unRegisterAgent(handle, AgentConnectionErrorContext.UNREGISTER_AGENT_RESTART);
        } catch (SMDException e) {
            SMDLogger.exception("UnparkAgent failed.", e);
        }
    }
}
