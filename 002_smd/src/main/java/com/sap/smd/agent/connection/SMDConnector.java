/*
 * Keeps the agent connected and registered with an SMD server over P4/JNDI. A daemon thread runs
 * SMDConnectionTask.run, which loops until shutdown. Each pass it pings the server while
 * CONNECTED, otherwise calls internalAttemptConnection, then waits on the lock it shares with the
 * connector for the polling interval or a one-time delay. An attempt resets the P4 broker and may
 * first register as a candidate through an SLD association GUID. It then looks up "smdserver"
 * anonymously and again with credentials, registers a fresh AgentHandle, and binds the handle and
 * its info under the server subcontext. Connection properties are built once into a static cache
 * that reset() clears. Status changes go through setConnectionStatus, which notifies the runtime
 * context and listeners; pings, attempts, reset() and reconnect() all lock the same task object.
 */
package com.sap.smd.agent.connection;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.InitializingException;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.RemoteObjectInfo;
import com.sap.engine.services.rmi_p4.RemoteRef;
import com.sap.engine.services.rmi_p4.StubBaseInfo;
import com.sap.engine.services.rmi_p4.StubImpl;
import com.sap.engine.services.rmi_p4.log.P4Logger;
import com.sap.engine.services.security.exceptions.BaseLoginException;
import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.smd.MaintenanceModeException;
import com.sap.smd.ServerBusyException;
import com.sap.smd.agent.AgentHandle;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.sld.ISLDConfigurationListener;
import com.sap.smd.agent.connection.sld.SLDConfigurationLoader;
import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.connection.sld.SLDUtils;
import com.sap.smd.agent.connection.sld.process.SLDManagingConnectionMonitor;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.agent.p4server.IP4ServerController;
import com.sap.smd.agent.p4server.P4ServerController;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.ISMDServerHandle;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IExecutionManager;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.asio.AsioFactory;
import com.sap.smd.server.exec.asio.TimeOutError;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.util.AgentCertificateManager;
import com.sap.smd.util.SMDP4ObjectsMonitor;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.NoPermissionException;

/**
 * Manages the connection between the SMD Agent and the SMD Server.
 */
public class SMDConnector implements ISLDConfigurationListener {

    /**
     * The name of the SMD JNDI Context's subcontext where the Agent Handles are bound.
     */
    public static final String SMD_SERVER_SUBCONTEXT = "com.sap.smd.server.connections";
    /**
     * Set by shutdown() and shutdownWithNoRestart(). The task loop exits on it, and reset() and
     * connection attempts return early once it is set.
     */
    protected boolean               mm_shutdown = false;
    private   SMDAgent              mm_smdAgent;
    /**
     * Raw server stub kept by setSmdServerHandle; it is null after a failed ping or a reset.
     */
    protected ISMDServerHandle      mm_smdServerHandle;
    /**
     * Timeout-bounded proxy around mm_smdServerHandle, used for ping and unregister calls;
     * setSmdServerHandle keeps it null whenever the raw handle is null.
     */
    protected ISMDServerHandle      mm_ASIOSmdServerHandle;
    /**
     * Current agent handle. Registration and reset() invalidate the previous one before replacing
     * it, so at most one live handle is kept here.
     */
    protected AgentHandle           mm_agentHandle;
    /**
     * Built only after registerAgent succeeds. Its id and serverLookupKey name the JNDI entries
     * that are bound and later unbound; it is null before registration and after reset().
     */
    protected AgentHandleInfo       mm_agentInfo;
    /**
     * Starts as INITIAL, which the run loop treats as not connected, so the first enabled pass
     * attempts a connection.
     */
    protected ConnectionStatus      mm_connectionStatus = ConnectionStatus.INITIAL;
    protected SMDConnectionTask     mm_connectiontask;
    /**
     * Incremented by setConnectionStatus on each LAST_REGISTRATION_ON_ERROR or
     * LAST_CONNECT_ON_ERROR, and set back to 0 after a successful registration; lrec() adds it to
     * error messages.
     */
    private   int                   mm_lastRegisterErrorCounter = 0;
    /**
     * The task's await() waits on this object and shutdown() notifies it. The constructor replaces
     * it before building the task, so both use the same instance.
     */
    private   Object                mm_connectorLock  = new Object();
    /**
     * When false, the run loop neither pings nor attempts connections, but it still waits each
     * pass.
     */
    private   boolean               mm_isEnabled      = true;
    /**
     * Listeners are keyed by their class name, so adding a second listener of the same class
     * replaces the first.
     */
    private   Hashtable             mm_listeners      = new Hashtable();
    private   P4ServerController    mm_p4ServerController = null;
    private   SMDP4ObjectsMonitor   mm_p4Monitor      = null;

    /**This buffer handle the current connection properties to the solution manager.*/
    private static Properties mm_connectionProps = null;

    /**
     * The connection task, which is executed by a dedicated thread.
     */
    public class SMDConnectionTask implements Runnable {

        /**
         * Polling wait in milliseconds, read from smd.agent.connection.interval by
         * retrieveProperties(); it also scales the random delay chosen in reset().
         */
        private long  mm_interval;
        /**
         * When non-zero, the next await() waits this long instead of mm_interval and then clears
         * it. While it is non-zero, run() skips the connection attempt.
         */
        private long mm_oneTimeWait = 0;
        /**
         * The connector's lock object, handed in by the constructor so that shutdown() can wake
         * this thread.
         */
        private Object mm_waitLock;

        /** Default polling interval in miliseconds (35 secs). */
        private static final String DEFAULT_INTERVAL = "35000";
        /**
         * Cluster connector wrapped in an asynchronous proxy, so establishClusterConnection gives
         * up with TimeOutError instead of blocking the loop.
         */
        private IJ2EEClusterConnector mm_clusterConnector;

        /**
         * Reads the polling interval, then builds the time-limited cluster connector. A
         * non-numeric ping timeout makes Long.parseLong throw out of the constructor.
         */
        public SMDConnectionTask(Object a_connectorLock) {
            super();
            mm_waitLock = a_connectorLock;
            retrieveProperties();
            // Twice the ping timeout; with the default "30001" the cluster connection may take up
            // to 60002 ms.
            long timeout = Long.parseLong(SMDAgent.getRuntimeProperties().getProperty("smd.agent.ping.timeout", "30001"))*2;
            mm_clusterConnector = (IJ2EEClusterConnector) AsioFactory.createAsioProxy(
                    new J2EEClusterConnector(), new Class[]{IJ2EEClusterConnector.class},timeout);
        }

        /**
         * The timed loop always closes and re-creates the P4 broker before connecting.
         */
        protected void attemptConnection() {
            internalAttemptConnection(true);
        }

        /**
         * Runs under the shared lock so that notifyAll from shutdown() can end the wait early.
         * Before waiting it handles the terminal states, and in those cases it returns without
         * sleeping.
         */
        private void await() {
            SMDSystemLogger.debug(".");
            synchronized (mm_waitLock) {
                // Applies only when authentication is not by certificate and the shutdown policy
                // is not "disabled". If SLD is initialised, the connector is disabled to wait for
                // a new GUID; otherwise the process exits.
                if(mm_connectionStatus==ConnectionStatus.ACCESS_DENIED
                        && !isCertificateMethodConfigured()
                        && willShutdownOnAccessDenied()){
                    if(SLDQueryBuilder.getInstance().isInitOk()){

                        if(SMDSystemLogger.canLog(400))
                          SMDSystemLogger.warning("Access denied occurs during the registration, smd connector has been disabled (waiting new SLD GUID).");

                        SMDConnector.this.disable(false);
                    }else
                        shutdownWithNoRestart();

                   return;

                }else if(mm_connectionStatus == ConnectionStatus.FATAL_ERROR){
                    shutdownWithNoRestart();
                    return;
                    }
                try {
                    // Example: after reset() picks a one-time wait of 12000 ms, this pass waits
                    // 12000 ms and later passes wait mm_interval. A value of 0 would mean an
                    // unbounded wait until notified.
                    mm_waitLock.wait(mm_oneTimeWait==0?mm_interval:mm_oneTimeWait);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop then continues with its next pass.
                    SMDSystemLogger.exception(e.getClass().getName(), e);
                }finally{
                    // Cleared in finally, so a one-time wait applies to exactly one wait however
                    // it ended.
                    mm_oneTimeWait = 0;
                }
            }
        }

        /**
         * Publishes the registered agent. The handle is rebound under mm_agentInfo.serverLookupKey
         * and the info under mm_agentInfo.id in the "info" subcontext, and both are then looked up
         * again so the log shows whether they are reachable. mm_agentInfo must already be set.
         * Naming failures become RemoteException, so the registration catch blocks in
         * internalAttemptConnection handle them.
         */
        private void bindAgentID(Context a_ictxt, ISMDAgentHandle a_handle) throws RemoteException {
            Context context = getSmdServerSubContext(a_ictxt);
            if (context == null){
              throw new RemoteException("[SMDConnector.bindAgentID] Cannot obtain SMD server jndi sub context. Agent bind aborted.");
            }
            if (context != null){
              Context infoCtxt = null;
              try {
                  infoCtxt = (Context)context.lookup("info");
              } catch (NamingException e) {
                SMDSystemLogger.exception("[SMDConnector.bindAgentID] lookup 'info' subcontext failed.", e);
                throw new RemoteException("[SMDConnector.bindAgentID] lookup 'info' subcontext failed.",e);
              }
              try {
                  // rebind replaces any existing entry with the same name instead of failing on a
                  // duplicate.
                  context.rebind(mm_agentInfo.serverLookupKey, a_handle);
                  infoCtxt.rebind(mm_agentInfo.id, mm_agentInfo);
                  SMDSystemLogger.debug("Bound info " + mm_agentInfo.id + ", handle key:" + mm_agentInfo.serverLookupKey);
                  Object oh = context.lookup(mm_agentInfo.serverLookupKey);
                  Object oinfo = infoCtxt.lookup(mm_agentInfo.id);
                  if (oh != null && oinfo != null) {
                    SMDSystemLogger.debug("Look up real handle : " + oh + ", info : " + oinfo);
                  }
                  else SMDSystemLogger.error("Look up real handle : " + oh + ", info : " + oinfo);
              } catch (NamingException e) {
                  SMDSystemLogger.exception("[SMDConnector.bindAgentID] unbind/rebind agent info failed.", e);
                  throw new RemoteException("[SMDConnector.bindAgentID] unbind/rebind agent info failed.",e);
              }
            }
          }

  /**
   * Unbinds all entries of the given context whose names start with the given agent id.
   * @param a_context
   * @param a_agentHandleStartWithID
   */
  private void cleanUpOldEntries(Context a_context, String a_agentHandleStartWithID) {
    try {
      NamingEnumeration ne = a_context.list("");
      while(ne.hasMoreElements()) {
        NameClassPair ncp = (NameClassPair) ne.nextElement();
        if(ncp.getName().startsWith(a_agentHandleStartWithID)) {
          a_context.unbind(ncp.getName());
          SMDSystemLogger.info("[SMDConnector.cleanUpOldEntries] unbinding remote handle in " + "SMD server : " + ncp.getName());
        }
      }
    } catch(NamingException e) {
      SMDSystemLogger.exception("[SMDConnector.cleanUpOldEntries] Exception occured", e);
    }
  }

    /**
     * Given a causeId of a BaseLoginException issued by the P4 JNDI interface
     * (when login has failed), this method returns a string representation of
     * that causeId.
     * @param a_cause The causeId of a BaseLoginException, as returned by
     * BaseLoginException.getExceptionCause
     * @return a String representation of a_cause
     */
    protected String formatExceptionCause(byte a_cause) {
        // Maps causes 0 through 18 to fixed names; any other value, such as -1, gives "UNKNOWN
        // CAUSE".
        if (a_cause == 0)
            return "WRONG_USERNAME_PASSWORD_COMBINATION";
        else  if (a_cause == 1)
            return "PASSWORD_EXPIRED";
        else  if (a_cause == 2)
            return "USER_IS_CURRENTLY_NOT_VALID";
        else if (a_cause == 3)
            return "USER_IS_LOCKED";
        else if (a_cause == 4)
            return "CERTIFICATE_IS_NOT_TRUSTED";
        else if (a_cause == 5)
            return "NO_USER_MAPPED_TO_THIS_CERTIFICATE";
        else if (a_cause == 6)
            return "SAP_LOGON_TICKET_HAS_EXPIRED";
        else if (a_cause == 7)
            return "SAP_LOGON_TICKET_IS_NOT_TRUSTED";
        else if (a_cause == 8)
            return "UNABLE_TO_CREATE_SAP_LOGON_TICKET";
        else if (a_cause == 9)
            return "EMERGENCY_USER_IS_ACTIVE";
        else if (a_cause == 10)
            return "UNABLE_TO_PASS_SAP_LOGON_TICKET ";
        else if (a_cause == 11)
            return "UNABLE_TO_GET_SAP_LOGON_TICKET ";
        else if (a_cause == 12)
            return "DIGEST_CREDENTIALS_NOT_VALID ";
        else if (a_cause == 13)
            return "P4_TICKET_NOT_VALID ";
        else if (a_cause == 14)
            return "ACTIVE_USERS_LIMIT_RECHED ";
        else if (a_cause == 15)
            return "USER_ALREADY_LOGGED_IN ";
        else if (a_cause == 16)
            return "USER_NOT_LOGGED_IN ";
        else if (a_cause == 17)
            return "NO_LOGIN_MODULE_SUCCEEDED ";
        else if (a_cause == 18)
            return "IO_EXCEPTION ";
        else
            return "UNKNOWN CAUSE";
    }

    /**
     * Any failure while building the properties, such as SecureStoreException, gives
     * "<unresolved>", so ping log messages never throw.
     */
    private String getConnectionURL() {
        try {
            return getConnectionProps().getProperty(Context.PROVIDER_URL);
        } catch (Exception e) {
            return "<unresolved>";
        }
    }

        /**
         * Finds the remote object info by trying StubImpl, StubBaseInfo and RemoteRef in that
         * order, and returns its server_id as text. It returns "NOT_SUPPORTED" for a null handle
         * or any other stub type. The result goes into AgentHandleInfo.
         */
        private String getServerNodeInfo(ISMDServerHandle a_serverHandle) {
            Object o = null;
          if (a_serverHandle == null){
              return "NOT_SUPPORTED";
          }
          // find server node id
            if (a_serverHandle instanceof StubImpl) {
                o = ((StubImpl) a_serverHandle).p4_getInfo();
            } else
            if (a_serverHandle instanceof StubBaseInfo) {
                o = (StubBaseInfo) a_serverHandle;
            } else
            if (a_serverHandle instanceof RemoteRef) {
                o = ((RemoteRef) a_serverHandle).getObjectInfo();
            }
            if (o != null) {
                SMDSystemLogger.debug("[SMDConnectionTask.getServerNodeInfo] Server node id determined: " + ((RemoteObjectInfo) o).server_id);
                return "" + ((RemoteObjectInfo) o).server_id;
            }
            SMDSystemLogger.info("[SMDConnectionTask.getServerNodeInfo] Cannot determine Server node id.");
            return "NOT_SUPPORTED";
        }

         /**
          * Opened by internalAttemptConnection and closed and cleared by reset(). Ping cleanup and
          * the connector's reset() reuse it to unbind entries.
          */
         InitialContext mm_currentInitialContext = null;
        /**
         * Returns the context cached by the last attempt, or null when none is open; it never
         * creates a new context.
         */
        public InitialContext getSMDInitialContext(boolean a_useAuthentication) throws SecureStoreException, NamingException {

            if(mm_currentInitialContext==null) return null;
            else  return mm_currentInitialContext;

        }

        /**
         * getConnectionProps returns a clone, so removing the credential keys for an anonymous
         * context leaves the cached properties whole. The thread's context class loader is
         * switched to this class's loader while the InitialContext is built, so the JNDI factory
         * named in the properties is resolved through it. The previous loader is restored in
         * finally.
         */
        public InitialContext getNewSMDInitialContext(boolean a_useAuthentication) throws SecureStoreException, NamingException {

            Properties connProps  = null;
            connProps = getConnectionProps();
            if (!a_useAuthentication) {
                connProps.remove(Context.SECURITY_PRINCIPAL);
                connProps.remove(Context.SECURITY_CREDENTIALS);
                connProps.remove("sap.security.callback.handler");
            }

            ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
            try {
              Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
              return new InitialContext(connProps);
            } finally {
              Thread.currentThread().setContextClassLoader(currentTCClassLoader);
            }
        }

        /**
         * Null-safe; a failing close is logged at debug level only.
         */
        private void closeContext(Context a_context) {
            if (a_context == null) return;
            try {
                a_context.close();
            } catch (NamingException e) {
                SMDSystemLogger.debug("[SMDConnectionTask.closeContext] Cannot close the JNDI context.", e);
            }
        }

        /**
         * Returns null when the subcontext cannot be looked up. A NamingException returns null
         * without logging, and any other exception is logged first. Callers treat null as "server
         * subcontext not available".
         */
        private Context getSmdServerSubContext(Context a_ictxt){
          Context context = null;
          ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
          try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            context = (Context) a_ictxt.lookup(SMD_SERVER_SUBCONTEXT);
            return context;

          } catch (NamingException e) {

              return null;

          }catch (Exception e){
              SMDSystemLogger.error("[SMDConnector] Failed to lookup for "+SMD_SERVER_SUBCONTEXT+" - "+e.toString());
          }finally{
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
          }
          return context;
        }


        /**
         * A cause other than -1 means a real login rejection and gives ACCESS_DENIED, which steers
         * run()/await() toward disabling or exiting. A cause of -1 whose message reports that the
         * remote login context could not be created is treated as a transient DISCONNECTED and
         * retried at the next poll. Any other -1 case is ACCESS_DENIED with an SLD update.
         */
        private void handleBaseLoginException(Properties connProps, BaseLoginException exception){
            SMDSystemLogger.exception("Connecting to SMD server "
                    + connProps.getProperty(Context.PROVIDER_URL) + " failed" + "." +
                    "Exception cause value: "  + exception.getExceptionCause(), exception);
            if (exception.getExceptionCause() != -1){
                setConnectionStatus(ConnectionStatus.ACCESS_DENIED);
            } else if (exception.getLocalizedMessage().indexOf("Cannot create new RemoteLoginContext instance") != -1){
                    setConnectionStatus(ConnectionStatus.DISCONNECTED);
                }else{
                    setConnectionStatus(ConnectionStatus.ACCESS_DENIED);
                    updateAgentStatusInSLD(272);
                }
        }

       /**
        * Returns the provider URL or null. getConnectionProps sets it from
        * smd.agent.connection.url or from host:port, so null means neither is configured.
        */
       private String hasP4UrlConfigured(Properties connProps){
         return connProps.getProperty(Context.PROVIDER_URL, null);
       }

        /**
         * Runs in two phases under the task's monitor: first obtain the server handle, then
         * register a new agent handle. Each failure sets a status, usually updates SLD and calls
         * reset(), and returns; reset() also schedules a random one-time wait. Success ends with
         * status CONNECTED.
         */
        protected synchronized void internalAttemptConnection(boolean resetBroker) {
            SMDSystemLogger.debug("?");
            // Set first so listeners see the attempt start even if it returns early.
            setConnectionStatus(ConnectionStatus.CONNECTING);
            // Clears what the deployment manager knows about the server before a new server is
            // contacted.
            DeploymentManager.getInstance().resetServerSupport();
            ISMDServerHandle serverHandle = null;
            Properties connProps = null;
            ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                // Obtain ISMDServerHandle from Manager Core JNDI-Service
                connProps = getConnectionProps();
                // Another thread may have disabled the connector since CONNECTING was set above;
                // the attempt then stops here.
                if(getConnectionStatus()==ConnectionStatus.DISABLED )return;
                if (mm_shutdown) {
                    return;
                }
                //Reset P4 broker
                resetBroker(resetBroker, connProps, mm_agentHandle);

                // True when SLD candidate registration ends the attempt, either after receiving
                // credentials or after disabling the connector. The next loop pass then works with
                // the reloaded properties.
                if(checkNewSLDRegistrationAndAttachAgent(connProps))return;

                if(hasP4UrlConfigured(connProps)!=null){
                  SMDSystemLogger.info("[" + connProps.getProperty(Context.PROVIDER_URL) + "] Checking server availability...");
                    // The first lookup is anonymous, so an unreachable or unready server is
                    // detected before any credentials are sent.
                    mm_currentInitialContext = getNewSMDInitialContext(false);
                    serverHandle = (ISMDServerHandle) mm_currentInitialContext.lookup("smdserver");
                    if (serverHandle == null) {
                        setConnectionStatus(ConnectionStatus.DISCONNECTED);
                        return;
                    }
                    // Only logged here; getConnectionProps applies the actual authentication mode,
                    // where "yes" and "true" both mean basic.
                    String authMethod = SMDAgent.getRuntimeProperties().getProperty("smdserver.connection.requiresAuthentication", "yes");
                    SMDSystemLogger.info("[" + connProps.getProperty(Context.PROVIDER_URL) + "] Authentication in progress ... (method: "+authMethod+")");
                    closeContext(mm_currentInitialContext);
                    // Authenticated context built from the full properties; it replaces the
                    // anonymous one and stays cached for registration and later unbinding.
                    mm_currentInitialContext = getNewSMDInitialContext(true);

                    serverHandle = (ISMDServerHandle) mm_currentInitialContext.lookup("smdserver");
                    if (serverHandle == null)  {
                        setConnectionStatus(ConnectionStatus.DISCONNECTED);
                        return;
                    }
                    // Stored before registration so the timeout proxy exists for pings and for
                    // unregistering in reset().
                    setSmdServerHandle(serverHandle);
                    SMDSystemLogger.info("[" + connProps.getProperty(Context.PROVIDER_URL) + "] Connection established . ");
                    // Failures here are logged and never abort the registration that follows.
                    refreshJ2EEClusterConnections();
                }else {
                  //------------------------------
                  // "P4 Offline"
                  //------------------------------
                  SMDSystemLogger.info("Offline mode activated (no p4 connection url found in runtime.properties)");

                  // With no P4 URL the agent still needs a handle bound in the local broker, so
                  // one is created if missing.
                  if(SMDConnector.this.mm_agentHandle==null){
                    SMDConnector.this.mm_agentHandle = getAgentHandleAndCreateIfNeeded();
                    bindAgentHandle(mm_agentHandle);
                  }
                  // Sets the flag directly instead of calling disable(), so no reset() runs and
                  // running applications are left alone.
                  SMDConnector.this.mm_isEnabled = false;
                  setConnectionStatus(ConnectionStatus.DISABLED);
                  SMDSystemLogger.info("Smd connector has been disabled");
                  return;
                }


            } catch (NamingException ex) {
                // A missing initial context factory is fatal; the next run()/await() check then
                // exits the process.
                if (ex instanceof NoInitialContextException) {
                    SMDSystemLogger.exception(ex.getClass().getName(), ex);
                 // Fatal errors list goes here....
                    setConnectionStatus(ConnectionStatus.FATAL_ERROR);
                 // End of fatal errors list
                } else if (ex instanceof NameNotFoundException) {
                    // The server is reachable but "smdserver" is not bound yet; there is no reset
                    // or SLD update, so the next poll retries.
                    setConnectionStatus(ConnectionStatus.DISCONNECTED);
                } else {
                    // Logs whether the failed login used a certificate or a user name.
                    traceConnectionError( connProps );
                    if (ex instanceof NoPermissionException) {
                        SMDSystemLogger.exception("Connecting to SMD server "
                            + connProps.getProperty(Context.PROVIDER_URL) + " failed", ex);
                        setConnectionStatus(ConnectionStatus.ACCESS_DENIED);
                        updateAgentStatusInSLD(272);
                    } else if (ex.getCause() instanceof BaseLoginException) {
                        handleBaseLoginException(connProps, (BaseLoginException)ex.getCause());
                    } else if (ex.getRootCause() instanceof BaseLoginException) {
                        handleBaseLoginException(connProps, (BaseLoginException) ex.getRootCause());
                    }else{
                       // LAST_CONNECT_ON_ERROR increments the error counter that lrec() reports.
                       setConnectionStatus(ConnectionStatus.LAST_CONNECT_ON_ERROR);
                       SMDSystemLogger.warning("Connecting to SMD server " + connProps.getProperty(Context.PROVIDER_URL) + " failed"
                           + lrec()+" - "+ex.toString()
                           );
                       updateAgentStatusInSLD(260);
                       reset();
                }
                }
                return;
            }catch (InitializingException e){
                SMDSystemLogger.exception("Cannot initialized the P4 Object Broker, so disable the connector.", e);
                if(mm_p4ServerController!=null){
                  mm_p4ServerController.setP4ServerSSLError(e);
                }
                disable(false);
                updateAgentStatusInSLD(260);
                reset();
               return;
            } catch (SecureStoreException e) {
                SMDSystemLogger.exception(e.getClass().getName(), e);
                setConnectionStatus(ConnectionStatus.FATAL_ERROR);
                updateAgentStatusInSLD(260);
                reset();
                return;
            } catch (UndeclaredThrowableException ex) {
                setConnectionStatus(ConnectionStatus.LAST_CONNECT_ON_ERROR);
                SMDSystemLogger.exception("Connecting to SMD server "
                    + connProps.getProperty(Context.PROVIDER_URL) + " failed"
                    + lrec(), ex);
                updateAgentStatusInSLD(260);
                reset();
                return;
            } catch(OutOfMemoryError e){
              SMDAgent.handleOOM(e);
            }catch (Throwable e) {
                setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
                SMDSystemLogger.exception("Connecting to SMD server "
                    + connProps.getProperty(Context.PROVIDER_URL) + " failed"
                    + lrec(), e);
                updateAgentStatusInSLD(260);
                reset();
                return;
            }  finally {
              // Restores the caller's class loader whether the phase ended by return, exception or
              // normal completion.
              Thread.currentThread().setContextClassLoader(currentTCClassLoader);
            }

            //------------------------------
            // Now register the agent itself
            //------------------------------
            currentTCClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                SMDSystemLogger.info("[" + connProps.getProperty(Context.PROVIDER_URL)
                    + "] Registering agent on server ... ");
                try {
                    // The previous handle is invalidated first, so the old remote object stops
                    // working before its replacement is created and bound in the broker.
                    if (mm_agentHandle != null) {
                        SMDSystemLogger.info("[SMDConnector] Prepare a new agent handle and cleanup the old instance " + mm_agentHandle + ".");
                        mm_agentHandle.invalidate();
                        mm_agentHandle = null;
                    }
                    mm_agentHandle = createAgentHandle(mm_smdAgent);
                    bindAgentHandle(mm_agentHandle);
                    SMDSystemLogger.info("Agent Handle have been created");
                    SMDSystemLogger.info("  Agent Version .............. : " + mm_agentHandle.getVersion());
                    SMDSystemLogger.info("  Agent ID ................... : " + mm_agentHandle.getId());
                    SMDSystemLogger.info("  Assigned Server Name ....... : " + mm_agentHandle.getServerName());
                    SMDSystemLogger.info("  Canonical Host Name ........ : " + mm_agentHandle.getCanonicalHostName());
                } catch (UnknownHostException e) {
                    setConnectionStatus(ConnectionStatus.LAST_CONNECT_ON_ERROR);
                    SMDSystemLogger.exception(e.getClass().getName() + lrec(), e);
                    updateAgentStatusInSLD(260);
                    return;
                }
                // Called on the raw stub from the lookup, not on the timeout proxy used for pings.
                serverHandle.registerAgent(mm_agentHandle);
                String servernodeInfo = getServerNodeInfo(serverHandle);
                mm_agentInfo = new AgentHandleInfo(mm_agentHandle, mm_agentHandle.getCanonicalHostName(),
                    mm_agentHandle.getHostName(), mm_agentHandle.getHostAddress(), mm_agentHandle.getId(), servernodeInfo);
                // Removes this agent's earlier JNDI entries, including any whose names start with
                // its id, before the new ones are bound.
                unbindAgent(mm_currentInitialContext,mm_agentInfo,true);
                bindAgentID(mm_currentInitialContext, mm_agentHandle);
                SMDSystemLogger.info("[" + connProps.getProperty(Context.PROVIDER_URL)
                    + "] Registration done.");

            } catch (AccessDeniedException e) {
                traceConnectionError( connProps );
                SMDSystemLogger.error("Connecting to SMD server " + connProps.getProperty(Context.PROVIDER_URL) + " failed"
                    + " - "+e.toString());
                setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
                updateAgentStatusInSLD(272);
                reset();
                return;
            }catch(ServerBusyException sbe){
               setConnectionStatus(ConnectionStatus.DISCONNECTED);
               SMDSystemLogger.debug(sbe.getMessage(), sbe );
               return;
            } catch (RemoteException ex) {
                setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
                SMDSystemLogger.exception(ex.getClass().getName() + lrec(), ex);
                updateAgentStatusInSLD(260);
                reset();
                return;
            } catch (UndeclaredThrowableException ex) {
                setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
                SMDSystemLogger.exception("Registering agent on server "
                    + connProps.getProperty(Context.PROVIDER_URL) + " failed" + lrec(), ex);
                updateAgentStatusInSLD(260);
                reset();
                return;
            } catch(OutOfMemoryError e){
                SMDAgent.handleOOM(e);
            }catch (Throwable e) {
                setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
                SMDSystemLogger.exception("Registering agent on server "
                    + connProps.getProperty(Context.PROVIDER_URL) + " failed" + lrec(), e);
                updateAgentStatusInSLD(260);
                reset();
                return;
            }finally{
                Thread.currentThread().setContextClassLoader(currentTCClassLoader);
            }
            // Only reached after both phases succeed. The error counter is cleared and the
            // interval reread, since runtime properties may have been reloaded.
            setConnectionStatus(ConnectionStatus.CONNECTED);
            mm_lastRegisterErrorCounter = 0;
            retrieveProperties();
            SMDSystemLogger.info("[" + connProps.getProperty(Context.PROVIDER_URL) + "] Agent ready.",
                SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
            SMDSystemLogger.debug("!");
            updateAgentStatusInSLD(4);
            return;
        }

      /**
       * Handles registration through an SLD association GUID. If one is configured and "smdserver"
       * is reachable anonymously, the agent registers as a candidate, and success returns true.
       * Access denied disables the connector when no P4 URL exists, and only then returns true.
       * Any other failure propagates. Once a server handle is found, the finally block always
       * removes the GUID from the runtime properties and forces them to be reloaded, so each GUID
       * is tried at most once.
       */
      private boolean checkNewSLDRegistrationAndAttachAgent(Properties connProps) throws RemoteException, UnknownHostException {

        boolean needReloadAndDisabledConnector = false;
        // configure if needed

        configureSLDAssociationData(connProps);
        // configureSLDAssociationData has copied the GUID into this clone only, so it never enters
        // the shared cache.
        String sld_association_guid = connProps.getProperty("sld.association.guid");

        if (sld_association_guid != null) {
          ISMDServerHandle serverHandle = null;
          InitialContext initialContext = null;

          try {
            initialContext = getNewSMDInitialContext(false);
            serverHandle = (ISMDServerHandle)initialContext.lookup("smdserver");

          }catch(SecureStoreException e1){
            SMDSystemLogger.exception("[SMDConnector.checkNewSLDRegistrationAndAttachAgent] cannot initialize the JNDI context of Mananing system",e1);
          }catch (NamingException e1) {
            SMDSystemLogger.debug("[SMDConnector.checkNewSLDRegistrationAndAttachAgent] cannot find the JNDI context of Mananing system",e1);
          }

          // Returns false before the finally block applies, so the GUID stays in the runtime
          // properties and the caller goes on with the normal P4 path.
          if(serverHandle==null){
            closeContext(initialContext);
            setConnectionStatus(ConnectionStatus.DISCONNECTED);
            if(SMDSystemLogger.canLog(300)) SMDSystemLogger.info("Solution Manager Java stack is not ready, the SLD registration entering in waiting mode until the SMD server is available.");
            return false;
          }

          // registerCandidate needs a handle, so one is created and bound locally if missing or
          // invalid.
          if(SMDConnector.this.mm_agentHandle==null){
            SMDConnector.this.mm_agentHandle = SMDConnector.this.getAgentHandleAndCreateIfNeeded();
            bindAgentHandle(mm_agentHandle);
          }

          try{

            serverHandle.registerCandidate(mm_agentHandle, sld_association_guid);

            if(SMDSystemLogger.canLog(300)) SMDSystemLogger.info("Received credentials from server.");
            else{
              if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("Received credentials from server about GUID "+sld_association_guid +".");
            }

            updateAgentStatusInSLD(3);
            if(SMDSystemLogger.canLog(300)) SMDSystemLogger.info("Reconnection in progress....");
            return true;

          }catch (AccessDeniedException e) {
            updateAgentStatusInSLD(259);
            SMDSystemLogger.exception("Cannot attached the diagnostics agent to solution manager", e);

            // With a P4 URL the attempt continues through the normal login path; without one there
            // is nothing to connect to, so the connector is disabled.
            if(hasP4UrlConfigured(connProps)!=null) SMDSystemLogger.debug("SMD connector is not disabled because a P4 url is available.");
            else{
              SMDConnector.this.disable(false);
              needReloadAndDisabledConnector = true;
            }

          }finally {
            closeContext(initialContext);
            try {
              SLDManagingConnectionMonitor.getInstance().cleanGUIDRuntimeproperties();
            } catch (SMDException e) {
              SMDSystemLogger.exception("[SMDConnector]Cannot cleanup the GUID into runtime.propeties",e);
            }
            // Must be ensure a re-load of the p4 connection properties by file access timestamp.
            SMDAgent.get().getRuntimeFileMonitor().reloadRuntimePropsTimestamp();
            // Clearing the static cache makes the next getConnectionProps rebuild from the
            // credentials that candidate registration received.
            mm_connectionProps = null;
            SMDAgent.getRuntimeProperties(true);
          }
          return needReloadAndDisabledConnector;

        }

        return needReloadAndDisabledConnector;

      }

  /**
   * Runs only when an agent handle with a context exists. It passes that context's connection
   * settings to the time-limited cluster connector, and every failure, including a timeout, is
   * logged and never thrown.
   */
  private void refreshJ2EEClusterConnections() {
      // Refresh J2EE cluster connections
      try {
          if ( mm_agentHandle != null && mm_agentHandle.getAgentContext() != null) {
              mm_clusterConnector.establishClusterConnection(mm_agentHandle.getAgentContext().getConnectionSettings());
          }
      }catch (OutOfMemoryError e){
        SMDAgent.handleOOM(e);
      } catch (TimeOutError e) {
          SMDSystemLogger.exception("[SMDConnectionTask.refreshJ2EEClusterConnections] Time out occurred when establishing connection to Solution manager cluster. Initial Agent connection may remain valid. If the problem persists, please contact your system administrator.", e);
      } catch (Throwable e) {
          SMDSystemLogger.exception("[SMDConnectionTask.internalAttemptConnection] J2EEClusterConnector failed to establish connections. Agent registration will still occur.", e);
      }
  }

        /**
         * Closes the cached context through an asynchronous proxy limited by the ping timeout, so
         * a hung close cannot stall the loop. The field is cleared whatever the outcome, and the
         * polling interval is reread.
         */
        public void reset() {
            // close the ContextHandle
            if (mm_currentInitialContext != null) {
                try {
                  Context iCtxt = (Context) AsioFactory.createAsioProxy(mm_currentInitialContext, new Class[]{Context.class},
                        Long.parseLong(SMDAgent.getRuntimeProperties().getProperty("smd.agent.ping.timeout", "30001")));
                    iCtxt.close();
                } catch (NamingException e) {
                    SMDSystemLogger.debug("[SMDConnectionTask.reset] Cannot close correctly the P4 connection to managing system.", e);
                } catch (TimeOutError er){
                  SMDSystemLogger.exception("[SMDConnectionTask.reset] Time out occcurred when closing SMD Initial Context.",er);
                } catch (OutOfMemoryError e){
                  SMDAgent.handleOOM(e);
                } catch (Throwable e) {
                  SMDSystemLogger.exception("[SMDConnectionTask.reset] Failed to close SMD InitialContext.", e);
                }
                mm_currentInitialContext = null;
            }
            retrieveProperties();
        }

        //============================================================================
        //  Helper Methods
        //============================================================================

        private void retrieveProperties() {
            String interval = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.interval", DEFAULT_INTERVAL);
            // Long.decode also accepts hex such as "0x7530", which gives 30000; a malformed value
            // throws NumberFormatException.
            mm_interval = Long.decode(interval).longValue();
        }

        /**
         * Each pass first checks the terminal states, then pings or connects if enabled, then
         * waits. A pending one-time wait makes the pass skip the attempt so that await() can use
         * it. Example: after reset() the next pass only logs the delay and waits, and the pass
         * after that connects.
         */
        public void run() {
            while (!mm_shutdown) {
                if(mm_connectionStatus==ConnectionStatus.FATAL_ERROR){
                    shutdownWithNoRestart();
                    break;
                }else if(mm_connectionStatus==ConnectionStatus.ACCESS_DENIED){
                    // With certificate authentication or a "disabled" shutdown policy,
                    // ACCESS_DENIED falls through to ordinary retries.
                    if(!isCertificateMethodConfigured())
                     if(willShutdownOnAccessDenied())
                      if(!SLDQueryBuilder.getInstance().isInitOk()){
                        shutdownWithNoRestart();
                        break;
                      }else{
                          SMDSystemLogger.info("Access denied occurs during the registration, smd connector has been disabled (waiting new SLD GUID).");
                          SMDConnector.this.disable(false);
                      }
                }
                if (isEnabled()) {
                    // Pings first, so a lost connection is detected and an attempt can follow in
                    // the same pass.
                    updateConnectionStatus();
                    if(mm_oneTimeWait == 0){
                        if (mm_connectionStatus != ConnectionStatus.CONNECTED) {
                            attemptConnection();
                        }
                    }else{
                        SMDSystemLogger.info("Connection waiting for "+mm_oneTimeWait+" ms.");
                    }
                }
                await();
            }
            SMDSystemLogger.info("[SMDConnector.run] Connector is shutdown.");
        }

        /**
         * A certificate callback handler in the properties means certificate login, otherwise the
         * principal is logged. With null properties nothing is logged.
         */
        private void traceConnectionError( Properties connectionProperties ) {
            String technicalUser = null;
            if ( connectionProperties != null ) {
                CertCallBackHandler certHandler = (CertCallBackHandler)
                    connectionProperties.get("sap.security.callback.handler");
                if ( certHandler != null ) {
                    if ( certHandler.getCert() != null )
                        technicalUser = "certficate : "+certHandler.getCert();
                    else
                        technicalUser = "certficate : not available";
                } else {
                    technicalUser = "user: " + connectionProperties.getProperty(Context.SECURITY_PRINCIPAL);
                }
                SMDSystemLogger.error(
                    "Failed to connect to SMD server" +
                    " - " + technicalUser );
            }
        }

        /**
         * Removes the info entry by id, then the handle entry, then optionally every entry
         * starting with the id. Null arguments or a missing subcontext make it a logged or silent
         * no-op. The first NamingException ends the remaining steps.
         */
        private void unbindAgent(Context a_initialContext, AgentHandleInfo a_agentInfo, boolean a_cleanUpOldEntries) {
          if (a_initialContext == null || a_agentInfo == null){
            SMDSystemLogger.warning("[SMDConnector.unbindAgent] Invalid initial context or agent handle. Ctxt:"+a_initialContext+" , handle info: "+a_agentInfo);
            return;
          }
          Context infoCtxt = null;
          ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
          try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            Context context = getSmdServerSubContext(a_initialContext);
            if(context==null)return;
            infoCtxt = (Context) context.lookup("info");
            if (infoCtxt !=null){
              infoCtxt.unbind(a_agentInfo.id);
            }
            context.unbind(mm_agentInfo.serverLookupKey);
            if (a_cleanUpOldEntries){
              cleanUpOldEntries(context, a_agentInfo.id);
            }
          }catch (NamingException e) {
              SMDSystemLogger.exception("[SMDConnector.unbindAgentAndCleanUp] lookup 'info' subcontext failed.", e);
              return;
          }finally{
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
          }
        }

    /**
     * Does nothing unless the SLD query builder is initialised. States 4 and 260 go through the
     * check against the stored status, and any other state always updates the time of last state
     * change. When the stored status differs from 3, the full agent status is written instead.
     * Every exception is logged and never thrown.
     */
    private void updateAgentStatusInSLD(int state) {
      try {
        if(SLDQueryBuilder.getInstance().isInitOk()){
          int status = SLDQueryBuilder.getInstance().retrieveOperationalStatus();
          // states 4 and 260 only change the time of last state change while the SLD status is 3
          if(state == 4||
              state==260){
            if(status==3){
              SLDUtils.updateTimeOfLastStateChange(state);
            }else{
              if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("Update sld agent status with value 4 skipped because the old value is not equals 3 (current status: "+status+").");
              SLDUtils.updateAgentStatusInSLD();
            }
          }else{
            SLDUtils.updateTimeOfLastStateChange(state);
          }
        }
      } catch (Exception e) {
          SMDSystemLogger.error("Cannot update agent status in SLD repository ("+e.toString()+").");
          if(SMDSystemLogger.canLog(500)){
            SMDSystemLogger.exception("Cannot update agent status in SLD", e);
          }
      }
    }

    /**
     * Declared on the task, so it locks the same monitor as internalAttemptConnection and the
     * connector's reset(). It pings only while CONNECTED, through the timeout proxy, and any
     * failure drops both server handles and marks DISCONNECTED. After a successful ping, or when
     * not connected, cluster connections are refreshed.
     */
    private synchronized void updateConnectionStatus() {
          ISMDServerHandle handle = getAsioSmdServerHandle();
          // No proxy means no server handle was obtained yet, so there is nothing to ping or
          // refresh.
          if (handle == null) return;
          try {
            if (mm_connectionStatus == ConnectionStatus.CONNECTED) {
              handle.ping(mm_agentHandle.getId(), mm_agentHandle.getId());
            }
          } catch (MaintenanceModeException e) {
            SMDSystemLogger.info("[" + getConnectionURL() + "] Ping failed (" + e.getClass().getName() + ") " + (e.getCause() != null?e.getCause().toString():e.toString()));
            setConnectionStatus(ConnectionStatus.DISCONNECTED);
            setSmdServerHandle( null);
            return;
          } catch (RemoteException e) {
            SMDSystemLogger.warning("[" + getConnectionURL() + "] Ping failed (" + e.getClass().getName() + ") " + (e.getCause() != null?e.getCause().toString():e.toString()));
            setConnectionStatus(ConnectionStatus.DISCONNECTED);
            setSmdServerHandle( null);
            try {
                if (mm_connectiontask != null && mm_agentInfo != null){
                    mm_connectiontask.unbindAgent(mm_connectiontask.getSMDInitialContext(true), mm_agentInfo, false);
                }
            } catch (Exception e1) {
                SMDSystemLogger.exception("Cannot clean JNDI context after the ping failure.",e1);
            }
            return;
          } catch (Throwable e) {
            SMDSystemLogger.exception("[" + getConnectionURL() + "] Ping failed (" + e.getClass().getName() + ") " + (e.getCause() != null?e.getCause().toString():e.toString()), e);
            setConnectionStatus(ConnectionStatus.DISCONNECTED);
            setSmdServerHandle(null);
            return;
          }
          refreshJ2EEClusterConnections();
        }
  }

    /**
     * Adds a status listener.
     *
     * @param a_listener ConnectionStatusListener
     */
    public void addConnectionStatusListener(IConnectionStatusListener a_listener) {
      // Keyed by class name, so a later listener of the same class replaces an earlier one.
      if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[SMDConnector.addConnectionStatusListener] add new listener "+a_listener);
      mm_listeners.put(a_listener.getClass().getName(), a_listener);
    }

    /**
     * Static and synchronized, so all callers share one cache. Every call hands out a clone,
     * because getNewSMDInitialContext() removes keys from the result. smd.agent.connection.url
     * wins over smdserver.host and smdserver.port; for example host "solman" and port "50004" give
     * "solman:50004". Credentials or a certificate handler are only added when the explicit URL is
     * set.
     */
    public static synchronized Properties getConnectionProps() throws SecureStoreException {

      if(mm_connectionProps!=null) return (Properties)mm_connectionProps.clone();

      Properties p = new Properties();
      // Fixed factory class; getNewSMDInitialContext loads it under this class's loader.
      p.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");

      //----------------------------------
      // Configure connectionURL property
      //----------------------------------
      String connectionURL = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.url", null);
      if(connectionURL!=null){
        p.put(
          Context.PROVIDER_URL, connectionURL);
      }else{
        String host = SMDAgent.getRuntimeProperties().getProperty("smdserver.host");
        String port = SMDAgent.getRuntimeProperties().getProperty("smdserver.port");
        if(host !=null && port !=null){
          p.put(
            Context.PROVIDER_URL, host + ":" + port);
        }
      }

      //--------------------------------------
      // Configure username/password combination
      //--------------------------------------

      if(connectionURL!=null){
        // Defaults to "true". "true" and "yes" become basic; "certificate" selects the client
        // certificate; any other value, such as "no", adds no credentials.
        String auth = SMDAgent.getRuntimeProperties().getProperty("smdserver.connection.requiresAuthentication", "true").toLowerCase();
        if(auth.equals("true")||auth.equals("yes")) auth="basic";
        if("certificate".equalsIgnoreCase(auth)){
          // Retrieve user certificate and set in the callbackhandler
          try {
                      // A missing, expired or not-yet-valid certificate is only logged, so the
                      // properties are built without a callback handler and login is likely to
                      // fail later.
                      Certificate cert = AgentCertificateManager.getInstance().getCertificate("SMDAgentCertificate");
                      if ( cert != null ) {
                                  try {
                                          ((X509Certificate)cert).checkValidity();
                                          CertCallBackHandler handler = new CertCallBackHandler(cert);
                                          p.put("sap.security.callback.handler", handler);

                                  }catch(Exception e){
                                    SMDSystemLogger.exception("The agent certificate for the p4 connection to solman is not valid anymore.",e);
                                    SMDSystemLogger.error("Agent certificate dump :"+cert);
                                  }
                      } else SMDSystemLogger.error("Agent authentication method is set to Certificate but no client certificate found !");
          } catch (Exception e) {
              SMDSystemLogger.exception("Error in getting client certificate found", e );
          }
        }else if("basic".equalsIgnoreCase(auth)){

                 try {
                   p.put(
                     Context.SECURITY_PRINCIPAL, SecureStorage.getAgentSecureStore().getStringValue("smd/agent/User"));
                   p.put(
                     Context.SECURITY_CREDENTIALS, SecureStorage.getAgentSecureStore().getStringValue("smd/agent/Password"));
                 }catch(NotFoundException e2){
                    // Missing credentials leave the properties without principal or password,
                    // which SLD candidate registration can work with.
                    if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("Cannot find the agent credentials to connect to managing system. In SLD registration mode is a normal case.");
                 }catch(Throwable e){
                    // Any other storage failure aborts the build before the cache is set, so the
                    // next call tries again.
                    throw new SecureStoreException("Invalid connection properties",e);
                 }
        }
      }


      //-------------------------------------
      // Configure transport layer mode
      // default is to use no TL queue
      //-------------------------------------
      String transportType = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.transport", "None");
      // Defaults to "None".
      p.put("TransportLayerQueue", transportType);

      //-------------------------------------
      // Configure proxy connection if any
      //-------------------------------------
      String httpProxyHost = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.proxy.host", null);
      if (httpProxyHost != null){
        p.put("HTTP_Host", httpProxyHost);
      }
      String httpProxyPort = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.proxy.port", null);
      if (httpProxyPort != null){
        p.put("HTTP_Port", httpProxyPort);
      }
      // The SAP router is used only when the proxy host and port are not both set; a configured
      // proxy takes precedence.
      if (httpProxyHost != null && httpProxyPort != null){
        if(SMDSystemLogger.canLog(300))SMDSystemLogger.info("HTTP Proxy [" + httpProxyHost + ":" + httpProxyPort + "] "
            + "configured for P4 connection.");
      }else {
      //-----------------------------------
      // configure Sap router connection if any
      //-----------------------------------
        String route = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.saprouter", null);
        if (route != null){
          p.put("SAPRouter" , route);
          String routerpass = null;
          try {
            // The router password is optional: not found leaves it out, while any other storage
            // error aborts the build.
            routerpass = SecureStorage.getAgentSecureStore().getStringValue("smd/agent/connection/saprouter/pass");
          } catch(NotFoundException e){
            if(SMDSystemLogger.canLog(100))SMDSystemLogger.debug("Cannot find the sap router pass in secure storage ("+e.toString()+").");
          }catch (Throwable e){
            throw new SecureStoreException("Cannot retrieve sap router pass in agent secure storage, invalid connection properties.", e);
          }
          if (routerpass != null){
            p.put("SAPRouterPassword", routerpass);
          }
          if(SMDSystemLogger.canLog(300))SMDSystemLogger.info("SAP Router " + ((routerpass != null)?"with password":"")
              + " configured for P4 connection with route " + route + ".");
        }
      }
      // Cached only after every step succeeded.
      mm_connectionProps = p;
      return (Properties)mm_connectionProps.clone();
    }

    /**
     * Constructs an SMDConnector.
     *
     * @param a_agent SMDAgent
     */
    public SMDConnector(SMDAgent a_agent) {
        // Replaces the lock before building the task so the task waits on the object that
        // shutdown() notifies. It also schedules the P4 objects monitor job and registers for SLD
        // configuration changes, which arrive at reloadSLDConfiguration.
        super();
          mm_smdAgent = a_agent;
          mm_connectorLock = new Object();
          mm_connectiontask = new SMDConnectionTask(mm_connectorLock);
          mm_p4Monitor = new SMDP4ObjectsMonitor();
          StopWatchExecutor p4Job = new StopWatchExecutor("SMD_P4_Monitor");
          p4Job.setMethodRunner(mm_p4Monitor);
          ExecutionManager.get().scheduleExecution(p4Job,120000L,10000L,true);
        SLDQueryBuilder.getInstance().addConfListener(this);
    }

    /**
     * Starts the connection task in a daemon thread.
     */
    public void connect() {
        // A daemon thread, so the connection loop does not keep the JVM alive on its own.
        Thread connectionThread = new Thread(mm_connectiontask, "Connector");
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    protected AgentHandle createAgentHandle(SMDAgent a_agent) throws RemoteException, UnknownHostException {
        AgentHandle handle = new AgentHandle(mm_smdAgent, this);
        return handle;
    }

    //============================================================================
    //  Private Helper Functions
    //============================================================================

    /**
     * Binds the given AgentHandle in the P4 object broker.
     *
     * @param a_agentHandle AgentHandle
     */
    private void bindAgentHandle(AgentHandle a_agentHandle) {
        // Binds in the local P4 broker through the P4 server controller. Null or invalidated
        // handles are skipped with a warning, and any bind exception is logged, not thrown.
        if (a_agentHandle != null) {
            if (a_agentHandle.isInvalidate()) {
                SMDSystemLogger.warning("[SMDConnector.bindAgentHandle] The agent remote handle is not bound because the handle has expired " + "(" + a_agentHandle +  ").");
            } else {
                try {
                    mm_p4ServerController.bindAgentHandle(a_agentHandle);
                } catch (Exception e) {
                    SMDSystemLogger.exception("[SMDConnector.bindAgentHandle] Uunknown Error occcured to bind agent remote handle in P4 object broker" + "(" + a_agentHandle +  ").",e);
                }
            }
        } else {
            SMDSystemLogger.warning("[SMDConnector.bindAgentHandle] The agent remote handle is not bound because the handle is not initialized.");
        }
    }

    /**
     * Disabling without an argument also stops the agent's applications.
     */
    public void disable() {
      disable(true);
    }
    /**
     * Acts only on the enabled-to-disabled transition. The flag is cleared before reset(), and
     * reset() marks DISCONNECTED, so listeners see DISCONNECTED and then DISABLED.
     */
    public void disable(boolean a_stopApplications) {
        if (mm_isEnabled) {
            mm_isEnabled = false;
            reset(a_stopApplications);
            setConnectionStatus(ConnectionStatus.DISABLED);
            SMDSystemLogger.info("Smd connector has been disabled (stopapp: "+a_stopApplications+")");
        }
    }

    /**
     * Enabling without an argument also stops the agent's applications.
     */
    public void enable() {
      enable(true);
    }
    /**
     * Acts only when disabled. reset() runs before the flag is set, so the loop's next enabled
     * pass starts with no handles, no cached properties and a pending one-time wait.
     */
    public void enable(boolean a_stopApplications) {
        if (!mm_isEnabled) {
            reset(a_stopApplications);
            mm_isEnabled = true;
            SMDSystemLogger.info("Smd connector has been enabled (stopapp: "+a_stopApplications+")");
        }
    }

    /**
     * Returns a reference to the AgentHandle corresponding to this Agent.
     *
     * @return ISMDAgentHandle
     */
    public ISMDAgentHandle getAgentHandle() {
        return mm_agentHandle;
    }

    /**
     * Returns the AgentHandle of this Agent, creating a new one if it is missing or invalid.
     *
     * @return AgentHandle
     */
    private AgentHandle getAgentHandleAndCreateIfNeeded() throws RemoteException, UnknownHostException {
      // Creates a handle when none exists or the current one is invalidated, stores it in
      // mm_agentHandle and returns it; creation exceptions propagate.
      if (mm_agentHandle == null){
        SMDSystemLogger.debug("[SMDConnector] create a agent handle because it is not initialized.");
        mm_agentHandle = createAgentHandle(getSMDAgent());
      }
      if(mm_agentHandle!=null && mm_agentHandle.isInvalidate()){
        SMDSystemLogger.debug("[SMDConnector] create a agent handle because it is invalid.");
        mm_agentHandle = createAgentHandle(getSMDAgent());
      }
      SMDSystemLogger.debug("[SMDConnector] return agent handle "+mm_agentHandle+".");
      return mm_agentHandle;
    }

  private ISMDServerHandle getAsioSmdServerHandle() {
    return mm_ASIOSmdServerHandle;
  }

    /**
     * Returns the connection status.
     *
     * @return ConnectionStatus
     */
    public ConnectionStatus getConnectionStatus(){
        return mm_connectionStatus;
    }

    /**
     * Returns a reference to the connection task.
     *
     * @return SMDConnectionTask
     */
    public SMDConnectionTask getConnectiontask() {
        return mm_connectiontask;
    }

    public IP4ServerController getP4ServerController(){
      return mm_p4ServerController;
    }

    /**
     * @return SMDAgent
     */
    protected SMDAgent getSMDAgent() {
        return mm_smdAgent;
    }

    /**
     * Sets both DNS cache properties to 600 seconds, so a changed server address is picked up
     * within ten minutes. init() creates the P4 server controller that resetBroker and
     * bindAgentHandle use, so it runs before connect() starts the loop. A failed handle creation
     * is only logged; later code creates the handle when it is missing.
     */
    public void init() {
      System.setProperty("networkaddress.cache.ttl" , "600");
      Security.setProperty("networkaddress.cache.ttl" , "600");
      P4Logger.prepare();
      mm_p4ServerController = new P4ServerController();
      try {
        mm_agentHandle = createAgentHandle(mm_smdAgent);
      } catch (RemoteException e) {
        SMDSystemLogger.exception("[SMDConnector.init] Agent handle creation failed.",e);
      } catch (UnknownHostException e) {
        SMDSystemLogger.exception("[SMDConnector.init] Agent handle creation failed.",e);
      }
    }

  /**
   * Reads the same property as getConnectionProps, defaulting to "true", and is true only for
   * "certificate" in any case.
   */
  private boolean isCertificateMethodConfigured() {
    String auth = SMDAgent.getRuntimeProperties().getProperty("smdserver.connection.requiresAuthentication", "true").toLowerCase();
    if("certificate".equalsIgnoreCase(auth)){
      return true;
    }
    return false;
  }

    /**
     * @return <code>true</code> if last connection status was positive, <code>false</code> otherwise.
     */
    public boolean isConnectedToSolMan() {
      // The null check matters only if the status was set to null, since the field starts as
      // INITIAL.
      if (mm_connectionStatus != null && mm_connectionStatus.equals(ConnectionStatus.CONNECTED)){
        return true;
        }
        return false;
    }

    /**
     * Returns whether the connector is enabled.
     *
     * @return boolean
     */
    public boolean isEnabled() {
        return mm_isEnabled;
    }

    /**
     * Suffix for error log lines that shows how many connection or registration errors have been
     * counted since the last success.
     */
    private String lrec() {
        return " - error counter: " + mm_lastRegisterErrorCounter;
    }

  public void reconnect() throws RemoteException {
    reconnect( false);
  }

  /**
   * Serialised on the task monitor, like reset() and connection attempts. In async mode the shared
   * execution manager's pool is set to zero to one threads, and a task calling reconnect(false) is
   * submitted with a 180000 ms argument. Otherwise the runtime-file timestamps are reset, and the
   * connector is reset without stopping applications, or enabled if it was disabled, which also
   * resets it.
   */
  public void reconnect(boolean asyncProcess) throws RemoteException {
      synchronized (mm_connectiontask) {
          if(asyncProcess){
        	  IExecutionManager exMgr = ExecutionManager.get();
        	  exMgr.getPool().setMinimumPoolSize(0);
        	  exMgr.getPool().setMaximumPoolSize(1);
        	  
        	  StopWatchExecutor executor = new StopWatchExecutor("ReconnectTask");
        	  executor.setMethodRunner(new IRunner(){
        		@Override
        		public void run() throws Throwable {
        			reconnect(false);
        		}});
			try {
				exMgr.execute(executor,180000L);
			} catch (InterruptedException e) {
				SMDSystemLogger.exception("[SMDConnector]Cannot execute the reconnect async task", e);
			}
        	  return;
          }

          SMDSystemLogger.info("Reconnection in progress...");
      mm_smdAgent.resetRuntimeFileMonitorTimeStamps();
      if(mm_isEnabled){
        reset(false);
      }else enable(false);
      mm_connectiontask.notifyAll();
    }
  }

  /**
   * Reset connection when SLD was configured.
   * @see com.sap.smd.agent.connection.sld.ISLDConfigurationListener#reloadSLDConfiguration(com.sap.smd.agent.connection.sld.SLDConfigurationLoader)
   */
  public void reloadSLDConfiguration(SLDConfigurationLoader a_confLoader) {
    // When disabled, enabling without stopping applications is enough; otherwise a synchronous
    // reconnect resets the connection so the new SLD settings are used.
    if(!mm_isEnabled){
      enable(false);
    }else{
      try {
        reconnect();
      } catch (RemoteException e) {
        SMDSystemLogger.exception("[SMDConnector].reloadSLDConfiguration: Error occured during the reconnect action.", e);
      }
    }
  }

    /**
     * Removes a status listener.
     *
     * @param a_listener ConnectionStatusListener
     */
    public void removeConnectionStatusListener(IConnectionStatusListener a_listener) {
      if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[removeConnectionStatusListener] remove listener "+a_listener);
      // Removes by class name, so any registered listener of the same class is removed, not only
      // this instance.
      mm_listeners.remove(a_listener.getClass().getName());
    }

    /**
     * Resets the connection.
     */
    public void reset() {
        reset(true);
    }

    /**
     * Tears down the session in order. It unregisters through the server proxy and unbinds JNDI
     * entries through the cached context, then optionally stops applications and invalidates the
     * handle. It clears all caches and has the task close its context, schedules a random delay,
     * and creates a fresh local handle. The unbind step must come before the task reset, which
     * nulls the context that getSMDInitialContext returns.
     */
    public void reset(boolean stopApplications) {
        // The new Exception only records the caller's stack trace in the debug log.
        if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[SMDConnector.reset] method call with stopApps="+stopApplications,new Exception("Check the caller, it is not an ERROR"));
        if(mm_shutdown) return;
        synchronized (mm_connectiontask) {
          SMDSystemLogger.info("[SMDConnector.reset] in progress ...");
          // first unbind agent...
          if (getAsioSmdServerHandle() != null && mm_agentInfo != null) {
              try {
                  // Goes through the timeout proxy and ignores any failure, since the server may
                  // already be unreachable.
                  getAsioSmdServerHandle().unRegisterAgent(mm_agentInfo.id,mm_agentInfo.id);
              } catch(Throwable e) {
                  SMDSystemLogger.debug("[SMDConnector.reset] Exception occurred when unregistering agent.",e);
              }
          }
          try {
              if (mm_connectiontask != null && mm_agentInfo != null){
                  mm_connectiontask.unbindAgent(mm_connectiontask.getSMDInitialContext(true), mm_agentInfo, false);
              }
          } catch (Throwable e) {
              SMDSystemLogger.debug("[SMDConnector.reset] Exception occurred when unbinding agent.", e);
          }
          setConnectionStatus(ConnectionStatus.DISCONNECTED);
          //--------------------------------------
          // Now stop all application
          //--------------------------------------
          if (mm_agentHandle != null) {
              if(stopApplications){
                  try{
                      IAgentContext agentContext = mm_agentHandle.getAgentContext();
                      if(agentContext != null){
                        agentContext.stopApplications();
                      }
                  } catch(OutOfMemoryError outOfMem){
                    SMDAgent.handleOOM(outOfMem);
                  } catch(Throwable th) {
                      SMDSystemLogger.exception("[SMDConnector.reset] Failed to stop agent applications.", th);
                  }
              }
              SMDSystemLogger.info("[SMDConnector.reset] invalid the agent handle " + mm_agentHandle + ".");
              mm_agentHandle.invalidate();
          }
          // Cleared even when no handle existed, so a fresh one is always created below.
          mm_agentHandle = null;
          mm_agentInfo = null;
          setSmdServerHandle(null);
          // Forces getConnectionProps to rebuild, so changed runtime properties or stored
          // credentials take effect.
          mm_connectionProps = null;
          DeploymentManager.getInstance().resetServerSupport();
          SMDAgent.getRuntimeProperties(true);

          SecureStorage.invalidSectoreCache();
          getConnectiontask().reset();

          // Random one-time wait before the next connection attempt.
          mm_connectiontask.mm_oneTimeWait = (long)(Math.random()*mm_connectiontask.mm_interval*1.2);

          SMDSystemLogger.debug("[SMDConnector.reset] mm_oneTimeWait set to : "+ mm_connectiontask.mm_oneTimeWait+" ms.");

          try{
              mm_agentHandle = getAgentHandleAndCreateIfNeeded();
          }catch(Exception e){
            SMDSystemLogger.exception("[SMDConnector.reset] Cannot create an agent handle.",e);
          }

          // Set again because creating the handle or resetting the task may have run listeners
          // while the status changed.
          setConnectionStatus(ConnectionStatus.DISCONNECTED);
          SMDSystemLogger.info("[SMDConnector.reset] Done.");
        }
    }

    /**
     * Serialised on the broker class. The broker is closed only when asked, then initialised from
     * the controller's configuration, and the P4 call timeout is set. The agent handle is rebound
     * only after a close and re-creation. A port bind conflict shuts the agent down; any other
     * init error is rethrown to the caller.
     */
    private void resetBroker(boolean resetBroker, Properties connProps, AgentHandle agentHandle) {
      synchronized (P4ObjectBroker.class) {
        SMDSystemLogger.info("[SMDConnector.resetBroker] reset the p4 broker (close:"+resetBroker+")");
        if (P4ObjectBroker.getBroker() != null && resetBroker) {
          SMDSystemLogger.info("[SMDConnector.resetBroker] p4 broker closed.");
          P4ObjectBroker.getBroker().close();
        }
        try {
            P4ObjectBroker.init(mm_p4ServerController.initP4ServerConfiguration(connProps));
            long default_p4call_timeout = 1800*1000L;
            // Default 1800000 ms (1800 s); a non-numeric value falls back to that default.
            String p4call_timeout = SMDAgent.getRuntimeProperties().getProperty("smd.agent.p4.call.timeout", ""+default_p4call_timeout);//By default 1800 seconds
            try{
              Call.TIMEOUT = Long.parseLong(p4call_timeout);
            }catch(NumberFormatException nfe){
              Call.TIMEOUT = default_p4call_timeout;
            }
            if (P4ObjectBroker.getBroker() != null && resetBroker) {
                bindAgentHandle(agentHandle);
            }
            SMDSystemLogger.info("[SMDConnector.resetBroker] p4 broker initialized.");
         } catch(InitializingException e ){
            String msg = e.toString();
            // A bind failure is recognised by "JVM_Bind" or "java.net.BindException" in the
            // message; anything else is rethrown.
            int ind = msg.indexOf("JVM_Bind");
            if(ind == -1)ind = msg.indexOf("java.net.BindException");
            if(ind == -1)throw e;
            SMDSystemLogger.exception("[SMDConnector.resetBroker] Reset P4 Broker Server Socket failed. Agent will restart. If the problem persists, please contact your system administrator.",e);
            shutdown();
         }
      }
    }

    /**
     * Sets the mm_connectionStatus.
     *
     * @param a_connectionStatus The mm_connectionStatus to set
     */
    public void setConnectionStatus(ConnectionStatus a_connectionStatus) {
      // Logs a stack trace at debug level to show who changed the status.
      SMDSystemLogger.debug("setConnectionStatus call",new Exception("caller"));
      // The counter increments on every error status, repeats included. Example: three
      // LAST_CONNECT_ON_ERROR in a row give counter 3 but only one listener notification.
      if (a_connectionStatus == ConnectionStatus.LAST_REGISTRATION_ON_ERROR
          || a_connectionStatus == ConnectionStatus.LAST_CONNECT_ON_ERROR) {
          mm_lastRegisterErrorCounter++;
          JStartupFramework.setState((byte) 23);
      }
      if(a_connectionStatus == ConnectionStatus.ACCESS_DENIED){
       JStartupFramework.setState((byte) 23);
      }
      ConnectionStatus oldStatus = mm_connectionStatus;
      mm_connectionStatus = a_connectionStatus;
      // Listeners are notified only when the status really changes.
      if(oldStatus!=mm_connectionStatus) triggerStatusChanged(oldStatus, mm_connectionStatus);
    }

    /**
     * Keeps the raw stub and a proxy around it limited by smd.agent.ping.timeout (default 30001
     * ms); null clears both.
     */
    private void setSmdServerHandle(ISMDServerHandle a_smdServerHandle) {
        mm_smdServerHandle = a_smdServerHandle;
        if (mm_smdServerHandle != null) {
            mm_ASIOSmdServerHandle = (ISMDServerHandle)AsioFactory.createAsioProxy(mm_smdServerHandle,
                    new Class[] {ISMDServerHandle.class},
                    Long.parseLong(SMDAgent.getRuntimeProperties().getProperty("smd.agent.ping.timeout", "30001")));
        }else {
          mm_ASIOSmdServerHandle = null;
        }
        
    }

    /**
     * Starts shutdown process.
     */
    public void shutdown() {
        // The connector part runs once: it marks shutdown, drops listeners and the controller, and
        // wakes the waiting task so its loop exits. The agent's own shutdown is called on every
        // call.
        if(mm_shutdown==false)
        {
          mm_shutdown = true;
          mm_listeners.clear();
          mm_listeners = null;
          mm_p4ServerController = null;
          synchronized (mm_connectorLock) {
            mm_connectorLock.notifyAll();
          }
        }
        mm_smdAgent.shutdown();
    }

  /**
   * Ends the JVM unless the status is ACCESS_DENIED with the shutdown policy set to "disabled".
   * Before exiting it marks shutdown and wakes the waiting task.
   */
  void shutdownWithNoRestart() {
    if( getConnectionStatus() == ConnectionStatus.ACCESS_DENIED &&
    	!willShutdownOnAccessDenied())
    	return;
    
    mm_shutdown = true;
    synchronized (mm_connectorLock) {
      mm_connectorLock.notifyAll();
    }
    System.exit(-11112);
  }

    /**
     * Does nothing after shutdown. The runtime context is told first, then each listener in turn.
     * Iterating over a copied list lets listeners add or remove themselves during the callback,
     * and one listener's exception does not stop the rest.
     */
    private void triggerStatusChanged(ConnectionStatus old, ConnectionStatus newStatus) {
        if (mm_shutdown == true)     return;
        SMDAgent.getRuntimeContext().statusChanged(old, newStatus);
        // Read into a local variable because shutdown() sets the field to null.
        Hashtable     listeners = mm_listeners;
        if (listeners == null)       return;
        Iterator      iterator  = new ArrayList(listeners.values()).iterator();
        while (iterator.hasNext()) {
            IConnectionStatusListener l = (IConnectionStatusListener) iterator.next();
            try {
                if(SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[SMDConnector.triggerStatusChanged] Notify the connection listener "+l.getClass()+" which status changed "+old.toString()+" to "+newStatus.toString());
                l.statusChanged(old, newStatus);
            } catch (Exception e) {
                SMDSystemLogger.exception("[SMDConnector.triggerStatusChanged] Error occured when notifying agent connection listener '"+l.getClass()+"'.",e);
            }
        }
    }

    /**
     * Only the value "disabled" (any case) turns off shutdown on access denied; any other value,
     * including the default "shutdown", keeps it.
     */
    boolean willShutdownOnAccessDenied() {
      if (SMDAgent.getRuntimeProperties(true).getProperty("smdserver.connection.shutdown.policy", "shutdown").equalsIgnoreCase("disabled")){
        SMDSystemLogger.warning("[SMDConnector.willShutdownOnAccessDenied] SHUTDOWN will be SKIPPED on Access denied error. (disabled by explicit configuration)");
        return false;
      }
      return true;
    }

  /**
   * Returns true and copies the GUID into the given properties only when the SLD configuration is
   * initialised, a non-empty GUID is set, and either an explicit URL or both host and port are
   * known. Otherwise the properties are left unchanged.
   */
  static private boolean configureSLDAssociationData(Properties a_connectionProps){

    if(!SLDQueryBuilder.getInstance().isSLDConfigurationInitOk()) return false; // no sld configured

    String sldguid = SMDAgent.getRuntimeProperties().getProperty("sld.association.guid");
    if(sldguid ==null||sldguid.length()==0) return false; // no sld association guid defined in connection properties, must wait SLD configuration.

    String host = SMDAgent.getRuntimeProperties().getProperty("smdserver.host");
    String port = SMDAgent.getRuntimeProperties().getProperty("smdserver.port");
    String connectionURL = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.url", null);

    if(connectionURL==null&&(host==null ||port==null)) return false; // none solution manager despatcher are known to establish a p4 connection,  must wait SLD configuration.

    // Ok, we have all thex needed info, , let's proceed with configuration
    a_connectionProps.put("sld.association.guid", sldguid);
    if(SMDSystemLogger.canLog(100)) SMDSystemLogger.info("Find a sld association guid " + sldguid+ " to register the agent in passive mode.");
    return true;

  }
}
