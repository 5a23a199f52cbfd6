/*
 * Runs the agent's connection loop: run repeatedly pings the server, tries to connect and register
 * whenever the agent is neither connected nor parked, and then waits on a shared lock for the
 * configured interval or a one-time delay. An attempt first checks for a new SLD association GUID.
 * It then opens an anonymous JNDI context to check that the server is reachable, reads the server
 * info to learn whether the isolation zone is supported, and reopens the context with
 * authentication. Finally it registers a fresh agent handle and rebinds the handle and its info
 * under the server's connections subcontext. Failures set a ConnectionStatus on the connector,
 * report a status code to SLD and usually reset the context; login denials park the agent or start
 * it offline. Status, handles and the shutdown flag live in SMDConnector fields that this task
 * reads and writes directly, while timing and context state sit in mm_data.
 */
package com.sap.smd.agent.connection;

import com.sap.engine.services.rmi_p4.InitializingException;
import com.sap.engine.services.security.exceptions.BaseLoginException;
import com.sap.smd.MaintenanceModeException;
import com.sap.smd.ServerBusyException;
import com.sap.smd.agent.AgentHandle;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.authentication.CertCallBackHandler;
import com.sap.smd.agent.connection.cluster.IJ2EEClusterConnector;
import com.sap.smd.agent.connection.cluster.J2EEClusterConnector;
import com.sap.smd.agent.connection.heartbeat.SolManConnectionCheckerRunner;
import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.connection.sld.SLDUtils;
import com.sap.smd.agent.connection.sld.process.SLDManagingConnectionMonitor;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.ISMDServerHandle;
import com.sap.smd.api.RegistrationFailureReason;
import com.sap.smd.api.SMDServerInfo;
import com.sap.smd.api.ServerFeature;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.asio.AsioFactory;
import com.sap.smd.server.exec.asio.TimeOutError;
import com.sap.smd.server.manager.SMDException;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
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
 * This class implements the SMD Connection semantics. It is executed as runnable and controls the connection and
 * registration of the agent on the SMD server.
 */
public class SMDConnectionTask implements Runnable {

    /**
     * Runtime property holding the ping timeout in milliseconds; closeContext and reset use it as
     * is, and the cluster connector proxy uses twice its value.
     */
    private final static String SMD_AGENT_PING_TIMEOUT_PROPERTY = "smd.agent.ping.timeout";

    /**
     * Default delay between loop rounds in milliseconds, parsed with Long.decode in
     * retrieveProperties when the runtime property is absent.
     */
    private static final String DEFAULT_INTERVAL = "35000";

    /**
     * Default ping timeout in milliseconds; with it the cluster connector proxy gets 30001 * 2 =
     * 60002 ms and context closes get 30001 ms.
     */
    private static final String DEFAULT_PING_TIMEOUT = "30001";

    /**
     * State read by the loop and by other code holding the wait lock: interval, one-time wait,
     * lock, cluster connector, server info and current context. It starts with no pending one-time
     * wait and no open context.
     */
    SMDConnectionTaskData mm_data = new SMDConnectionTaskData(0, null);

    /**
     * Connector that owns the connection status, agent handle, agent info and shutdown flag; this
     * task reads and writes those fields directly, so both classes share them.
     */
    private SMDConnector mm_connector = null;

    /**
     * The lock passed in is the object await waits on, so code that notifies on it cuts a wait
     * short. retrieveProperties runs first so mm_interval is set before run starts.
     */
    public SMDConnectionTask(Object connectorLock, SMDConnector connector) {
        mm_data.mm_waitLock = connectorLock;
        mm_connector = connector;
        retrieveProperties();

        // A non-numeric property value throws NumberFormatException out of the constructor, so no
        // task is created.
        long timeout = Long.parseLong(SMDAgent.getRuntimeProperties().getProperty(SMD_AGENT_PING_TIMEOUT_PROPERTY,
                DEFAULT_PING_TIMEOUT)) * 2;
        // Wrapping the cluster connector in an Asio proxy bounds each establishClusterConnection
        // call by the timeout; an overrun surfaces as TimeOutError, which
        // refreshJ2EEClusterConnections catches and logs.
        mm_data.mm_clusterConnector = (IJ2EEClusterConnector) AsioFactory.createAsioProxy(new J2EEClusterConnector(),
                new Class[] { IJ2EEClusterConnector.class }, timeout);
    }

    /**
     * Attempt a connection.
     */
    protected void attemptConnection() {
        // Always asks for a broker reset; internalAttemptConnection passes this flag on to
        // mm_connector.resetBroker.
        internalAttemptConnection(true);
    }

    /**
     * Await the configured interval.
     */
    private void await() {
        // Called at the end of each round in run. Status is checked again before sleeping because
        // the attempt just made may have set ACCESS_DENIED or FATAL_ERROR, and acting now avoids a
        // full interval of delay.
        SMDSystemLogger.debug(".");
        // Holding the lock is required for wait; a notify on the same lock from elsewhere ends the
        // wait early.
        synchronized (mm_data.mm_waitLock) {
            if (getConStatus() == ConnectionStatus.ACCESS_DENIED) {
                // In this case, the connector should not stop itself if authentication is configured instead of certificate ...
                if ((!mm_connector.isCertificateMethodConfigured()) && mm_connector.willShutdownOnAccessDenied()) {
                    // With SLD initialized the connector is only disabled, so a new SLD GUID can
                    // bring it back; without SLD it shuts down and does not restart.
                    if (SLDQueryBuilder.getInstance().isInitOk()) {
                        if (SMDSystemLogger.canLog(400)) {
                            SMDSystemLogger
                                    .warning("Access denied occurs during the registration, smd connector has been disabled (waiting new SLD GUID).");
                        }
                        mm_connector.disable(false);
                    } else {
                        mm_connector.shutdownWithNoRestart();
                    }
                    // Returning here skips the wait, so unless shutdown was set, run starts its
                    // next round at once.
                    return;
                }
            }
            // The FATAL_ERROR check matches the one in run but happens before sleeping, so
            // shutdown is not delayed by an interval.
            if (getConStatus() == ConnectionStatus.FATAL_ERROR) {
                // never enable again the connector if we have a FATAL_ERROR (no retry)
                mm_connector.shutdownWithNoRestart();
                return;
            }
            try {
                // A non-zero one-time wait replaces the interval once; for example mm_oneTimeWait
                // 5000 waits 5000 ms, and later rounds use mm_interval (default 35000). A value of
                // 0 for the chosen wait makes Object.wait block until notified.
                mm_data.mm_waitLock.wait((mm_data.mm_oneTimeWait == 0 ? mm_data.mm_interval : mm_data.mm_oneTimeWait));
            } catch (InterruptedException e) {
                // InterruptedException clears the thread's interrupt flag; the method returns and
                // run keeps looping unless shutdown was set.
                SMDSystemLogger.exception(e.getClass().getName(), e);
                return;
            } finally {
                // Runs on normal wake-up, timeout and interruption alike, so a one-time wait is
                // consumed by exactly one call.
                mm_data.mm_oneTimeWait = 0;
            }
        }
    }

    /**
     * <p>
     * Called inside the context class loader.
     * </p>
     * Bind the agent to the target server.
     * 
     * @param ictxt The active {@link Context context} to the SMD server.
     * @param handle The active agent handle
     */
    private void bindAgentID(Context ictxt, ISMDAgentHandle handle) throws RemoteException {
        // Runs after registerAgent and unbindAgent. A missing connections subcontext becomes a
        // RemoteException, which the registration phase in internalAttemptConnection handles by
        // setting LAST_REGISTRATION_ON_ERROR and resetting.
        Context context = getSmdServerSubContext(ictxt);
        if (context == null) {
            throw new RemoteException(
                    "[SMDConnector.bindAgentID] Cannot obtain SMD server jndi sub context. Agent bind aborted.");
        }

        Context infoCtxt = null;
        try {
            // The 'info' subcontext holds AgentHandleInfo objects keyed by agent id, while the
            // remote handle is bound one level up under serverLookupKey.
            infoCtxt = (Context) context.lookup("info");
        } catch (NamingException e) {
            SMDSystemLogger.exception("[SMDConnector.bindAgentID] lookup 'info' subcontext failed.", e);
            throw new RemoteException("[SMDConnector.bindAgentID] lookup 'info' subcontext failed.", e);
        }
        try {
            // rebind replaces an existing binding with the same name, so repeated registrations of
            // the same agent do not fail on duplicates.
            context.rebind(getAgentInfo().serverLookupKey, handle);
            infoCtxt.rebind(getAgentInfo().id, getAgentInfo());

            SMDSystemLogger.debug("Bound info " + getAgentInfo().id + ", handle key:" + getAgentInfo().serverLookupKey);

            // Both bindings are read back only for logging; a null result is logged as an error
            // but does not fail the registration.
            Object oh = context.lookup(getAgentInfo().serverLookupKey);
            Object oinfo = infoCtxt.lookup(getAgentInfo().id);
            if (oh == null || oinfo == null) {
                SMDSystemLogger.error("Look up real handle : " + oh + ", info : " + oinfo);
            } else {
                SMDSystemLogger.debug("Look up real handle : " + oh + ", info : " + oinfo);
            }
        } catch (NamingException e) {
            // Naming failures are wrapped in RemoteException so the caller handles them like other
            // remote failures.
            SMDSystemLogger.exception("[SMDConnector.bindAgentID] unbind/rebind agent info failed.", e);
            throw new RemoteException("[SMDConnector.bindAgentID] unbind/rebind agent info failed.", e);
        }
    }

    /**
     * Unbinds every entry whose name starts with the given prefix, which the caller passes as the
     * agent id, removing handles left by earlier connections. A naming failure is logged and ends
     * the scan; entries unbound before it stay unbound.
     */
    private void cleanUpOldEntries(Context context, String agentHandleStartWithID) {
        try {
            // An empty name lists the bindings of the given context itself.
            NamingEnumeration ne = context.list("");
            while (ne.hasMoreElements()) {
                NameClassPair ncp = (NameClassPair) ne.nextElement();
                if (ncp.getName().startsWith(agentHandleStartWithID)) {
                    context.unbind(ncp.getName());
                    SMDSystemLogger.info("[SMDConnector.cleanUpOldEntries] unbinding remote handle in SMD server : "
                            + ncp.getName());
                }
            }
        } catch (NamingException e) {
            SMDSystemLogger.exception("[SMDConnector.cleanUpOldEntries] Exception occured", e);
        }
    }

    /**
     * Get the current SMD Initial context. This may be <code>null</code>, if no
     * context is currently available.
     * 
     * @param useAuthentication Indicates if the SMD connection should use authentication (false: anonymous connection)
     * @return The initial context to the SMD server
     */
    public InitialContext getSMDInitialContext(boolean useAuthentication) throws SecureStoreException, NamingException {
        // Returns the context opened by the last attempt, or null before any attempt and after
        // reset; no new context is created here and the flag does not affect the result.
        if (mm_data.mm_currentInitialContext != null) {
            return mm_data.mm_currentInitialContext;
        }
        return null;
    }

    /**
     * Create a new initial context to SMD.
     * 
     * @param useAuthentication Indicates if the connection to SMD should use authentication (false: anonymous connection)
     * 
     * @return The new initial context
     * 
     */
    public InitialContext getNewSMDInitialContext(boolean useAuthentication) throws SecureStoreException, NamingException {
        Properties connProps = null;
        connProps = SMDConnector.getConnectionProps();
        // Anonymous contexts drop principal, credentials and callback handler so no login is made;
        // this form is used for the availability check and for SLD candidate registration.
        if (!useAuthentication) {
            // remove all authentication properties
            connProps.remove(Context.SECURITY_PRINCIPAL);
            connProps.remove(Context.SECURITY_CREDENTIALS);
            connProps.remove("sap.security.callback.handler");

        }

        // The thread's context class loader is switched to this class's loader while the
        // InitialContext is built and restored in finally, even when creation throws.
        ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

            return new InitialContext(connProps);
        } finally {
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }

    }

    /**
     * Get the SMD server sub context.
     * 
     * @param ictxt the ictxt.
     * 
     * @return the SMD server sub context
     */
    private Context getSmdServerSubContext(Context ictxt) {
        // Returns null when the lookup throws a NamingException; other exceptions are logged and
        // also give null because context is still unset. The loader swap mirrors
        // getNewSMDInitialContext.
        Context context = null;
        ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            context = (Context) ictxt.lookup("com.sap.smd.server.connections");
        } catch (NamingException e) {
            // sub context not available
            return null;
        } catch (Exception e) {
            SMDSystemLogger.error("[SMDConnector] Failed to lookup for com.sap.smd.server.connections - " + e.toString());
        } finally {
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }
        return context;
    }

    /**
     * Turns a login failure into a status, which run and await then act on. A cause other than -1
     * means ACCESS_DENIED. A cause of -1 whose message contains "Cannot create new
     * RemoteLoginContext instance" counts as a broken link and sets DISCONNECTED, so the loop
     * simply retries. Any other -1 case is ACCESS_DENIED plus SLD status code 272.
     */
    private void handleBaseLoginException(Properties connProps, BaseLoginException ex) {
        // We save the access denied otherwise will be trapped by a generic exception.
        SMDSystemLogger.exception("Connecting to SMD server " + connProps.getProperty("java.naming.provider.url")
                + " failed.Exception cause value: " + ex.getExceptionCause(), ex);
        if (ex.getExceptionCause() != -1) {
            mm_connector.setConnectionStatus(ConnectionStatus.ACCESS_DENIED);
        } else if (ex.getLocalizedMessage().indexOf("Cannot create new RemoteLoginContext instance") != -1) {
            // A BaseLoginException may be thrown in case we have a broken connection to the server
            setDisconnectedStatus();
        } else {
            // We consider that a exception caught here means "access denied" status and we update the status ...
            mm_connector.setConnectionStatus(ConnectionStatus.ACCESS_DENIED);
            updateAgentStatusInSLD(272);
        }
    }

    /**
     * Attempt to connect to the SMD server and register the agent.
     */
    protected synchronized void internalAttemptConnection(boolean resetBroker) {

        // Synchronized so callers cannot interleave context and handle setup. The work runs in two
        // phases, connect then register, each with its own context class loader swap and its own
        // failure handlers; only when both succeed does the status become CONNECTED.
        SMDSystemLogger.debug("?");
        boolean checkServerAvailibityOk = false;
        boolean isServerSupportIsolationZone = false;

        mm_connector.setConnectionStatus(ConnectionStatus.CONNECTING);
        // reset server info
        DeploymentManager.getInstance().resetServerSupport();
        // reset handles
        ISMDServerHandle serverHandle = null;
        Properties connProps = null;
        ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            if (mm_connector.getConnectionStatus() == ConnectionStatus.DISABLED) {
                return;
            }
            // The shutdown flag is checked before any remote work so that no new connection is
            // opened after shutdown has begun.
            if (mm_connector.mm_shutdown) {
                return;
            }
            connProps = SMDConnector.getConnectionProps();
            // object broker maybe reset here
            if (mm_connector.resetBroker(resetBroker, connProps, getAgentHandle())) {
                return;
            }
            // check if we have a new SLD GUID to attached the smd agent
            if (checkNewSLDRegistrationAndAttachAgent(connProps)) {
                return;
            }
            // A null result means no provider URL is configured, and the else branch puts the
            // agent offline instead of connecting.
            if (mm_connector.hasP4UrlConfigured(connProps) != null) {
                SMDSystemLogger
                        .info("["
                                + connProps.getProperty("java.naming.provider.url") + "] Checking server availability...");
                // The first context is anonymous: it shows that the server answers and that
                // smdserver resolves before any credentials are sent. Failures after
                // checkServerAvailibityOk is set can then be traced as login problems.
                mm_data.mm_currentInitialContext = getNewSMDInitialContext(false);

                serverHandle = (ISMDServerHandle) mm_data.mm_currentInitialContext.lookup("smdserver");
                if (serverHandle == null) {
                    setDisconnectedStatus();
                    return;
                }
                // Set only after the anonymous lookup works; traceConnectionError logs the
                // technical user only when this is true.
                checkServerAvailibityOk = true;
                // Retrieve server information to know if the isolation zone feature is supported
                mm_data.mm_serverInfo = getServerInfo(mm_data.mm_currentInitialContext);
                dumpServerInfo(mm_data.mm_serverInfo);
                isServerSupportIsolationZone = checkIsolationZone(mm_data.mm_serverInfo);
                if (isServerSupportIsolationZone) {
                    SMDSystemLogger.info("Server feature Isolation Zone available");
                }

                // The value only shapes the log line: the default "yes" is shown as "basic", and
                // any other value is shown as written.
                String authMethod = SMDAgent.getRuntimeProperties().getProperty("smdserver.connection.requiresAuthentication",
                        "yes");
                SMDSystemLogger.info("["
                        + connProps.getProperty("java.naming.provider.url")
                        + "] Authentication in progress ... (method: "
                        + (authMethod.equalsIgnoreCase("yes") ? "basic" : authMethod)
                        + ")");

                // check new authentication method
                mm_connector.checkAuthenticationSettings(connProps);

                // Reconnect with authentication
                closeContext(mm_data.mm_currentInitialContext);
                // Login failures surface from this context as NamingException, either
                // NoPermissionException or one carrying a BaseLoginException as cause or root
                // cause, and are sorted in the handlers below.
                mm_data.mm_currentInitialContext = getNewSMDInitialContext(true);
                serverHandle = (ISMDServerHandle) mm_data.mm_currentInitialContext.lookup("smdserver");
                if (serverHandle == null) {
                    setDisconnectedStatus();
                    return;
                }
                // The connector keeps this handle; updateConnectionStatus pings through it on
                // later rounds.
                mm_connector.setSmdServerHandle(serverHandle);
                SMDSystemLogger.info("["
                        + connProps.getProperty("java.naming.provider.url")
                        + "] Connection established . ");

                // Cluster connection errors are only logged here, so registration goes on even
                // when they fail.
                refreshJ2EEClusterConnections();
            } else {
                // We have not found any URL to establish the connection to the <SOLMAN> server.
                startOffline();
                return;
            }
        } catch (NamingException ex) {
            // A missing initial context sets FATAL_ERROR, which run and await turn into
            // shutdownWithNoRestart, so this is never retried.
            if (ex instanceof NoInitialContextException) {
                SMDSystemLogger.exception(ex.getClass().getName(), ex);
                // Escalate this error: no retry
                mm_connector.setConnectionStatus(ConnectionStatus.FATAL_ERROR);
                return;
            } else if (ex instanceof NameNotFoundException) {
                // An unbound smdserver name is treated as a temporary outage: DISCONNECTED,
                // retried after the interval.
                setDisconnectedStatus();
                return;
            }
            // Logs the technical user for the remaining naming errors before they are classified.
            traceConnectionError(connProps, checkServerAvailibityOk);
            // An explicit permission denial sets ACCESS_DENIED and reports SLD code 272, then
            // parks the agent when the server supports it or starts it offline otherwise.
            if (ex instanceof NoPermissionException) {
                SMDSystemLogger.exception("Connecting to SMD server "
                        + connProps.getProperty("java.naming.provider.url") + " failed", ex);
                // We save the access denied otherwise will be trapped by a generic exception
                mm_connector.setConnectionStatus(ConnectionStatus.ACCESS_DENIED);
                // inform sld
                updateAgentStatusInSLD(272);

                parkIntoIsolationZone(isServerSupportIsolationZone, "Logon Denied", ex);
                return;
            } else if (ex.getCause() instanceof BaseLoginException) {
                // We save the access denied otherwise will be trapped by a generic exception.
                handleBaseLoginException(connProps, (BaseLoginException) ex.getCause());
                parkIntoIsolationZone(isServerSupportIsolationZone,
                        J2EEAccessDeniedMsgHelper.formatExceptionCause(((BaseLoginException) ex.getCause()).getExceptionCause()),
                        ex);
                return;
            } else if (ex.getRootCause() instanceof BaseLoginException) {
                // We save the access denied otherwise will be trapped by a generic exception.
                handleBaseLoginException(connProps, (BaseLoginException) ex.getRootCause());
                parkIntoIsolationZone(isServerSupportIsolationZone,
                        J2EEAccessDeniedMsgHelper.formatExceptionCause(((BaseLoginException) ex.getCause()).getExceptionCause()),
                        ex);
                return;
            } else {
                // Any other Naming Exceptions will be treated as if they were common exceptions.
                mm_connector.setConnectionStatus(ConnectionStatus.LAST_CONNECT_ON_ERROR);
                SMDSystemLogger.warning("Connecting to SMD server "
                        + connProps.getProperty("java.naming.provider.url") + " failed" + lrec() + " - " + ex.toString());
                setRegisterFailureInSLD();
                reset();
                return;
            }
        } catch (InitializingException e) {// P4 broker error
            // A P4 broker initialization failure disables the connector without retry; the error
            // is also handed to the P4 server controller when one exists.
            SMDSystemLogger.exception("Cannot initialized the P4 Object Broker, so disable the connector.", e);
            if (mm_connector.mm_p4ServerController != null) {
                mm_connector.mm_p4ServerController.setP4ServerSSLError(e);
            }
            // this connectivity will not work, so don't retry later
            mm_connector.disable(false);
            setRegisterFailureInSLD();
            reset();
            return;
        } catch (SecureStoreException e) {
            // Secure store failures are FATAL_ERROR, so the loop shuts the connector down on its
            // next check.
            SMDSystemLogger.exception(e.getClass().getName(), e);
            mm_connector.setConnectionStatus(ConnectionStatus.FATAL_ERROR);
            setRegisterFailureInSLD();
            reset();
            return;
        } catch (UndeclaredThrowableException ex) {
            mm_connector.setConnectionStatus(ConnectionStatus.LAST_CONNECT_ON_ERROR);
            SMDSystemLogger.exception("Connecting to SMD server " + connProps.getProperty("java.naming.provider.url")
                    + " failed" + lrec(), ex);
            setRegisterFailureInSLD();
            reset();
            return;
        } catch (OutOfMemoryError e) {
            // Out of memory errors are handed to the agent's central handler rather than being
            // logged here.
            SMDAgent.handleOOM(e);
        } catch (Throwable e) {
            // any other errors like server busy or p4 errors
            mm_connector.setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
            SMDSystemLogger.exception(
                    "Connecting to SMD server " + connProps.getProperty("java.naming.provider.url") + " failed" + lrec(), e);
            setRegisterFailureInSLD();
            reset();
            return;
        } finally {
            // Restores the caller's loader on every exit from the connect phase, including the
            // returns inside the try.
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }
        // Register agent
        currentTCClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

            try {
                // An existing handle is invalidated and cleared before a new one is created, so
                // each attempt registers a freshly created handle.
                if (getAgentHandle() != null) {
                    SMDSystemLogger.info("Old Agent Handle " + getAgentHandle() + " cleanup.");
                    // cleanup agent handle before to recreate it
                    getAgentHandle().invalidate();
                    mm_connector.mm_agentHandle = null;
                }
                // The new handle is bound locally before it is sent to the server.
                mm_connector.mm_agentHandle = mm_connector.createAgentHandle();
                mm_connector.bindAgentHandle(getAgentHandle());
                SMDSystemLogger.info("Agent Handle have been created");
                SMDSystemLogger.info("  Agent Version .............. : " + getAgentHandle().getVersion());
                SMDSystemLogger.info("  Agent ID ................... : " + getAgentHandle().getId());
                SMDSystemLogger.info("  Assigned Server Name ....... : " + getAgentHandle().getServerName());
                SMDSystemLogger.info("  Canonical Host Name ........ : " + getAgentHandle().getCanonicalHostName());

            } catch (UnknownHostException e) {
                // A host name that cannot be resolved during handle creation sets
                // LAST_CONNECT_ON_ERROR and reports to SLD without reset, so the current context
                // stays open.
                mm_connector.setConnectionStatus(ConnectionStatus.LAST_CONNECT_ON_ERROR);
                SMDSystemLogger.exception(e.getClass().getName() + lrec(), e);
                setRegisterFailureInSLD();
                return;
            }

            SMDSystemLogger
                    .info("["
                            + connProps.getProperty("java.naming.provider.url")
                            + "] Registering agent on server ... ");
            // After registerAgent the agent info is rebuilt with the server node info, old
            // bindings for this agent are removed, and new ones are bound. The order matters:
            // unbindAgent and bindAgentID both read the fresh agent info. Failures in any of these
            // steps reach the handlers below.
            serverHandle.registerAgent(getAgentHandle());

            // getting node information
            createAgentInfo(serverHandle);

            // Remove old remote agent handles from the server side before binding the new ones.
            unbindAgent(mm_data.mm_currentInitialContext, getAgentInfo(), true);

            // Bind the agent handle and info on the server side.
            bindAgentID(mm_data.mm_currentInitialContext, getAgentHandle());

            SMDSystemLogger.info("[" + connProps.getProperty("java.naming.provider.url") + "] Registration done.");

        } catch (AccessDeniedException e) {
            // A refused registration sets LAST_REGISTRATION_ON_ERROR and reports SLD code 272.
            // With isolation zone support the agent is parked; otherwise the context is reset for
            // another try.
            traceConnectionError(connProps, checkServerAvailibityOk);
            SMDSystemLogger.error("Connecting to SMD server " + connProps.getProperty("java.naming.provider.url") + " failed"
                    + " - " + e.toString());
            mm_connector.setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
            // inform sld
            updateAgentStatusInSLD(272);
            if (isServerSupportIsolationZone) {
                parkIntoIsolationZone(isServerSupportIsolationZone, "Access Denied", e);
                return;
            } else {
                reset();
            }
            return;
        } catch (ServerBusyException sbe) {
            // A busy server is a temporary state: DISCONNECTED without reset, so the context stays
            // and the next round tries again; detail is logged only at the finer level.
            setDisconnectedStatus();
            if (SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug(sbe.getMessage(), sbe);
            } else {
                SMDSystemLogger.info(sbe.getMessage());
            }
            return;
        } catch (RemoteException ex) {
            // Remote failures during registration or binding count as registration errors and
            // reset the context.
            mm_connector.setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
            SMDSystemLogger.exception(ex.getClass().getName() + lrec(), ex);
            setRegisterFailureInSLD();
            reset();
            return;
        } catch (UndeclaredThrowableException ex) {
            mm_connector.setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
            SMDSystemLogger.exception("Registering agent on server " + connProps.getProperty("java.naming.provider.url")
                    + " failed" + lrec(), ex);
            setRegisterFailureInSLD();
            reset();
            return;
        } catch (OutOfMemoryError e) {
            SMDAgent.handleOOM(e);
        } catch (Throwable e) {
            // this maybe allows to recover from unknown errors
            mm_connector.setConnectionStatus(ConnectionStatus.LAST_REGISTRATION_ON_ERROR);
            SMDSystemLogger.exception(
                    "Registering agent on server " + connProps.getProperty("java.naming.provider.url") + " failed" + lrec(), e);
            setRegisterFailureInSLD();
            reset();
            return;
        } finally {
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }

        // Success path: status CONNECTED, the registration error counter cleared, and the interval
        // read again so a changed runtime property applies to the next wait.
        mm_connector.setConnectionStatus(ConnectionStatus.CONNECTED);
        // Agent is connected, so set registration exception counter 0
        mm_connector.mm_lastRegisterErrorCounter = 0;
        // Recheck properties
        retrieveProperties();
        SMDSystemLogger.info("[" + connProps.getProperty("java.naming.provider.url") + "] Agent ready.",
                SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
        SMDSystemLogger.debug("!");

        // update SLD entries (timestamp etc ...)
        updateAgentStatusInSLD(4);
    }

    /**
     * Retrieve node information
     * 
     * @param serverHandle
     * @throws RemoteException
     */
    private void createAgentInfo(ISMDServerHandle serverHandle) throws RemoteException {
        // Needs a non-null agent handle, since every field besides the node info comes from it;
        // the result replaces mm_agentInfo on the connector.
        String servernodeInfo = mm_connector.getServerNodeInfo(serverHandle);
        mm_connector.mm_agentInfo = new AgentHandleInfo(getAgentHandle(), getAgentHandle().getCanonicalHostName(),
                getAgentHandle().getHostName(), getAgentHandle().getHostAddress(), getAgentHandle().getId(), servernodeInfo);
    }

    /**
     * Used when no URL is configured and when parking is unsupported or fails. It makes sure a
     * locally bound handle exists, then clears mm_isEnabled and sets DISABLED, so run's loop keeps
     * waiting but makes no attempts while the connector stays disabled.
     */
    public void startOffline() throws RemoteException, UnknownHostException {
        SMDSystemLogger.info("Offline mode activated (no p4 connection url found in runtime.properties)");
        if (getAgentHandle() == null) {
            mm_connector.mm_agentHandle = mm_connector.getAgentHandleAndCreateIfNeeded();
            mm_connector.bindAgentHandle(getAgentHandle());
        }
        // Set enable flag to false
        mm_connector.mm_isEnabled = false;
        mm_connector.setConnectionStatus(ConnectionStatus.DISABLED);
        SMDSystemLogger.info("Smd connector has been disabled");

    }

    /**
     * Logging only; a null info, for example when smdserver_info is not bound, gives one line and
     * returns.
     */
    private void dumpServerInfo(SMDServerInfo serverInfo) {
        if (serverInfo == null) {
            SMDSystemLogger.info("SMD Server information not available.");
            return;
        }
        SMDSystemLogger.info("SMD Server information retrieved.");
        SMDSystemLogger.info("  Server node id .............. : " + serverInfo.getServerNodeID());
        SMDSystemLogger.info("  Server node host............. : " + serverInfo.getServerHost());
        SMDSystemLogger.info("  Server is in cluster......... : " + serverInfo.isCluster());
        SMDSystemLogger.info("  Server node version.......... : " + serverInfo.getServerVersion());
        SMDSystemLogger.info("  Server feature level .........: " + serverInfo.getServerFeature());
        SMDSystemLogger.info("  Server status ................: " + SMDServerInfo.getServerStatus(serverInfo.getServerStatus()));
    }

    /**
     * Park the agent into the server isolation zone, or start offline if the server does not support it.
     * 
     * @param isServerSupportIsolationZone
     */
    private boolean parkIntoIsolationZone(boolean isServerSupportIsolationZone, String errorMsg, Throwable registrationError) {
        // Returns true when the agent was parked or the offline path ran, even if going offline
        // failed. It returns false when parking could not be done, and in those cases the status
        // set by the caller stays unless the certificate branch sets DISCONNECTED.
        if (isServerSupportIsolationZone) {
            SMDSystemLogger.info("the agent will park after authentication failure.");
            // Read once so the failure reason and the scheduling choice below use the same value.
            boolean isCertMethod = mm_connector.isCertificateMethodConfigured();
            try {
                ISMDServerHandle serverHandle = (ISMDServerHandle) mm_data.mm_currentInitialContext.lookup("smdserver");
                if (serverHandle != null) {
                    try {
                        // Agent info may be missing when the failure happened before registration,
                        // so it is built here from the looked-up server handle.
                        if (mm_connector.mm_agentInfo == null) {
                            createAgentInfo(serverHandle);
                        }
                        // The failure reason carries the current time, the user id from getUserId,
                        // the certificate flag, the message and the original error.
                        serverHandle.parkAgent(getAgentHandle(), mm_connector.mm_agentInfo, new RegistrationFailureReason(
                                System.currentTimeMillis(), getUserId(SMDConnector.getConnectionProps()), isCertMethod,
                                (byte) 0, errorMsg, registrationError));

                        SMDSystemLogger.info("the agent parked with success, now waiting server activation request.");
                        mm_connector.setConnectionStatus(ConnectionStatus.PARKED_INTO_ISOLATION_ZONE);
                        mm_connector.setSmdServerHandle(serverHandle);
                        if (isCertMethod) {
                            // schedule connecting task
                            SMDSystemLogger.info("Server Connection monitoring task posted");
                            // With certificate logon, a checker runner is scheduled to run 30 s
                            // after parking and then every 60 s.
                            StopWatchExecutor executor = ExecutionManager.get().createExecutor(
                                    "CheckSolmanConnectionAfterParkAction");
                            executor.setMethodRunner(new SolManConnectionCheckerRunner());
                            // initial execution 30 secs after the park, then every minute
                            ExecutionManager.get().scheduleExecution(executor, 30000, 60000);
                        }
                        return true;
                    } catch (Exception e) {
                        SMDSystemLogger.exception("the agent cannot be park into the server isolation zone", e);
                        // With certificate logon a failed park sets DISCONNECTED and returns
                        // false, so the loop retries; with basic logon the agent goes offline
                        // instead.
                        if (mm_connector.isCertificateMethodConfigured()) {
                            mm_connector.setConnectionStatus(ConnectionStatus.DISCONNECTED);
                            return false;
                        }
                        // The server feature is supported (park method exist), but cannot be done (maybe a configuration error).
                        // So start the agent offline
                        try {
                            // put in offline mode
                            SMDSystemLogger
                                    .info("Agent will start into offline mode (park feature cannnot be used and basic authentication configured.");
                            startOffline();
                            return true;
                        } catch (Exception e1) {
                            SMDSystemLogger.exception("Offline startup failed", e1);

                            // Offline failure is only logged; true is still returned.
                            return true;
                        }

                    }

                } else {
                    // A null server handle leaves the status unchanged and the method falls
                    // through to return false.
                    SMDSystemLogger.warning("the agent cannot be parked because the smd server is not available.");
                }
            } catch (NamingException e) {
                SMDSystemLogger.warning("the agent cannot be parked because the smd server is not available.");
            } catch (OutOfMemoryError oom) {
                SMDAgent.handleOOM(oom);
            } catch (ThreadDeath thd) {
                // ThreadDeath is rethrown so the generic Throwable handler below does not swallow
                // a thread stop.
                throw thd;
            } catch (Throwable e) {
                SMDSystemLogger.exception("the agent cannot be parked because an error occured during the register.", e);
            }
            return false;

        } else {
            try {
                // Without server support the agent goes straight offline and true is returned
                // whatever startOffline does.
                SMDSystemLogger.info("Agent will start into offline mode (park feature not supported by the server.");
                startOffline();
            } catch (Exception e1) {
                SMDSystemLogger.exception("Offline startup failed", e1);
            }
            return true;
        }
    }

    /**
     * A missing smdserver_info binding gives null; the log detail depends on the log level.
     */
    private SMDServerInfo getServerInfo(InitialContext ctx) {
        try {
            SMDServerInfo info = (SMDServerInfo) ctx.lookup("smdserver_info");
            return info;
        } catch (NamingException e) {
            if (SMDSystemLogger.canLog(100)) {
                SMDSystemLogger
                        .debug("Server information are not available (no jndi objet, so the feature isolation zone is not available.",
                                e);
            } else {
                SMDSystemLogger.info("Server information are not available, so the feature isolation zone is not available.");
            }
            return null;
        }
    }

    private boolean checkIsolationZone(SMDServerInfo info) {
        if (info == null) {
            return false;
        }
        // Support is decided from the server's feature value; a null info is never treated as
        // supporting the isolation zone.
        return ServerFeature.checkFeatureSupported(info.getServerFeature(), ServerFeature.SUPPORT_ISOLATION_ZONE);
    }

    /**
     * @param connectionSettings the connectionProperties.
     * @return true if the agent is attached to a solution manager (see runtime.properties)
     * @throws UnknownHostException
     * @throws RemoteException
     */
    private boolean checkNewSLDRegistrationAndAttachAgent(Properties connectionSettings) throws RemoteException,
            UnknownHostException {
        // configureSLDAssociationData may place sld.association.guid in the settings; without it
        // the method returns false and the normal connection goes on.
        SMDConnector.configureSLDAssociationData(connectionSettings);
        String sld_association_guid = connectionSettings.getProperty("sld.association.guid");
        if (sld_association_guid != null) {
            ISMDServerHandle serverHandle = null;
            InitialContext initialContext = null;
            try {
                // An anonymous context is used because the candidate registration must work before
                // any credentials exist.
                initialContext = getNewSMDInitialContext(false);
                // first checked if smd (may be the necessary services are not available)
                serverHandle = (ISMDServerHandle) initialContext.lookup("smdserver");
            } catch (SecureStoreException e1) {
                SMDSystemLogger.exception(
                        "[SMDConnector.checkNewSLDRegistrationAndAttachAgent] cannot initialize the JNDI context of Mananing system",
                        e1);
            } catch (NamingException e1) {
                SMDSystemLogger.debug(
                        "[SMDConnector.checkNewSLDRegistrationAndAttachAgent] cannot find the JNDI context of Mananing system",
                        e1);
            }
            // When the server cannot be reached the status becomes DISCONNECTED and false is
            // returned, so the calling attempt continues its normal connection steps; the GUID is
            // kept for a later round.
            if (serverHandle == null) {// may be the necessary services are not available
                closeContext(initialContext);
                setDisconnectedStatus();
                if (SMDSystemLogger.canLog(300)) {
                    SMDSystemLogger
                            .info("Solution Manager Java stack is not ready, the SLD registration entering in waiting mode until the SMD server is available.");
                }
                return false;
            }
            // registerCandidate needs a handle, so one is created and bound when none exists.
            if ((getAgentHandle() == null)) {
                mm_connector.mm_agentHandle = mm_connector.getAgentHandleAndCreateIfNeeded();
                mm_connector.bindAgentHandle(getAgentHandle());
            }
            try {
                // A successful candidate registration reports SLD code 3 and returns true, ending
                // the current attempt so that reconnection happens next round with the reloaded
                // properties.
                serverHandle.registerCandidate(getAgentHandle(), sld_association_guid);
                if (SMDSystemLogger.canLog(300)) {
                    SMDSystemLogger.info("Received credentials from server.");
                } else if (SMDSystemLogger.canLog(100)) {
                    SMDSystemLogger.debug("Received credentials from server about GUID " + sld_association_guid + ".");
                }
                updateAgentStatusInSLD(3);
                if (SMDSystemLogger.canLog(300)) {
                    SMDSystemLogger.info("Reconnection in progress....");
                }
                return true;
            } catch (AccessDeniedException e) {
                // A refusal reports SLD code 259. With a P4 URL, false is returned after the
                // finally block and a basic connection is tried in the same attempt; without one
                // the connector is disabled and true is returned.
                updateAgentStatusInSLD(259);
                SMDSystemLogger.exception("Cannot attached the diagnostics agent to solution manager", e);
                if (mm_connector.hasP4UrlConfigured(connectionSettings) != null) {
                    // The disable of the SMD connector is not necessary:
                    // If the connection with the guid and the X509 certificate is forbidden by the solution manager java
                    // stack,
                    // a basic connection will attempted.
                    SMDSystemLogger.debug("SMD connector is not disabled because a P4 url is available.");
                } else {
                    // Offline mode and X509 certificate is in use.
                    mm_connector.disable(false);
                    return true;
                }
            } finally {
                // Runs once the server handle was found, whatever the outcome. It closes the
                // context, removes the GUID from the runtime properties, reloads them, and clears
                // the cached connection properties, so the next call normally finds no GUID.
                closeContext(initialContext);
                try {
                    SLDManagingConnectionMonitor.getInstance().cleanGUIDRuntimeproperties();
                } catch (SMDException e2) {
                    SMDSystemLogger.exception("[SMDConnector]Cannot cleanup the GUID into runtime.propeties", e2);
                }
                // Refresh the runtime.properties in SMD agent
                SMDAgent.get().getRuntimeFileMonitor().reloadRuntimePropsTimestamp();
                // Now we do the same in the SMDConnector class
                SMDConnector.mm_connectionProps = null;
                SMDAgent.getRuntimeProperties(true);
            }
        }
        return false;
    }

    private void refreshJ2EEClusterConnections() {
        try {
            // Works only when a handle with an agent context exists; the connection settings come
            // from that context.
            if (getAgentHandle() != null && getAgentHandle().getAgentContext() != null) {
                mm_data.mm_clusterConnector.establishClusterConnection(getAgentHandle().getAgentContext()
                        .getConnectionSettings());
            }
        } catch (OutOfMemoryError e) {
            // Out of memory errors are handed to the agent's central handler.
            SMDAgent.handleOOM(e);
        } catch (TimeOutError e) {
            // If we have a time out when establishing the initial connection to the cluster, the initial
            // SMD connection may be still valid, so it's just a warning.
            SMDSystemLogger
                    .exception(
                            "[SMDConnectionTask.refreshJ2EEClusterConnections] Time out occurred when establishing connection to Solution manager cluster. Initial Agent connection may remain valid. If the problem persists, please contact your system administrator.",
                            e);
        }

        catch (Throwable e) {
            // Any other failure is logged and not propagated, so neither the connect phase nor the
            // ping path is interrupted by cluster problems.
            SMDSystemLogger
                    .exception(
                            "[SMDConnectionTask.internalAttemptConnection] J2EEClusterConnector failed to establish connections. Agent registration will still occur.",
                            e);
        }
    }

    private void closeContext(Context ctx) {
        // A null context is ignored so callers can pass a context that was never opened.
        if (ctx == null) {
            return;
        }
        try {
            // The close goes through an Asio proxy bounded by the ping timeout (default 30001 ms),
            // so a hanging server cannot block the caller; any failure is logged at debug level.
            Context iCtxt = (Context) AsioFactory.createAsioProxy(ctx, new Class[] { Context.class },
                    Long.parseLong(SMDAgent.getRuntimeProperties().getProperty(SMD_AGENT_PING_TIMEOUT_PROPERTY,
                            DEFAULT_PING_TIMEOUT)));
            iCtxt.close();
        } catch (OutOfMemoryError e) {
            SMDAgent.handleOOM(e);
        } catch (Throwable e) {
            SMDSystemLogger.debug("[SMDConnectionTask.closeContext] Cannot close the initial context.", e);
        }
    }

    public void reset() {
        // Closes the current context through a bounded proxy and then clears it whatever the close
        // did, so getSMDInitialContext returns null until the next attempt.
        if (mm_data.mm_currentInitialContext != null) {
            try {
                Context iCtxt = (Context) AsioFactory.createAsioProxy(mm_data.mm_currentInitialContext,
                        new Class[] { Context.class }, Long.parseLong(SMDAgent.getRuntimeProperties().getProperty(
                                SMD_AGENT_PING_TIMEOUT_PROPERTY, DEFAULT_PING_TIMEOUT)));
                iCtxt.close();
            } catch (NamingException e) {
                SMDSystemLogger.debug(
                        "[SMDConnectionTask.reset] Cannot close correctly the P4 connection to managing system.", e);
            } catch (TimeOutError er) {
                SMDSystemLogger.exception(
                        "[SMDConnectionTask.reset] Time out occcurred when closing SMD Initial Context.", er);
            } catch (OutOfMemoryError e) {
                SMDAgent.handleOOM(e);
            } catch (Throwable e) {
                SMDSystemLogger.exception("[SMDConnectionTask.reset] Failed to close SMD InitialContext.", e);
            }
            mm_data.mm_currentInitialContext = null;
        }
        // The interval is read again on every reset, so a changed runtime property applies after
        // the next failure too.
        retrieveProperties();
    }

    public void run() {
        try {
            // Each round first handles FATAL_ERROR and ACCESS_DENIED. When the connector is
            // enabled it then pings the server and attempts a connection if needed, and finally
            // waits in await. The loop runs until the connector's shutdown flag is set.
            while (!mm_connector.mm_shutdown) {
                if (getConStatus() == ConnectionStatus.FATAL_ERROR) {
                    // never enable again the connector if we have a FATAL_ERROR (no retry)
                    mm_connector.shutdownWithNoRestart();
                    return;
                }
                if (getConStatus() == ConnectionStatus.ACCESS_DENIED) {
                    // Only basic-auth setups configured to shut down on denial are stopped here;
                    // with certificate logon, ACCESS_DENIED leads to no action and the loop goes
                    // on.
                    if ((!mm_connector.isCertificateMethodConfigured()) && mm_connector.willShutdownOnAccessDenied()) {
                        // only disable instead of shutdown if the SLD is initialized
                        if (SLDQueryBuilder.getInstance().isInitOk()) {
                            SMDSystemLogger
                                    .info("Access denied occurs during the registration, smd connector has been disabled (waiting new SLD GUID).");
                            mm_connector.disable(false);
                        } else {
                            mm_connector.shutdownWithNoRestart();
                            return;
                        }
                    }
                }

                if (mm_connector.isEnabled()) {
                    // Ping the server to update the connection status.
                    updateConnectionStatus();
                    // While a one-time wait is pending the attempt is skipped; await consumes the
                    // wait and the next round tries again.
                    if (mm_data.mm_oneTimeWait == 0) {
                        // Only connect if not already connected or parked
                        if (!(getConStatus() == ConnectionStatus.CONNECTED)
                                && !(getConStatus() == ConnectionStatus.PARKED_INTO_ISOLATION_ZONE)) {
                            attemptConnection();
                        }
                    } else {
                        SMDSystemLogger.info("Connection waiting for " + mm_data.mm_oneTimeWait + " ms.");
                    }
                }
                // Wait for the time set in runtime.properties (or use one time wait property)
                await();
            }
        } catch (OutOfMemoryError e) {
            SMDAgent.handleOOM(e);
        } catch (Throwable e) {
            SMDSystemLogger.exception("SMD connector exit with error !", e);
        } finally {
            // Reaching here without the shutdown flag, for example after an unexpected throwable,
            // is logged with an IllegalStateException so the exit point is recorded.
            if (!mm_connector.mm_shutdown) {
                IllegalStateException stack = new IllegalStateException("Connector Exit.");
                SMDSystemLogger.exception("SMD connector exit then  shutdown status is false !", stack);
            }
            SMDSystemLogger.info("[SMDConnector.run] Connector is shutdown.");
        }
    }

    /**
     * Basic logon returns the principal, which may be null when none is set; certificate logon
     * returns the issuer DN name. A null argument, or a handler without a certificate, gives
     * "n.a.".
     */
    private String getUserId(Properties connectionProperties) {
        if (connectionProperties != null) {
            CertCallBackHandler certHandler = (CertCallBackHandler) connectionProperties.get("sap.security.callback.handler");
            // maybe basic authentication
            if (certHandler == null) {
                return connectionProperties.getProperty(Context.SECURITY_PRINCIPAL);
            }
            // certificate authentication: use the issuer of the certificate
            if (certHandler.getCert() != null) {
                return ((X509Certificate) certHandler.getCert()).getIssuerDN().getName();
            }
        }
        return "n.a.";
    }

    /**
     * Logs the technical user only when properties exist and the anonymous check had succeeded,
     * which marks the failure as a login problem.
     */
    private void traceConnectionError(Properties connectionProperties, boolean checkServerAvailibityOk) {
        String technicalUser = null;
        if (connectionProperties != null) {
            technicalUser = getUserId(connectionProperties);
            if (checkServerAvailibityOk) {
                SMDSystemLogger.error("Failed to connect to SMD server - " + technicalUser);
            }
        }
    }

    /**
     * Try to unbind the SMD Agent from the SMD InitialContext. Try to clean up old JNDI entries in case the
     * last connection went wrong. If parameter initialContext is <b>null</b> this method will silently fail to
     * unbind.
     * 
     * @param initialContext Provides the server context to use. May be <b>null</b>.
     * @param agentInfo Provides information on the agent required for unbind.
     * @param cleanUpOldEntries Indicates whether the SMDDSP JNDI tree for this agent is cleaned from old entries, too.
     */
    public void unbindAgent(Context initialContext, AgentHandleInfo agentInfo, boolean cleanUpOldEntries) {
        // Needs both a context and agent info; otherwise only a warning is logged. The info entry
        // is unbound by agent id, then the handle by its server key, then optionally every entry
        // with the id prefix. A naming failure is logged and skips the remaining unbinds.
        if ((initialContext != null) && (agentInfo != null)) {
            Context infoCtxt = null;

            ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // Loader swapped so the JNDI lookups resolve provider classes; it is restored in
                // finally on every path, including the early return.
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                Context context = getSmdServerSubContext(initialContext);
                if (context == null) {
                    // no server sub context available, stop processing
                    return;
                }
                infoCtxt = (Context) context.lookup("info");
                if (infoCtxt != null) {
                    infoCtxt.unbind(agentInfo.id);
                }
                context.unbind(getAgentInfo().serverLookupKey);
                if (cleanUpOldEntries) {
                    cleanUpOldEntries(context, agentInfo.id);
                }

            } catch (NamingException e) {
                SMDSystemLogger.exception("[SMDConnector.unbindAgentAndCleanUp] lookup 'info' subcontext failed.", e);
                return;
            } finally {
                Thread.currentThread().setContextClassLoader(currentTCClassLoader);
            }
        } else {
            SMDSystemLogger.warning("[SMDConnector.unbindAgent] Invalid initial context or agent handle. Ctxt:"
                    + initialContext + " , handle info: " + agentInfo);
        }
    }

    /**
     * Write a new agent status to SLD
     * 
     * @param state the new agent status
     */
    private void updateAgentStatusInSLD(int state) {
        // Writes only when the SLD query builder is initialized. Codes 4 and 260 are written only
        // if the current operational status is 3; otherwise only the agent status refresh runs, to
        // keep the heartbeat date current. For example, code 4 with a current status of 5 skips
        // the write. Every other code is written as given. Exceptions are logged and never reach
        // the caller.
        try {
            if (SLDQueryBuilder.getInstance().isInitOk()) {
                int status = SLDQueryBuilder.getInstance().retrieveOperationalStatus();
                if ((state == 4) || (state == 260)) {
                    if (status == 3) {
                        SLDUtils.updateTimeOfLastStateChange(state);
                    } else {
                        if (SMDSystemLogger.canLog(100)) {
                            SMDSystemLogger
                                    .debug("Update sld agent status with value 4 skipped because the old value is not equals 3 (current status: "
                                            + status + ").");
                        }
                        // to set correctly the heartbeat date
                        SLDUtils.updateAgentStatusInSLD();
                    }
                } else {
                    SLDUtils.updateTimeOfLastStateChange(state);
                }
            }
        } catch (Exception e) {
            // no exception is propagated to the caller
            SMDSystemLogger.error("Cannot update agent status in SLD repository (" + e.toString() + ").");
            if (SMDSystemLogger.canLog(500)) {
                SMDSystemLogger.exception("Cannot update agent status in SLD", e);
            }
        }
    }

    /**
     * This is also a ping on the connection, but with reference to the connector level. This method calls inherively
     * the ping method of the SMD connection protocol implementation.
     */
    private synchronized void updateConnectionStatus() {
        // Synchronized against concurrent pings. With no Asio server handle it does nothing, not
        // even the cluster refresh. It pings only when CONNECTED or PARKED_INTO_ISOLATION_ZONE,
        // passing the agent id as both arguments.
        ISMDServerHandle handle = mm_connector.getAsioSmdServerHandle();
        if (handle == null) {
            return;
        }
        try {
            if ((getConStatus() == ConnectionStatus.CONNECTED)
                    || (getConStatus() == ConnectionStatus.PARKED_INTO_ISOLATION_ZONE)) {
                handle.ping(getAgentHandle().getId(), getAgentHandle().getId());
            }
        } catch (MaintenanceModeException e) {

            // Maintenance mode drops the connection: DISCONNECTED and handle released, so run
            // attempts a new connection this round.
            SMDSystemLogger.info("[" + getConUrl() + "] Ping failed (" + e.getClass().getName() + ") "
                    + (e.getCause() != null ? e.getCause().toString() : e.toString()));
            setDisconnectedStatus();
            releaseServerHandle();
            return;

        } catch (RemoteException e) {
            // Remote failures additionally open an authenticated context to remove this agent's
            // bindings without prefix cleanup; that context is always closed afterwards and
            // cleanup errors are only logged.
            SMDSystemLogger.warning("[" + getConUrl() + "] Ping failed (" + e.getClass().getName() + ") "
                    + (e.getCause() != null ? e.getCause().toString() : e.toString()));
            setDisconnectedStatus();
            releaseServerHandle();
            InitialContext cleanupContext = null;
            try {
                if (getAgentInfo() != null) {
                    cleanupContext = getNewSMDInitialContext(true);
                    unbindAgent(cleanupContext, getAgentInfo(), false);
                }
            } catch (Exception e1) {
                SMDSystemLogger.debug("Cannot clean JNDI context after the ping failure.", e1);
            } finally {
                closeContext(cleanupContext);
            }
            return;
        } catch (Throwable e) {
            // This may be undeclared throwables which could lead into a loop
            // if not caught here..
            SMDSystemLogger.exception("[" + mm_connector.getConnectionURL() + "] Ping failed (" + e.getClass().getName()
                    + ") " + (e.getCause() != null ? e.getCause().toString() : e.toString()), e);
            setDisconnectedStatus();
            releaseServerHandle();
            return;
        }

        // Update Cluster Connection - but this is done only if we are already registered...
        refreshJ2EEClusterConnections();
    }

    private String getConUrl() {
        return mm_connector.getConnectionURL();
    }

    private void setDisconnectedStatus() {
        mm_connector.setConnectionStatus(ConnectionStatus.DISCONNECTED);
    }

    private void releaseServerHandle() {
        mm_connector.setSmdServerHandle(null);
    }

    private AgentHandle getAgentHandle() {
        return mm_connector.mm_agentHandle;
    }

    private ConnectionStatus getConStatus() {
        return mm_connector.mm_connectionStatus;
    }

    private AgentHandleInfo getAgentInfo() {
        return mm_connector.mm_agentInfo;
    }

    private void setRegisterFailureInSLD() {
        // Failure reports use SLD code 260, which updateAgentStatusInSLD writes only when the
        // current SLD status is 3.
        updateAgentStatusInSLD(260);
    }

    private String lrec() {
        return mm_connector.lrec();
    }

    /**
     * Long.decode also accepts hex and octal forms: "35000" gives 35000 ms, "0x88B8" also gives
     * 35000, and a leading zero is read as octal. A bad value throws NumberFormatException to the
     * caller, which may be the constructor, reset or a successful attempt.
     */
    private void retrieveProperties() {
        // Get interval for diagnostics agent connection attempts
        String interval = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.interval",
                DEFAULT_INTERVAL);
        mm_data.mm_interval = Long.decode(interval);
    }

    /**
     * Data for for the connection task, that requires synchronization...
     */
    static class SMDConnectionTaskData {

        /**
         * Delay between loop rounds in milliseconds, set by retrieveProperties.
         */
        public long mm_interval;

        /**
         * One-off delay that replaces mm_interval for a single await; 0 means none. await resets
         * it to 0, and run skips connection attempts while it is non-zero.
         */
        public long mm_oneTimeWait;

        /**
         * Lock shared with the connector; await waits on it, and a notify on it ends the wait
         * early.
         */
        public Object mm_waitLock;

        /**
         * Asio proxy whose calls are bounded by twice the ping timeout.
         */
        public IJ2EEClusterConnector mm_clusterConnector;

        /**
         * Server info from the last attempt, or null when the server does not publish it.
         */
        public SMDServerInfo mm_serverInfo;

        /**
         * Context opened by the last attempt; each attempt replaces it, and reset closes it and
         * sets it to null.
         */
        public InitialContext mm_currentInitialContext;

        public SMDConnectionTaskData(long oneTimeWait, InitialContext currentInitialContext) {
            mm_oneTimeWait = oneTimeWait;
            mm_currentInitialContext = currentInitialContext;
        }
    }
}
