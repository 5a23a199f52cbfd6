package com.sap.smd;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.KernelResourceAccessor;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.services.deploy.DeployService;
import com.sap.localization.LocalizableTextFormatter;
import com.sap.smd.api.SMDServerInfo;
import com.sap.smd.api.ServerFeature;
import com.sap.smd.api.encryption.EncryptionUtils;
import com.sap.smd.api.j2ee.events.ISMDEventMonitor;
import com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor;
import com.sap.smd.api.tasks.SMDTaskManager;
import com.sap.smd.api.util.SMDHelper;
import com.sap.smd.api.util.ServerSideSMDHelper;
import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.local.RemoteAccessUtil;
import com.sap.smd.log.SMDDebugLogger;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.admin.SMDAdminTaskQueueManager;
import com.sap.smd.server.debug.WatchDogJNDIContext;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.StopWatchProxy;
import com.sap.smd.server.manager.CertificateMigrationManager;
import com.sap.smd.server.manager.SMDAgentMonitoringErrorsManager;
import com.sap.smd.server.manager.SMDConnectionHistoryManager;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDJNDIObjectRegistrator;
import com.sap.smd.server.manager.SMDNotification;
import com.sap.smd.server.manager.SMDRepository;
import com.sap.smd.server.manager.connection.AgentConnectionManager;
import com.sap.smd.server.shell.SMDShellManager;
import com.sap.smd.server.util.FileSystemUtils;
import com.sap.smd.server.util.SMDRepositoryDataUpgrader;
import EDU.oswego.cs.dl.util.concurrent.CountDown;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * SMDServerFrame - Register the SMD service in the SAP J2SE Engine.
 */

public class SMDServerFrame implements ApplicationServiceFrame {

	/** JNDI registry for SMD Server. */
	public static final String JNDI_SMDSERVER_NAME = "smdserver";

	/** JNDI registry for SMD Server. */
	public static final String JNDI_SMDSERVER_NAME_INFO = "smdserver_info";

	/** JNDI registry for SMD Server. */
	public static final String SMD_SERVER_CONTEXT = "com.sap.smd.server.connections";

	/** JNDI registry for SMD Server. */
	public static final String SMD_SERVER_INFO_CONTEXT = SMD_SERVER_CONTEXT
			+ "/info";

	/** JNDI sub context for SMD Server. */
	public static final String SMD_SERVER_LVS_CONTEXT = SMD_SERVER_CONTEXT
			+ "/logviewerserver";

	/** JNDI sub context for SMD Server. */
	public static final String SUB_CONTEXT_STATUS = "status";

	/**
	 * Returns the SMD version, that has been read from the service
	 * properties.<br>
	 * 
	 * @return a simple {@link String}
	 */
	public String getSMDVersion() {
		// "N/A" when no properties are loaded (before start or after stop), "not available" when
		// the version property is missing.
		String version = "N/A";
		if (mm_serviceProps != null) {
			version = mm_serviceProps.getProperty("version", "not available");
		}

		return version;
	}

	/**
	 * Method is invoked if the server frame is started by the SAP J2SE
	 * Engine. Here, all the main objects necessary for the SMD Server work
	 * are created and initialized.
	 * 
	 * @exception ServiceException
	 *                - when smd server handle can't be created.
	 * 
	 * @see ApplicationServiceFrame#start(ApplicationServiceContext ctx)
	 */
	public void start(ApplicationServiceContext applicationServiceContext)
			throws ServiceException {

		mm_applicationServiceContext = applicationServiceContext;

		if (applicationServiceContext.getServiceState() != null) {
			mm_serviceProps = applicationServiceContext.getServiceState()
					.getProperties(); // SMD Service properties.
		}

		String enableDebug = mm_serviceProps.getProperty("debug.log.enabled");
		if ((enableDebug != null) && (enableDebug.equalsIgnoreCase("true"))) {
			SMDLogger.setEnableDebugLogger(true);
		} else {
			SMDLogger.setEnableDebugLogger(false);
		}

		// Cleared before the try so that a failure here leaves mm_handle null. stop() and
		// _bindServer() both check for that.
		mm_handle = null;
		try {
			SMDManager.getInstance().setApplicationServiceContext(
					mm_applicationServiceContext);
			SMDManager.getInstance().setServerFrame(this);

			mm_smdNotificator = new SMDNotification(this);
			SMDManager.getInstance().init();

			mm_handle = new SMDServerHandle(this);
		} catch (RemoteException e2) {
			SMDLogger.exception("Cannot create SMDServerHandle.", e2);
			// Any RemoteException aborts start, so the deploy callback, listeners and watchdog
			// below are never registered.
			throw new ServiceException(new LocalizableTextFormatter(
					KernelResourceAccessor.getInstance(),
					"Cannot create SMDServerHandle."), e2);
		}

		registerDeployCallBack();
		mm_shell_manager = new SMDShellManager(applicationServiceContext);
		applicationServiceContext.getServiceState()
				.registerContainerEventListener(mm_shell_manager);

		mm_serverJNDIBinder = new ServerBinder();
		mm_jndiObjReg = new SMDJNDIObjectRegistrator();
		// ServerBinder and SMDJNDIObjectRegistrator implement both monitor interfaces. The cast
		// picks the registerListener overload, and stop() must unregister with the same casts.
		SMDEventsManager.getInstance().registerListener(
				(ISMDEventMonitor) mm_serverJNDIBinder);
		SMDEventsManager.getInstance().registerListener(
				(ISMDMaintenanceModeMonitor) mm_serverJNDIBinder);
		SMDEventsManager.getInstance().registerListener(
				(ISMDMaintenanceModeMonitor) mm_jndiObjReg);
		SMDEventsManager.getInstance().registerListener(
				(ISMDEventMonitor) mm_jndiObjReg);

		// get the j2ee server node ID of this server.
		mm_j2eeServerNodeID = mm_applicationServiceContext.getClusterContext()
				.getClusterMonitor().getCurrentParticipant().getClusterId();

		// Counts all participants including this one. With 1 participant this is false, with 2 or
		// more it is true.
		boolean isACluster = mm_applicationServiceContext.getClusterContext()
				.getClusterMonitor().getParticipants().length > 1; // we have
		// more than
		// current server
		// participant

		// @LOCKING
		try {
			// Cached in a static field, so a later start in the same class loader does not look
			// the class up again.
			if (lockingManagerClass == null) {

				lockingManagerClass = loadClassByName("com.sap.smd.cluster.locking.LockingManager");
			}
			// loading the class by name runs its static initializer
			lockingManagerClass.getClass();
		} catch (final Throwable e) {
			// Throwable is caught so that a missing class (NoClassDefFoundError from
			// loadClassByName) or a failing static initializer is only logged and start continues.
			SMDLogger.exception("Can't initialize the Locking Manager!", e);
		}

		// @DATA
		try {
			if (sharedDataManagerClass == null) {
				sharedDataManagerClass = loadClassByName("com.sap.smd.cluster.shareddata.SharedDataManager");
			}
			// loading the class by name runs its static initializer
			sharedDataManagerClass.getClass();
		} catch (final Throwable e) {
			SMDLogger.exception("Can't initialize the Shared Data Manager!", e);
		}

		// release locks that may be left over from a previous run
		try {
			// A failed unlock is only logged at debug level and does not stop start.
			LockingManager.unlock("SMDServer-connections-logs",
					LockingMode.EXCLUSIVE_NON_CUMULATIVE);
		} catch (UnlockingException ue) {
			SMDLogger
					.debug("Cannot unlock the configuration of connection logs.",
							ue);
		}

		try {
			LockingManager.unlock("SMDServer-monerrors-agents",
					LockingMode.EXCLUSIVE_NON_CUMULATIVE);
		} catch (UnlockingException ue) {
			SMDLogger
					.debug("Cannot unlock the configuration of agent monitoring errors.",
							ue);
		}

		SMDHelper.setSMDHelperDataProvider(new ServerSideSMDHelper());
		mm_certMigrationManager = new CertificateMigrationManager();
		SMDEventsManager.getInstance().registerListener(mm_certMigrationManager);
		SMDEventsManager.getInstance().registerListener(SMDConnectionHistoryManager.getInstance());
		applicationServiceContext.getServiceState().registerClusterEventListener(
				SMDConnectionHistoryManager.getInstance());
		// Called only to create the singletons now; the results are not kept.
		SMDAgentMonitoringErrorsManager.getInstance();
		SMDRepository.getInstance();

		if (mm_serviceProps != null) { // init supported crypto algo
			String encryptionUtils = mm_serviceProps.getProperty("smd.server.encryption.definition");
			// Without this property, mm_supportedServerAlgo keeps whatever value it already had.
			if (encryptionUtils != null) {
				EncryptionUtils.mm_supportedServerAlgo = EncryptionUtils.encryptionSupported(encryptionUtils);
				SMDLogger.debug("Server supported encryption :"
						+ EncryptionUtils.mm_supportedServerAlgo);
			}
		}

		/* smd repository data upgrade */
		try {
			StopWatchExecutor smdRepoUpgrader = new StopWatchExecutor(
					"SMDRepository.Data.Upgrader");
			smdRepoUpgrader.setMethodRunner(new SMDRepositoryDataUpgrader());
			// An interrupt while waiting is only logged and start continues.
			ExecutionManager.get().execute(smdRepoUpgrader,
					300000L); // 5 minutes
		} catch (InterruptedException e) {
			SMDLogger.exception(
					"Can't initialize the SMDRepository Data Upgrader Job!", e);
		}

		/* delete SMD temp folder (configuration folder) if any */
		cleanSMDtempDirectories();

		// provide the "info" JNDI context :
		mm_serverInfo = new SMDServerInfo(ServerFeature.ALL_FEATURES,
				0, mm_j2eeServerNodeID,
				getSMDVersion(), JStartupFramework.getParam("SAPLOCALHOST"),
				isACluster);
		
		// Uses mm_serverInfo-independent repository paths. The "maitenance" spelling must match
		// removeMaintenanceModeListener(), or the listener is never removed.
		addMaintenanceModeListener();
	 
		// The ServerBinder methods call mm_watchDogJNDI.getMethodRunner() without a null check, so
		// this field must be set before they run.
		mm_watchDogJNDI = new StopWatchExecutor("SMDServer.watchdogJNDI");
		mm_watchDogJNDI.setMethodRunner(new WatchDogJNDIContext());
		ExecutionManager.get().scheduleExecution(mm_watchDogJNDI,
				30000L, 20000L, true); // first run after 30 s, then every 20 s

		SMDLogger.info("SMD server started.");
	}

	/**
	 * <p>
	 * Add the maintenance mode listener. Each time a configuration is changed
	 * in the Maintenance mode, the listener will be notified.
	 * </p>
	 */
	private void addMaintenanceModeListener() {
		mm_maintenanceModeListener = new ConfigurationChangedListener() {
			public void configurationChanged(ChangeEvent anEvent) {
				// Passes false, unlike the in-memory check in refresh().
				SMDManager.getInstance().isMaintenanceMode(false);
			}
		};

		try {
			SMDRepository.getInstance().addConfigurationChangedListener(
					mm_maintenanceModeListener,
					SMDRepository.CONFIG_ROOT_PATH + "/"
							+ "maitenance");
			SMDRepository.getInstance().addConfigurationChangedListener(
					mm_maintenanceModeListener,
					SMDRepository.CONFIG_ROOT_PATH + "/"
							+ "maitenance" + "/"
							+ "smd.mode.properties");
		} catch (SMDException e1) {
			SMDLogger.exception(
					"Can't initialize the Maintenance mode listener !", e1);
		}
	}

	/**
	 * <p>
	 * Remove the maintenance mode listener.
	 * </p>
	 */
	private void removeMaintenanceModeListener() {
		try {
			// Paths must be identical to those used in addMaintenanceModeListener(). The listener
			// field is cleared even when removal fails.
			SMDRepository.getInstance().removeConfigurationChangedListener(
					mm_maintenanceModeListener,
					SMDRepository.CONFIG_ROOT_PATH + "/"
							+ "maitenance");
			SMDRepository.getInstance().removeConfigurationChangedListener(
					mm_maintenanceModeListener,
					SMDRepository.CONFIG_ROOT_PATH + "/"
							+ "maitenance" + "/"
							+ "smd.mode.properties");

		} catch (SMDException e1) {
			SMDLogger.exception(
					"Can't initialize the Maintenance mode listener !", e1);
		}

		mm_maintenanceModeListener = null;
	}

	/**
	 * delete automatically quazi incomplete temp folders SMD folder (files) if
	 * any.
	 */
	private void cleanSMDtempDirectories() {
		String tempDir = FileSystemUtils.getTempDir();
		File myFile = new File(tempDir);
		File[] children = myFile.listFiles();
		if (children == null) { // temp folder missing or not readable
			return;
		}
		for (int i = 0; i < children.length; i++) {
			File child = children[i];
			// zippedConf folders are removed together with the folder itself. secstore folders
			// only lose their content.
			if (child.getName().startsWith("zippedConf")) {
				try {
					SMDLogger.info("Delete folder:" + child.getCanonicalPath());
					FileSystemUtils.removeFolderRecursively(child, true);
				} catch (IOException e1) {
					SMDLogger.exception("Could not clean up conf", e1);
				}
			}

			if (child.getName().startsWith("secstore")) {
				try {
					SMDLogger.info("Delete content of folder:"
							+ child.getCanonicalPath());
					FileSystemUtils.removeFolderRecursively(child, false);
				} catch (IOException e1) {
					SMDLogger.exception("Could not clean up conf", e1);
				}
			}
		}
	}

	/**
	 * Method is invoked if the server frame is about to be stopped by the
	 * SAP J2SE Engine. Here, all the main objects are cleared.
	 * 
	 * @throws ServiceRuntimeException
	 *             when the SMD manager can't be shut down.
	 * 
	 * @see ApplicationServiceFrame#stop()
	 */
	public void stop() throws ServiceRuntimeException {
		// A RemoteException here aborts stop before any other resource is released.
		unregisterDeployCallBack();
		SMDLogger.debug("[SMDServerFrame.stop] ENTERING");

		if (mm_serverJNDIBinder != null) {
			SMDEventsManager.getInstance().unregisterListener(
					(ISMDEventMonitor) mm_serverJNDIBinder);
			SMDEventsManager.getInstance().unregisterListener(
					(ISMDMaintenanceModeMonitor) mm_serverJNDIBinder);
			mm_serverJNDIBinder.unbindServer();
		}

		if (mm_jndiObjReg != null) {
			SMDEventsManager.getInstance().unregisterListener(
					(ISMDEventMonitor) mm_jndiObjReg);
			SMDEventsManager.getInstance().unregisterListener(
					(ISMDMaintenanceModeMonitor) mm_jndiObjReg);
			mm_jndiObjReg.destroy();
		}

		if (mm_applicationServiceContext != null) {
			mm_applicationServiceContext.getServiceState()
					.unregisterContainerEventListener();
			mm_applicationServiceContext.getServiceState()
					.unregisterClusterEventListener();
		}

		if (mm_certMigrationManager != null) {
			SMDEventsManager.getInstance()
					.unregisterListener(mm_certMigrationManager);
		}

		if (mm_handle != null) {
			mm_handle.shutdown();
		}

		if (mm_shell_manager != null) {
			mm_shell_manager.destroy();
		}

		// Must come before SMDRepository.shutdown(), because removal goes through
		// SMDRepository.getInstance().
		removeMaintenanceModeListener();
		SMDRepository.shutdown();

		SMDTaskManager.clean();
		SMDUpgradeManager.clean();
		SMDEventsManager.clean();
		SMDConnectionHistoryManager.shutdown();
		SMDAgentMonitoringErrorsManager.shutdown();

		if (mm_smdNotificator != null) {
			mm_smdNotificator.destroy();
		}

		if (mm_serviceProps != null) {
			mm_serviceProps.clear();
		}

		// Only the runner is told to stop; the scheduled executor itself is not cancelled here.
		if (mm_watchDogJNDI != null) {
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner()).stop();
		}

		mm_smdNotificator = null;
		mm_handle = null;
		mm_applicationServiceContext = null;
		mm_serverJNDIBinder = null;
		mm_jndiObjReg = null;
		mm_shell_manager = null;
		mm_serviceProps = null;
		if (mm_smdServerSubContext != null) {
			try {
				mm_smdServerSubContext.close();
			} catch (NamingException e1) {
				/* not relevant */
			}
			mm_smdServerSubContext = null;
		}

		SMDAdminTaskQueueManager.destroy();
		// A failure is rethrown, which skips the remote-access lock reset and the debug logger
		// close below.
		try {
			SMDManager.getInstance().shutdown();
		} catch (SMDException e) {
			SMDLogger
					.exception(
							"[SMDServerFrame.shutdown] SMDManager.shutdown failed.",
							e);
			throw new ServiceRuntimeException(e);
		}

		RemoteAccessUtil.setRemoteAccessLock(null);
		RemoteAccessUtil.setRegistrationLock(null);

		SMDLogger.info("SMDServerHandle unbound.");

		SMDLogger.debug("[SMDServerFrame.stop] EXITING ");
		// Closed last so that every debug message written during stop still reaches it.
		SMDDebugLogger.getInstance().close(); // last statement
	}

	/**
	 * Registering the deployment callback for the current cluster
	 * participant.
	 * 
	 * @exception ServiceException
	 *                - when the Deploy Service can't be accessed.
	 * 
	 */
	private void registerDeployCallBack() throws ServiceException {
		try {
			DeployService deployService = (DeployService) mm_applicationServiceContext
					.getContainerContext().getObjectRegistry()
					.getServiceInterface("deploy");
			deployService
					.registerDeployCallback(
							SMDEventsManager.getInstance(),
							new String[] { mm_applicationServiceContext
									.getClusterContext().getClusterMonitor()
									.getCurrentParticipant().getName() });
		} catch (RemoteException ex) {
			throw new ServiceException(ex);
		}
	}

	/**
	 * Unregistering the deployment callback
	 * 
	 * @throws ServiceRuntimeException
	 *             - when the Deploy Service can't be accessed.
	 * 
	 */
	private void unregisterDeployCallBack() throws ServiceRuntimeException {
		try {
			String[] servers = { mm_applicationServiceContext
					.getClusterContext().getClusterMonitor()
					.getCurrentParticipant().getName() };
			DeployService deployService = (DeployService) mm_applicationServiceContext
					.getContainerContext().getObjectRegistry()
					.getServiceInterface("deploy");
			deployService.unregisterDeployCallback(
					SMDEventsManager.getInstance(), servers);
		} catch (RemoteException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Returns the SMD Server Properties.
	 * 
	 * @return a {@link Properties} object.
	 */
	public Properties getServiceProps() {
		return mm_serviceProps;
	}

	/**
	 * Returns the engine status of the current cluster participant.
	 * 
	 * @return a <code>byte</code> engine status.
	 */
	public byte getEngineStatus() {
		// Dereferences mm_applicationServiceContext, which is null before start and after stop.
		ClusterElement ci = mm_applicationServiceContext.getClusterContext()
				.getClusterMonitor().getCurrentParticipant();
		return ci.getState();
	}

	/**
	 * Returns the core monitor runtime status.
	 * 
	 * @return a <code>byte</code> runtime status.
	 */
	public byte getRuntimeStatus() {
		return mm_applicationServiceContext.getCoreContext().getCoreMonitor()
				.getRuntimeMode();
	}

	/**
	 * Returns the current core monitor runtime action.
	 * 
	 * @return a <code>byte</code> runtime action
	 */
	public byte getRuntimeAction() {
		return mm_applicationServiceContext.getCoreContext().getCoreMonitor()
				.getRuntimeAction();
	}

	/**
	 * Returns the SMD server JNDI Binder class instance.
	 * 
	 * @return a {@link ServerBinder}.
	 */
	public ServerBinder getServerJNDIBinder() {
		return mm_serverJNDIBinder;
	}

	/**
	 * Returns the initial context.
	 * 
	 * @return the initial context
	 */
	public Context getInitialContext() {
		return getInitialContext(false);
	}

	/**
	 * Returns an initial context, and specific its repliation property.
	 * 
	 * @param replicate
	 *            - boolean to set the repliation property.
	 * @return java.naming.Context implementation.
	 */
	protected Context getInitialContext(boolean replicate) {
		Hashtable env = new Hashtable();
		if (replicate) {
			// The "Replicate" property is only added for replicate == true; otherwise the default
			// environment is used.
			env.put("Replicate", "true");
		}
		Context ictxt = null;
		try {
			ictxt = new InitialContext(env);
		} catch (NamingException e1) {
			SMDLogger.exception(
					"[SMDServerFrame] Cannot create initial context.", e1);
		}
		return ictxt;
	}

	/**
	 * May still return null when maintenance mode is on or binding fails.
	 */
	Context getSmdServerSubContext() {
		refresh();
		return mm_smdServerSubContext;
	}

	private void refresh() {
		if (!SMDManager.getInstance().isMaintenanceMode(true)) // check in
																// memory
		{
			if (mm_smdServerSubContext == null) // not bound or corrupted during a shutdown
			{
				// bindServer() checks maintenance mode again itself before binding.
				mm_serverJNDIBinder.bindServer();
			}
		}
	}

	Context _lookupSmdServerSubContext(Context ictxt) {
		Context context = null;
		// The thread's own class loader is restored in finally, even when the lookup fails. Any
		// exception results in null.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			context = (Context) ictxt.lookup(SMD_SERVER_CONTEXT);
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
					.logInfo("[Serverbinder.bindServer] _lookupSmdServerSubContext("
							+ SMD_SERVER_CONTEXT + ") : " + context + ".");
		} catch (Exception e) {
			// not found: the caller handles the null result
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
		return context;
	}

	/**
	 * Creates the parent first, then status, info and logviewerserver. Each step is independent,
	 * and an existing name is ignored, so repeated calls are harmless. The return value is the
	 * context created last and is null when every name already existed. For that reason
	 * _bindServer() ignores it and looks the context up instead.
	 */
	Context _bindSmdServerSubContext(Context ictxt) {
		Context context = null;
		try {
			context = ictxt.createSubcontext(SMD_SERVER_CONTEXT);
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
					.logInfo("[Serverbinder.bindServer] createSubcontext("
							+ SMD_SERVER_CONTEXT + ") : " + context + ".");
		} catch (NameAlreadyBoundException e) {
			// already bound
		} catch (NamingException e) {
			SMDLogger
					.exception(
							"[SMDServerFrame] Failed to bind " + SMD_SERVER_CONTEXT,
							e);
		}

		// this sub context describes the agent status feature.
		try {
			context = ictxt.createSubcontext(SMD_SERVER_CONTEXT + "/" + SUB_CONTEXT_STATUS);
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
					.logInfo("[Serverbinder.bindServer] createSubcontext("
							+ SMD_SERVER_CONTEXT + "/" + SUB_CONTEXT_STATUS + ") : " + context
							+ ".");
		} catch (NameAlreadyBoundException e) {
			// already bound
		} catch (NamingException e) {
			SMDLogger
					.exception(
							"[SMDServerFrame] Failed to bind " + SMD_SERVER_CONTEXT,
							e);
		}

		// this sub context describes any additionnal feature provided by server
		try {
			context = ictxt.createSubcontext(SMD_SERVER_INFO_CONTEXT);
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
					.logInfo("[Serverbinder.bindServer] createSubcontext("
							+ SMD_SERVER_INFO_CONTEXT + ") : " + context + ".");
		} catch (NameAlreadyBoundException e) {
			// already bound
		} catch (NamingException e) {
			SMDLogger
					.exception(
							"[SMDServerFrame] Failed to bind " + SMD_SERVER_INFO_CONTEXT,
							e);
		}

		// this sub context handle the log viewer features.
		try {
			context = ictxt.createSubcontext(SMD_SERVER_LVS_CONTEXT);
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
					.logInfo("[Serverbinder.bindServer] createSubcontext("
							+ SMD_SERVER_LVS_CONTEXT + ") : " + context + ".");
		} catch (NameAlreadyBoundException e) {
			// already bound
		} catch (NamingException e) {
			SMDLogger.exception("[SMDServerFrame] Failed to bind "
					+ SMD_SERVER_LVS_CONTEXT, e);
		}
		return context;
	}

	/**
	 * Returns the SMD server notificator. The {@link SMDNotification} instance.
	 * 
	 * @return an instance of {@link SMDNotification}.
	 */
	public SMDNotification getSmdNotificator() {
		return mm_smdNotificator;
	}

	/**
	 * Returns the shell running instance.
	 * 
	 * @return the {@link SMDShellManager} instance.
	 */
	public SMDShellManager getShellManager() {
		return mm_shell_manager;
	}

	/**
	 * Returns the current server frame current node ID,
	 * 
	 * @return an <code>int</code> Id of the current node.
	 */
	public int getJ2eeCurrentServerNodeID() {
		return mm_j2eeServerNodeID;
	}

	/**
	 * Returns the JNDI object registrator.
	 * 
	 * @return the {@link SMDJNDIObjectRegistrator} instance.
	 */
	public SMDJNDIObjectRegistrator getJndiObjRegistor() {
		return mm_jndiObjReg;
	}

	/** The application service context of the SMD service. */
	private ApplicationServiceContext mm_applicationServiceContext = null;

	/** SMD server Handle, it is returned to the client of the server. */
	private SMDServerHandle mm_handle = null;

	/** SMD Server Properties. */
	private Properties mm_serviceProps = null;

	/** SMD Shell manager. */
	private SMDShellManager mm_shell_manager = null;

	/** Smd Server specific JNDI objects Binder. */
	private ServerBinder mm_serverJNDIBinder = null;

	/** Smd Server JNDI sub context. */
	private Context mm_smdServerSubContext = null;

	/** SMD Server notificator. */
	private SMDNotification mm_smdNotificator = null;

	/**
	 * Smd registrator. When server is started, the registrator will start to
	 * register all the necessary connections to the given server.
	 */
	private SMDJNDIObjectRegistrator mm_jndiObjReg = null;

	/** {@link CertificateMigrationManager} instance. */
	private CertificateMigrationManager mm_certMigrationManager = null;

	/** Server frame current node ID, it's a: j2ee kernel node ID. */
	private int mm_j2eeServerNodeID = -1;

	/** Listener on the maintenance mode configuration. */
	private ConfigurationChangedListener mm_maintenanceModeListener = null;

	/** Server information bound to the JNDI service. */
	private SMDServerInfo mm_serverInfo = null;

	/** watchdog for JNDI problem (the entries are disarear ...) */
	StopWatchExecutor mm_watchDogJNDI = null;

	/**
	 * 
	 * Internaly used class, in order to bind or rebind the
	 * {@link SMDServerHandle} to the server JNDI service.
	 * 
	 */
	class ServerBinder implements ISMDEventMonitor,
			ISMDMaintenanceModeMonitor {

		public static final String SERVER_BINDER_LISTENER_ID = "SMDManager:ServerBinder";

		/**
		 * {@inheritDoc}
		 */
		public String getID() {
			return SERVER_BINDER_LISTENER_ID;
		}

		/**
		 * {@inheritDoc}
		 */
		public void processApplicationDeploymentEvent(String anApplicationName) {
		}

		/**
		 * {@inheritDoc}
		 */
		public void processApplicationRemovingEvent(String anApplicationName) {
		}

		/**
		 * {@inheritDoc}
		 */
		public void processServerStarted() {
			bindServerInfo(); //we can inform now about the server info object
			bindServer(); // server binded, and ready to receive agent
							// connection
		}

		/**
		 * Bind the given SMD server handle, to the server JNDI service. This
		 * method is just a thread launcher. The {@link #_bindServer()} is
		 * really executed in a specific, synchronized, thread.
		 * <p>
		 * This step will declare the SMD server as a service.
		 */
		public void bindServer() {

			if (!SMDManager.getInstance().isMaintenanceMode()) {
				// The caller blocks until the engine thread releases the count. Releasing in
				// finally keeps the caller from waiting forever if _bindServer() throws. If the
				// caller is interrupted, it stops waiting while the bind may still be running.
				final CountDown blockSync = new CountDown(1);
				mm_applicationServiceContext
						.getCoreContext()
						.getThreadSystem()
						.startThread(new Runnable() {
							public void run() {
								try {
									_bindServer();
								} finally {
									blockSync.release();
								}
							}
						}, true);

				try {
					blockSync.acquire(); // wait for _bindServer to complete
				} catch (InterruptedException ie) {
					SMDLogger
							.exception(
									"[ServerBinder.bindServer] waiting for bindServer action failed",
									ie);
				}
			} else {
				SMDLogger
						.warning("[Serverbinder.bindServer]Maintenance Mode enabled, SMD agent registration disabled.");
			}
		}

		/**
		 * Bind the server information, to the server JNDI service. In
		 * order to thread consistent the thread A is waiting for the thread B
		 * to execute the wanted action, The A thread is blocked, while B is
		 * working.
		 */
		public void bindServerInfo() {

			if (!SMDManager.getInstance().isMaintenanceMode()) {
				final CountDown blockSync = new CountDown(1);
				mm_applicationServiceContext
						.getCoreContext()
						.getThreadSystem()
						.startThread(new Runnable() {
							public void run() {
								try {
									_bindServerInfo();
								} finally {
									blockSync.release();
								}
							}
						}, true);

				try {
					blockSync.acquire(); // wait for _bindServerInfo to
											// complete
				} catch (InterruptedException ie) {
					SMDLogger
							.exception(
									"[ServerBinder.bindServer] waiting for bindServer action failed",
									ie);
				}
			} else {
				SMDLogger
						.warning("[Serverbinder.bindServer]Maintenance Mode enabled, SMD agent registration disabled.");
			}

		}

		/** bind the server information (to the server JNDI service). */
		synchronized void _bindServerInfo() {

			Context ictxt = null;
			ClassLoader loader = Thread.currentThread()
					.getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(
						getClass().getClassLoader());
				// The info object is bound through a non-replicated context.
				ictxt = getInitialContext(false); // skip "replicated" for it
			} finally {
				Thread.currentThread().setContextClassLoader(loader);
			}

			try {
				// Before start has built mm_serverInfo, nothing is bound.
				if (mm_serverInfo != null) {
					ictxt.rebind(JNDI_SMDSERVER_NAME_INFO, mm_serverInfo);
				}
			} catch (Exception e) {
				SMDLogger.exception(
						"[Serverbinder.bindServer] Failed to bind "
								+ SMD_SERVER_CONTEXT, e);
			} finally {
				if (ictxt != null) {
					try {
						ictxt.close();
					} catch (NamingException e) {
						// absolutely not relevant...
					}
				}
			}
		}

		/** bind the server (to the server JNDI service). */
		synchronized void _bindServer() {

			Context ictxt = null;
			ClassLoader loader = Thread.currentThread()
					.getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(
						getClass().getClassLoader());
				ictxt = getInitialContext(true);
				((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
						.logInfo("[Serverbinder.bindServer] getInitialContext "
								+ ictxt + ".");
			} finally {
				Thread.currentThread().setContextClassLoader(loader);
			}

			try {
				// A failed start leaves mm_handle null, so nothing is bound and the cached sub
				// context is left as it was.
				if (mm_handle == null) {
					SMDLogger
							.error("[Serverbinder.bindServer] Cannot bind Server handle because instance is null.");
					return;
				}

				// The sub contexts must exist and be found before the handle is bound. If the
				// lookup yields null, the handle stays unbound.
				_bindSmdServerSubContext(ictxt);
				mm_smdServerSubContext = _lookupSmdServerSubContext(ictxt); // refresh
																			// local
																			// reference
				if (mm_smdServerSubContext == null) {
					SMDLogger
							.error("[Serverbinder.bindServer] Cannot initialize SMD server sub context");
					return;
				}

				//bind the handle using non-duplicated context:
				Context handleCtxt = getInitialContext();
				try {
					// The handle is bound through a non-replicated context, while the sub contexts
					// above use the replicated one.
					handleCtxt.rebind(JNDI_SMDSERVER_NAME, mm_handle);
				} finally {
					closeContext(handleCtxt);
				}

			} catch (Exception e) {
				SMDLogger.exception(
						"[Serverbinder.bindServer] Failed to bind "
								+ SMD_SERVER_CONTEXT, e);
			} finally {
				closeContext(ictxt);
			}
		}

		/**
		 * Unbind the given SMD server handle, form the SMD server JNDI
		 * service.
		 */
		public void unbindServer() {

			// Not gated on maintenance mode, unlike bindServer(), so it also runs while
			// maintenance mode is being enabled. The handle is unbound before its sub contexts are
			// destroyed.
			final CountDown blockSync = new CountDown(1);
			mm_applicationServiceContext.getCoreContext().getThreadSystem()
					.startThread(new Runnable() {
						public void run() {
							try {
								((WatchDogJNDIContext) mm_watchDogJNDI
										.getMethodRunner())
										.logInfo("[Serverbinder.bindServer] unbind all objects .");
								unbindSmdServer();
								unbindSmdServerSubContext();
							} finally {
								blockSync.release();
							}
						}
					}, true);

			try {
				blockSync.acquire(); // wait for the unbinding to complete
			} catch (InterruptedException ie) {
				SMDLogger.exception("[ServerBinder.unbindServer] waiting for unbindServer action failed", ie);
			}


		}

		/**
		 * Unbind the given SMD server handle from the JNDI service.
		 */
		public void unbindSmdServer() {

			InitialContext ictxt = null;
			try {
				ictxt = new InitialContext();
			} catch (NamingException e1) {
				SMDLogger
						.exception(
								"[Serverbinder.unbindServer] Cannot create initial context.",
								e1);
				return;
			}

			try {
				ictxt.unbind(JNDI_SMDSERVER_NAME);
			} catch (Exception e) {
				SMDLogger.exception(
						"[Serverbinder.unbindServer] Cannot unbind " + JNDI_SMDSERVER_NAME, e);
			} finally {
				closeContext(ictxt);
			}
		}

		/** Closes the given context, if any. */
		private void closeContext(Context ctxt) {
			if (ctxt != null) {
				try {
					ctxt.close();
				} catch (NamingException e) {
					/* not relevant */
				}
			}
		}

		/**
		 * Destroy the smd server sub context.
		 */
		public void unbindSmdServerSubContext() {

			Context ictxt = null;
			Context replicatedICtxt = null;
			ictxt = getInitialContext();
			replicatedICtxt = getInitialContext(true);
			// Both contexts are needed: lookups use the replicated one, destroys the plain one.
			if ((ictxt == null) || (replicatedICtxt == null)) {
				SMDLogger
						.error("[Serverbinder.unbindSmdServerSubContext] Cannot create initial context.");
				closeContext(ictxt);
				closeContext(replicatedICtxt);
				return;
			}
			((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
					.logInfo("[Serverbinder.bindServer] unbindSmdServerSubContext : "
							+ replicatedICtxt + ".");

			Context SMDSubContext = null;
			ClassLoader loader = Thread.currentThread()
					.getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(
						getClass().getClassLoader());
				// following common sense, we also have to use the replicated context...
				SMDSubContext = (Context) replicatedICtxt.lookup(SMD_SERVER_CONTEXT);
				((WatchDogJNDIContext) mm_watchDogJNDI.getMethodRunner())
						.logInfo("[Serverbinder.bindServer] SMDSubContext : "
								+ SMDSubContext + ".");
			} catch (NamingException e1) {
				SMDLogger
						.warning("[Serverbinder.unbindSmdServerSubContext] Context "
								+ SMD_SERVER_CONTEXT + " not found ");
				closeContext(ictxt);
				closeContext(replicatedICtxt);
				return;
			} finally {
				Thread.currentThread().setContextClassLoader(loader);
			}

			NamingEnumeration ne = null;
			try {
				try {
					// If listing fails, ne stays null and only the explicit child cleanup below
					// runs. A failing single binding is logged and the loop continues.
					ne = SMDSubContext.listBindings(""); // empty context
				} catch (Exception e) {
					// no bindings to remove
				}
				if (ne != null) {
					while (ne.hasMoreElements()) {
						try {
							Binding ncp = (Binding) ne.nextElement();
							String name = ncp.getName();
							Object o = ncp.getObject();
							// Child contexts are skipped here. The info, status and
							// logviewerserver contexts are emptied and destroyed by the explicit
							// steps below.
							if (o instanceof Context) {
								continue;
							} else {
								SMDSubContext.unbind(name);
								((WatchDogJNDIContext) mm_watchDogJNDI
										.getMethodRunner())
										.logInfo("[Serverbinder.bindServer] unbind : '"
												+ name + "'.");
							}
						} catch (Exception e) {
							SMDLogger
									.exception(
											"[SMDServerFrame.unbindSmdServerSubContext] Error occured.",
											e);
						}
					}
				}

				// clean subsubcontext
				String infoSubSubContext = SMD_SERVER_INFO_CONTEXT;
				loader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(
							getClass().getClassLoader());
					// Lookups go through the replicated context, but destroySubcontext goes
					// through the plain one. Any NamingException, including one raised inside
					// clearContext, is logged as "not found".
					Context infoCtxt = (Context) replicatedICtxt
							.lookup(infoSubSubContext);
					clearContext(infoCtxt);
					ictxt.destroySubcontext(infoSubSubContext);
				} catch (NamingException e) {
					SMDLogger
							.warning("[Serverbinder.unbindSmdServerSubContext] Context "
									+ infoSubSubContext + " not found ");
				} finally {
					Thread.currentThread().setContextClassLoader(loader);
				}

				// clean subsubcontext "status"
				loader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(
							getClass().getClassLoader());
					Context statusCtxt = (Context) replicatedICtxt
							.lookup("com.sap.smd.server.connections/status");
					clearContext(statusCtxt);
					ictxt.destroySubcontext("com.sap.smd.server.connections/status");
				} catch (NamingException e) {
					SMDLogger
							.warning("[Serverbinder.unbindSmdServerSubContext] Context com.sap.smd.server.connections/status not found ");
				} finally {
					Thread.currentThread().setContextClassLoader(loader);
				}

				// clean subsubcontext "logviewerserver"
				loader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(
							getClass().getClassLoader());
					Context statusCtxt = (Context) replicatedICtxt
							.lookup("com.sap.smd.server.connections/logviewerserver");
					clearContext(statusCtxt);
					ictxt.destroySubcontext("com.sap.smd.server.connections/logviewerserver");
				} catch (NamingException e) {
					SMDLogger
							.warning("[Serverbinder.unbindSmdServerSubContext] Context com.sap.smd.server.connections/logviewerserver not found ");
				} finally {
					Thread.currentThread().setContextClassLoader(loader);
				}
				try {
					// The parent is destroyed last. A JNDI context generally cannot be destroyed
					// while it still holds bindings, so its children must be emptied and removed
					// first.
					ictxt.destroySubcontext("com.sap.smd.server.connections");
				} catch (NamingException e) {
					SMDLogger
							.warning("[Serverbinder.unbindSmdServerSubContext] Context com.sap.smd.server.connections not found ");
				}
			} finally {
				// Reached only after the sub context was found; the early returns above leave this
				// cache untouched. Clearing it makes the next getSmdServerSubContext() call rebind
				// through refresh().
				mm_smdServerSubContext = null;
				closeContext(ictxt);
				closeContext(replicatedICtxt);
			}
			
		}

		/**
		 * Depth first: a nested context is emptied before it is destroyed. Any NamingException
		 * stops the walk and goes to the caller.
		 */
		private void clearContext(Context ctxt) throws NamingException {
			NamingEnumeration ne = ctxt.listBindings("");
			while (ne.hasMoreElements()) {
				Binding element = (Binding) ne.nextElement();
				if (element.getObject() instanceof Context)
				{
					clearContext((Context) element.getObject());
					ctxt.destroySubcontext(element.getName());
				} else {
					String name = element.getName();
					ctxt.unbind(name);
				}
			}
		}
		
		/* Maintenance Mode monitor interface */
		
		/**
		 * {@inheritDoc}
		 */
		public void processMaintenanceModeEnabledEvent()
		{
			SMDLogger.debug("[ServerBinder] Maintenance Mode enabling in progress ...");
			// The handle is unbound first so no new agent can look it up, then connections and
			// agent entries are dropped.
			unbindServer ();
			AgentConnectionManager.shutdown();
			SMDManager.getInstance().cleanUpAgentEntries();
			
		    // in maintenance mode: no monitoring !
			StopWatchProxy.destroy();
			
			// Status values: 0 means ok, 1 means maintenance. The constructor in start() uses 0.
			mm_serverInfo.setServerStatus(1); // maintenance
			// bindServerInfo() refuses in maintenance mode, so the maintenance status is bound here.
			_bindServerInfo();

			SMDLogger.debug("[ServerBinder] Maintenance Mode enabled.");				
			
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void processMaintenanceModeDisabledEvent()
		{
	
			SMDLogger.debug("Maintenance Mode disabling in progress ...");
			// bindServer() binds only if SMDManager already reports that maintenance mode is off.
			bindServer();

			mm_serverInfo.setServerStatus(0); // ok
			bindServerInfo();

			SMDLogger.debug("Maintenance Mode disabled.");				
		}
		
	}
	
	/**
	 * load a class by its name
	 * @param className the name of the class
	 * @return the class object
	 */
	static Class loadClassByName(final String className) {
		try {
			// Class.forName also initializes the class, which runs its static initializer.
			return Class.forName(className); // load the class
		} catch (final ClassNotFoundException cnfe) {
			// ClassNotFoundException is turned into an Error that keeps the original as its cause.
			// start() catches it as a Throwable.
			final NoClassDefFoundError ncdfe = new NoClassDefFoundError();
			ncdfe.initCause(cnfe); // chain exceptions manually
			throw ncdfe;
		}
	}

	/** The Locking Manager Class */
	static Class lockingManagerClass = null;

	/** The Shared Data Manager Class */
	static Class sharedDataManagerClass = null;
}
