package com.sap.smd;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.KernelResourceAccessor;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.services.deploy.DeployService;
import com.sap.localization.LocalizableTextFormatter;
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
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Class SMDServerFrame - cycle start/stop of the SMD server 
 */
public class SMDServerFrame implements ApplicationServiceFrame {

	// ////////////////////////////////////////////////////////////
	// ///////// [ BEGIN ] SMD Server Constants ///////////////////
	// ////////////////////////////////////////////////////////////

	/**
	 * JNDI name of the SMD server handle
	 */
	public static final String JNDI_SMDSERVER_NAME = "smdserver";

	/**
	 * SMD server subcontext name
	 */
	public static final String SMD_SERVER_CONTEXT = "com.sap.smd.server.connections";

	/**
	 * SMD server info subcontext name
	 */
	public static final String SMD_SERVER_INFO_CONTEXT = SMD_SERVER_CONTEXT + "/info";

	/**
	 * SMD server LVS names subcontext name
	 */
	public static final String SMD_SERVER_LVS_CONTEXT = SMD_SERVER_CONTEXT + "/logviewerserver";

	/**
	 * SMD server status subcontext name (relative to SMD_SERVER_CONTEXT)
	 */
	public static final String SUB_CONTEXT_STATUS = "status";

	// ////////////////////////////////////////////////////////////
	// ///////// [ END ] SMD Server Constants /////////////////////
	// ////////////////////////////////////////////////////////////

	// the application servive frame context
	private ApplicationServiceContext mm_applicationServiceContext;

	// The Server Handle
	private SMDServerHandle mm_handle;

	// the servive props.
	private Properties mm_serviceProps;

	// SMD Shell Manager for starting and stopping of the shells
	private SMDShellManager mm_shell_manager = null;

	private ServerBinder mm_serverJNDIBinder;

	/**
	 * Set by _bindServer on a binder thread, cleared by unbindSmdServerSubContext and by stop;
	 * null means not bound.
	 */
	private Context mm_smdServerSubContext;

	private SMDNotification mm_smdNotificator;
	
	private SMDJNDIObjectRegistrator mm_jndiObjReg = null;
	
	private CertificateMigrationManager mm_certMigrationManager = null;
	
	/**
	 * Stays -1 until start reads the current participant's cluster id.
	 */
	private int mm_j2eeServerNodeID = -1;

	// /////////////////////
	// Methods
	// /////////////////////

	/**
	 * Start method FROM this method we INIT the server !
	 * 
	 * @param in_ApplicationServiceContext -
	 *            ApplicationServiceContext.
	 */
	public void start(ApplicationServiceContext in_ApplicationServiceContext) throws ServiceException {
		// get application context
		this.mm_applicationServiceContext = in_ApplicationServiceContext;

		// get service properties
		if (in_ApplicationServiceContext.getServiceState() != null) {
			this.mm_serviceProps = in_ApplicationServiceContext.getServiceState().getProperties();
		}

		// initialize debug logging
		String enableDebug = mm_serviceProps.getProperty("debug.log.enabled");
		// Only "true" in any letter case turns debug logging on; a missing or other value turns it
		// off.
		if (enableDebug != null && enableDebug.equalsIgnoreCase("true")) {
			SMDLogger.setEnableDebugLogger(true);
		} else {
			SMDLogger.setEnableDebugLogger(false);
		}
		
		// create SMD server handle.
		mm_handle = null;
		try {
			// init manager
			SMDManager.getInstance().setApplicationServiceContext(this.mm_applicationServiceContext);
			SMDManager.getInstance().setServerFrame(this);

			// init notificator
			mm_smdNotificator = new SMDNotification(this);

			// init manager
			SMDManager.getInstance().init();

			// init handle
			mm_handle = new SMDServerHandle(this);
				
		} catch (java.rmi.RemoteException e2) {
			// Only RemoteException is handled here; it fails the service start through a
			// ServiceException.
			SMDLogger.exception("Cannot create SMDServerHandle.", e2);
			throw new ServiceException(new LocalizableTextFormatter(KernelResourceAccessor.getInstance(),
					"Cannot create SMDServerHandle."), e2);
		}

		// create listener for deployable events
		registerDeployCallBack();

		// start the shell manager and listen for container events
		mm_shell_manager = new SMDShellManager(this.mm_applicationServiceContext);
		// stop removes this listener by calling unregisterContainerEventListener with no argument.
		mm_applicationServiceContext.getServiceState().registerContainerEventListener(mm_shell_manager);

		// register smd ervice in the current node
		mm_serverJNDIBinder = new ServerBinder();		
				
		mm_jndiObjReg = new SMDJNDIObjectRegistrator();
		
		// Each binder is registered under both listener interfaces; the casts pick the overload,
		// and stop removes exactly these four registrations.
		SMDEventsManager.getInstance().registerListener((ISMDEventMonitor) mm_serverJNDIBinder);
		SMDEventsManager.getInstance().registerListener((ISMDMaintenanceModeMonitor) mm_serverJNDIBinder);
		SMDEventsManager.getInstance().registerListener((ISMDMaintenanceModeMonitor) mm_jndiObjReg);
		SMDEventsManager.getInstance().registerListener((ISMDEventMonitor) mm_jndiObjReg);

		// cluster node id
		this.mm_j2eeServerNodeID = this.mm_applicationServiceContext.getClusterContext().getClusterMonitor()
				.getCurrentParticipant().getClusterId();

		// Class.forName forces the class's static initialization now; Throwable is caught so a
		// load or initializer error is only logged and start continues.
		try {
			Class.forName("com.sap.smd.cluster.locking.LockingManager");
		} catch (Throwable th) {
			SMDLogger.exception("Can't initialize the Locking Manager!", th);
		}

		try {
			Class.forName("com.sap.smd.cluster.shareddata.SharedDataManager");
		} catch (Throwable th) {
			SMDLogger.exception("Can't initialize the Shared Data Manager!", th);
		}

		// unlock the configuration of connection logs
		try {
			// Runs after LockingManager has been loaded above; a failed unlock is only
			// debug-logged and start continues.
			LockingManager.unlock("SMDServer-connections-logs", LockingMode.EXCLUSIVE_NON_CUMULATIVE);
		} catch (UnlockingException ule) {
			SMDLogger.debug("Cannot unlock the configuration of connection logs.", ule);
		}
		// unlock the configuration of agent monitoring errors
		try {
			LockingManager.unlock("SMDServer-monerrors-agents", LockingMode.EXCLUSIVE_NON_CUMULATIVE);
		} catch (UnlockingException ule) {
			SMDLogger.debug("Cannot unlock the configuration of agent monitoring errors.", ule);
		}

		SMDHelper.setSMDHelperDataProvider(new ServerSideSMDHelper());
		
		mm_certMigrationManager = new CertificateMigrationManager();
		
		SMDEventsManager.getInstance().registerListener(this.mm_certMigrationManager);
		SMDEventsManager.getInstance().registerListener(SMDConnectionHistoryManager.getInstance());

		// init the monitoring errors manager explicitly
		SMDAgentMonitoringErrorsManager.getInstance();
		
		// enforce initialization : this will launch it's own initializer
		SMDRepository.getInstance();
		
		// -------------------------------------------
		// config allowed server encryption types
		// -------------------------------------------

		if (mm_serviceProps != null) {
			String supportedEncryption = mm_serviceProps.getProperty("smd.server.encryption.definition");
			// Without this property EncryptionUtils keeps its current supported algorithms.
			if (supportedEncryption != null) {
				EncryptionUtils.mm_supportedServerAlgo = EncryptionUtils.encryptionSupported(supportedEncryption);
				SMDLogger.debug("Server supported encryption :" + EncryptionUtils.mm_supportedServerAlgo);
			}
		}

		// run the SMD Repository data upgrader
		try {
			// Only InterruptedException is caught; the job's own outcome is not checked here.
			final StopWatchExecutor smdRepoUpgrader = new StopWatchExecutor("SMDRepository.Data.Upgrader");
			smdRepoUpgrader.setMethodRunner(new SMDRepositoryDataUpgrader());
			// execute upgrade job with 5 min timeout
			ExecutionManager.get().execute(smdRepoUpgrader, 300000l);
		} catch (InterruptedException ie) {
			SMDLogger.exception("Can't initialize the SMDRepository Data Upgrader Job!", ie);
		}

		// clean up any left over temp folders
		String baseTempDir = FileSystemUtils.getTempDir();
		File myFile = new File(baseTempDir);
		File[] contents = myFile.listFiles();
		// listFiles returns null when the temp directory is missing, not a directory or
		// unreadable; the loop then does nothing.
		for (int i = 0; contents != null && i < contents.length; i++) {
			File file = contents[i];
			// zippedConf folders are removed with the folder itself, secstore folders only have
			// their content removed.
			if (file.getName().startsWith("zippedConf")) {
				try {
					SMDLogger.info("Delete folder:" + file.getCanonicalPath());
					FileSystemUtils.removeFolderRecursively(file, true);
				} catch (IOException e1) {
					SMDLogger.exception("Could not clean up conf", e1);
				}
			}
			if (file.getName().startsWith("secstore")) {
				try {
					SMDLogger.info("Delete content of folder:" + file.getCanonicalPath());
					FileSystemUtils.removeFolderRecursively(file, false);
				} catch (IOException e1) {
					SMDLogger.exception("Could not clean up conf", e1);
				}
			}
		}
			
		SMDLogger.info("SMD server started.");
	}

	/**
	 * Stop method FROM this method we STOP the server !
	 */
	public void stop() throws ServiceRuntimeException {
		// unregister deploy callback
		unregisterDeployCallBack();

		// The deploy callback is removed first, while mm_applicationServiceContext is still set;
		// it is nulled further down.
		SMDLogger.debug("[SMDServerFrame.stop] ENTERING");

		// unregister server
		if ( this.mm_serverJNDIBinder != null) {
			// deactivate SMD Events manager listeners
			SMDEventsManager.getInstance().unregisterListener((ISMDEventMonitor) mm_serverJNDIBinder);
			// Listeners are removed before unbinding so a maintenance-mode event cannot bind the
			// server again during stop.
			SMDEventsManager.getInstance().unregisterListener((ISMDMaintenanceModeMonitor) mm_serverJNDIBinder);

			// unbind server object
			mm_serverJNDIBinder.unbindServer();
		}
		
		if ( this.mm_jndiObjReg != null ) {
			SMDEventsManager.getInstance().unregisterListener((ISMDEventMonitor) mm_jndiObjReg);
			SMDEventsManager.getInstance().unregisterListener((ISMDMaintenanceModeMonitor) mm_jndiObjReg);
			
			mm_jndiObjReg.destroy();
		}
		
		// remove listener for container events
		if ( this.mm_applicationServiceContext != null ) {
			mm_applicationServiceContext.getServiceState().unregisterContainerEventListener();
		}
		
		// remove certificate migrator
		if ( this.mm_certMigrationManager != null ) {
			SMDEventsManager.getInstance().unregisterListener(mm_certMigrationManager);
		}

		// shutdown SMD server handle
		if ( this.mm_handle != null ) {
			// The handle is shut down only after its JNDI binding is gone.
			mm_handle.shutdown();
		}
		
		// shutdown shells
		if ( this.mm_shell_manager != null ) {
			mm_shell_manager.destroy();
		}

		SMDRepository.shutdown();

		// destroy task manager
		SMDTaskManager.clean();

		// destroy the upgrade manager
		SMDUpgradeManager.clean();

		// Clean up the SMDEventsManager
		SMDEventsManager.clean();
		
		// shutdown the connection history manager
		SMDConnectionHistoryManager.shutdown();
		
		// shutdown monitoring errors manager
		SMDAgentMonitoringErrorsManager.shutdown();
		
 		// destroy notificator
		if (mm_smdNotificator != null) {
			mm_smdNotificator.destroy();
		}

		// destroy service props
		if (mm_serviceProps != null) {
			mm_serviceProps.clear();
		}

		// clean up all references
		mm_smdNotificator = null;
		mm_handle = null;
		mm_applicationServiceContext = null;
		mm_serverJNDIBinder = null;
		mm_jndiObjReg = null;
		mm_shell_manager = null;
		mm_serviceProps = null;
		if (mm_smdServerSubContext != null) {
			try {
				// A failure to close is ignored; the field is cleared either way.
				mm_smdServerSubContext.close();
			} catch (NamingException ne) {				
			}
			mm_smdServerSubContext = null;
		}
		
		// framework clean up
		SMDAdminTaskQueueManager.destroy();

		// shutdown management of other resources
		try {
			// A failure here is rethrown, so the remaining steps below, including closing the
			// debug logger, are skipped.
			SMDManager.getInstance().shutdown();
		} catch (SMDException e) {
			SMDLogger.exception("[SMDServerFrame.shutdown] SMDManager.shutdown failed.", e);
			throw new ServiceRuntimeException(e);
		}

		// destroy the remote access lock manager
		RemoteAccessUtil.setRemoteAccessLock(null);
		RemoteAccessUtil.setRegistrationLock(null);

		SMDLogger.info("SMDServerHandle unbound.");

		SMDLogger.debug("[SMDServerFrame.stop] EXITING ");

		// destroy the debug logger
		SMDDebugLogger.getInstance().close();
	}
	
	/**
	 * Register the deploy callback for the current server node.
	 */
	private void registerDeployCallBack() throws ServiceException {
		try {
			DeployService ds = (DeployService) (mm_applicationServiceContext.getContainerContext().getObjectRegistry()
					.getServiceInterface("deploy"));

			// The callback covers only the current cluster node.
			String[] servers = new String[] { mm_applicationServiceContext.getClusterContext().getClusterMonitor()
					.getCurrentParticipant().getName() };

			ds.registerDeployCallback(SMDEventsManager.getInstance(), servers);

		} catch (RemoteException re) {
			throw new ServiceException(re);
		}
	}
	
	/**
	 * Unregister deploy callback
	 */
	private void unregisterDeployCallBack() throws ServiceRuntimeException {
		try {
			String[] servers = new String[] { mm_applicationServiceContext.getClusterContext().getClusterMonitor()
					.getCurrentParticipant().getName() };
			
			DeployService ds = (DeployService) (mm_applicationServiceContext.getContainerContext().getObjectRegistry()
					.getServiceInterface("deploy"));
			
			ds.unregisterDeployCallback(SMDEventsManager.getInstance(), servers);
			
		} catch (RemoteException re) {
			throw new ServiceRuntimeException(re);
		}

	}

	// ///////////////
	// Accessors
	// ///////////////

	/**
	 * Get service props.
	 * 
	 * @return Properties - Properties.
	 */
	public Properties getServiceProps() {
		return this.mm_serviceProps;
	}

	/**
	 * Get the state of the current cluster participant.
	 * 
	 * @return byte - state.
	 */
	public byte getEngineStatus() {
		// Valid only between start and stop; stop nulls the service context.
		ClusterElement ci = this.mm_applicationServiceContext.getClusterContext().getClusterMonitor()
				.getCurrentParticipant();
		return ci.getState();
	}

	/**
	 * Get the mode of the runtime.
	 * 
	 * @return byte - state.
	 */
	public byte getRuntimeStatus() {
		return this.mm_applicationServiceContext.getCoreContext().getCoreMonitor().getRuntimeMode();
	}

	/**
	 * Get runtime action.
	 * 
	 * @return byte - state.
	 */
	public byte getRuntimeAction() {
		return this.mm_applicationServiceContext.getCoreContext().getCoreMonitor().getRuntimeAction();
	}

	/**
	 * Get server binder.
	 * 
	 * @return ServerBinder.
	 */
	public ServerBinder getServerJNDIBinder() {
		return this.mm_serverJNDIBinder;
	}

	/**
	 * Get the (non-replicated) initial context.
	 * 
	 * @return Context - initial context.
	 */
	public Context getInitialContext() {
		return getInitialContext(false);
	}

	/**
	 * Get the initial context, optionally replicated.
	 * 
	 * @param replicate -
	 *            the replicate state.
	 * @return Context - initial context, or null if it cannot be created.
	 */
	protected Context getInitialContext(boolean replicate) {
		// "Replicate" is added only for a replicated context; otherwise the environment is empty.
		// Callers must handle a null result.
		Hashtable env = new Hashtable();

	    if (replicate) {	      
	      env.put("Replicate", "true");	     
	    }

	    Context ictxt = null;

	    try {
	      ictxt = new InitialContext(env);
	    } catch (NamingException e1) {
	      SMDLogger.exception("[SMDServerFrame] Cannot create initial context.", e1);
	    }
	    
	    return ictxt;
	}

	/**
	 * May bind the server as a side effect and can still return null.
	 */
	Context getSmdServerSubContext() {
		// ensure that our context is there
		refresh();
		
		return mm_smdServerSubContext;
	}

	private void refresh() {
		// Binds only when maintenance mode is off and no subcontext is cached yet; bindServer
		// blocks until the binding thread ends, but the field can still be null afterwards if
		// binding failed.
		if (SMDManager.getInstance().isMaintenanceMode(false) == false &&  mm_smdServerSubContext == null) {
			mm_serverJNDIBinder.bindServer();
		}
	}

	/**
	 * The context class loader is switched to this service's loader so the lookup resolves classes
	 * with it; finally restores the caller's loader. Any exception gives null, the same as a
	 * missing context.
	 */
	Context _lookupSmdServerSubContext(final Context ictxt) {
		Context context = null;

		ClassLoader current = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			context = (Context) (ictxt.lookup(SMD_SERVER_CONTEXT));
		} catch (Exception rex1) {
			return context;
		} finally {
			Thread.currentThread().setContextClassLoader(current);
		}

		return context;

	}

	/**
	 * Command that creates the SMD server subcontext and its status, info and
	 * log viewer server subcontexts.
	 * 
	 * @return Context - smd server subcontext.
	 */
	Context _bindSmdServerSubContext(final Context ictxt) {
		// Returns only a context created by this call; if it already existed or creation failed
		// the result is null, so callers look it up again afterwards. The parent is created first
		// because the three children are named beneath it.
		Context context = null;

		try {
			context = ictxt.createSubcontext(SMD_SERVER_CONTEXT);
		} catch (javax.naming.NameAlreadyBoundException e) {
			// ignore
		} catch (NamingException e1) {
			SMDLogger.exception("[SMDServerFrame] Failed to bind " + SMD_SERVER_CONTEXT, e1);
		}

		try {
			ictxt.createSubcontext(SMD_SERVER_CONTEXT + "/" + SUB_CONTEXT_STATUS);
		} catch (javax.naming.NameAlreadyBoundException e) {
			// ignore
		} catch (NamingException e1) {
			SMDLogger.exception("[SMDServerFrame] Failed to bind " + SMD_SERVER_CONTEXT, e1);
		}

		try {
			ictxt.createSubcontext(SMD_SERVER_CONTEXT + "/info");
		} catch (javax.naming.NameAlreadyBoundException e) {
			// ignore
		} catch (NamingException e1) {
			SMDLogger.exception("[SMDServerFrame] Failed to bind " + SMD_SERVER_CONTEXT + "/info", e1);
		}

		try {
			ictxt.createSubcontext(SMD_SERVER_LVS_CONTEXT);
		} catch (javax.naming.NameAlreadyBoundException e) {
			// ignore
		} catch (NamingException e1) {
			SMDLogger.exception("[SMDServerFrame] Failed to bind " + SMD_SERVER_LVS_CONTEXT, e1);
		}

		return context;
	}

	/**
	 * Get SMD notificator.
	 * 
	 * @return SMDNotification - notification.
	 */
	public SMDNotification getSmdNotificator() {
		return this.mm_smdNotificator;
	}

	/**
	 * Get SMD Shell Manager.
	 * 
	 * @return SMDShellManager - SMD shell manager.
	 */
	public SMDShellManager getShellManager() {
		return this.mm_shell_manager;
	}

	/**
	 * Get the local server node ID.
	 * @return node ID.
	 */
	public int getJ2eeCurrentServerNodeID() {
		return mm_j2eeServerNodeID;
	}

	/**
	 * @return the JNDI object registrator.
	 */
	public SMDJNDIObjectRegistrator getJndiObjRegistor() {
		return mm_jndiObjReg;
	}

	/**
	 * Class ServerBinder binds and unbinds the SMD server handle and its subcontexts in JNDI.
	 */
	class ServerBinder implements ISMDEventMonitor, ISMDMaintenanceModeMonitor {

		public static final String SERVER_BINDER_LISTENER_ID = "SMDManager:ServerBinder";

		public String getID() {
			return SERVER_BINDER_LISTENER_ID;
		}

		public void processApplicationDeploymentEvent(String appName) {
			// nothing to do at the moment
		}

		public void processApplicationRemovingEvent(String appName) {
			// nothing to do at the moment
		}

		public void processServerStarted() {
			// bind server for agent connections
			bindServer();
		}

		/**
		 * Bind server.
		 */
		public void bindServer() {
			if (SMDManager.getInstance().isMaintenanceMode() == false) {			
				// _bindServer runs on an engine thread while the caller blocks on this one-permit
				// CountDown; the release in finally frees the caller even if binding throws.
				final CountDown blockSync = new CountDown(1);
	
				SMDServerFrame.this.mm_applicationServiceContext.getCoreContext().getThreadSystem().startThread(new Runnable() {
					public void run() {
						try {
							_bindServer();
						} finally {
							blockSync.release();
						}
					}
				}, true);
					
				// An interrupt ends only the wait; the binding thread may still be running and set
				// mm_smdServerSubContext later.
				try {
					blockSync.acquire();
				} catch (InterruptedException irex) {
					SMDLogger.exception("[ServerBinder.bindServer] waiting for bindServer action failed", irex);
				}
			
			} else {
				SMDLogger.warning("[Serverbinder.bindServer]Maintenance Mode enabled, SMD agent registration disabled.");			
			}
		}
			
		/**
		 * Synchronized so concurrent binds on this binder do not interleave; unbindServer does not
		 * take this lock.
		 */
		synchronized void _bindServer() {
			Context ictxt = null;
			ClassLoader current = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				ictxt = getInitialContext(true);
			} finally {
				Thread.currentThread().setContextClassLoader(current);
			}

			try {
				// bind the server SMD object.
				if (mm_handle != null) {

					// Subcontexts are created through the replicated context, while the handle is
					// bound through a non-replicated one.
					_bindSmdServerSubContext(ictxt);

					mm_smdServerSubContext = _lookupSmdServerSubContext(ictxt);

					// Without the subcontext the handle is never bound, so agents cannot look it
					// up.
					if (mm_smdServerSubContext == null) {
						SMDLogger.error("[Serverbinder.bindServer] Cannot initialize SMD server sub context");
						return;
					}

					Context handleCtxt = getInitialContext();
					try {
						// rebind replaces any existing binding under this name, so repeated binds do
						// not fail. A null context from getInitialContext ends in the catch below and
						// is only logged.
						handleCtxt.rebind(JNDI_SMDSERVER_NAME, mm_handle);
					} finally {
						closeContext(handleCtxt);
					}

				} else {
					SMDLogger.error("[Serverbinder.bindServer] Cannot bind Server handle because instance is null.");
				}

			} catch (Exception e) {
				SMDLogger.exception("[Serverbinder.bindServer] Failed to bind " + SMD_SERVER_CONTEXT, e);
			} finally {
				closeContext(ictxt);
			}
		}

		public void unbindServer() {
			final CountDown blockSync = new CountDown(1);
			
			SMDServerFrame.this.mm_applicationServiceContext.getCoreContext().getThreadSystem().startThread(new Runnable() {
				public void run() {
					try {
						// unbind SMD Server Object
						unbindSmdServer();
						
						// unbind SMD Server subcontext
						unbindSmdServerSubContext();
					} finally {
						blockSync.release();
					}
				}
			}, true);
			
			try {
				blockSync.acquire();
			} catch (InterruptedException irex) {
				SMDLogger.exception("[ServerBinder.unbindServer] waiting for unbindServer action failed", irex);
			}


		}
		
		/**
		 * Uses a plain InitialContext, matching the non-replicated context the handle was bound
		 * in.
		 */
		public void unbindSmdServer() {
			InitialContext ictxt = null;
			try {
				ictxt = new InitialContext();
			} catch (NamingException e1) {
				SMDLogger.exception("[Serverbinder.unbindServer] Cannot create initial context.", e1);
				return;
			}

			try {
				ictxt.unbind(JNDI_SMDSERVER_NAME);
			} catch (Exception e) {
				SMDLogger.exception("[Serverbinder.unbindServer] Cannot unbind " + JNDI_SMDSERVER_NAME, e);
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
		
		public void unbindSmdServerSubContext() {
			Context ictxt = null;
			Context replicatedICtxt = null;
			ictxt = getInitialContext();
			replicatedICtxt = getInitialContext(true);

			// Both contexts are needed: lookups go through the replicated one, destroys through
			// the plain one.
			if (ictxt == null || replicatedICtxt == null) {
				SMDLogger.error("[Serverbinder.unbindSmdServerSubContext] Cannot create initial context.");
				closeContext(ictxt);
				closeContext(replicatedICtxt);
				return;
			}

			Context SMDSubContext = null;
			ClassLoader current = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				SMDSubContext = (Context) (replicatedICtxt.lookup(SMD_SERVER_CONTEXT));				
			} catch (NamingException e1) {
				SMDLogger.warning("[Serverbinder.unbindSmdServerSubContext] Context " + SMD_SERVER_CONTEXT + " not found ");
				closeContext(ictxt);
				closeContext(replicatedICtxt);
				return;
			} finally {
				Thread.currentThread().setContextClassLoader(current);
			}

			// (1) - first delete all object bindings
			NamingEnumeration ne = null;
			try {
				try {
					ne = SMDSubContext.listBindings("");
				} catch (Exception nex) {
					// ignore
				}							
				
				if( ne != null ) {
					while (ne.hasMoreElements()) {
						try {
							Binding ncp = (Binding) ne.nextElement();
							String name = ncp.getName();
							Object o = ncp.getObject();
							if (o instanceof Context)
								continue;
							SMDSubContext.unbind(name);
						} catch (Exception ee) {
							SMDLogger.exception("[SMDServerFrame.unbindSmdServerSubContext] Error occured.", ee);
						}
					}
				}
				
				// (2) - delete subcontext's content
				current = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

					Context infoCtxt = (Context) (replicatedICtxt.lookup(SMD_SERVER_INFO_CONTEXT));				
					clearContext(infoCtxt);
					
					// Looked up through the replicated context, but destroyed through the
					// non-replicated one.
					ictxt.destroySubcontext(SMD_SERVER_INFO_CONTEXT);
										
				} catch (NamingException rex1) {
					SMDLogger.warning("[Serverbinder.unbindSmdServerSubContext] Context " + SMD_SERVER_INFO_CONTEXT + " not found ");
				} finally {
					Thread.currentThread().setContextClassLoader(current);
				}

				current = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
					Context statusCtxt = (Context) (replicatedICtxt.lookup(SMD_SERVER_CONTEXT + "/" + SUB_CONTEXT_STATUS));				
					clearContext(statusCtxt);

					ictxt.destroySubcontext(SMD_SERVER_CONTEXT + "/" + SUB_CONTEXT_STATUS);
										
				} catch (NamingException rex1) {
					SMDLogger.warning("[Serverbinder.unbindSmdServerSubContext] Context " + SMD_SERVER_CONTEXT + "/" + SUB_CONTEXT_STATUS + " not found ");
				} finally {
					Thread.currentThread().setContextClassLoader(current);
				}

				// (3) - delete log viewer server context
				current = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
					Context statusCtxt = (Context) (replicatedICtxt.lookup(SMD_SERVER_LVS_CONTEXT));				
					clearContext(statusCtxt);

					ictxt.destroySubcontext(SMD_SERVER_LVS_CONTEXT);
										
				} catch (NamingException rex1) {
					SMDLogger.warning("[Serverbinder.unbindSmdServerSubContext] Context " + SMD_SERVER_LVS_CONTEXT + " not found ");
				} finally {
					Thread.currentThread().setContextClassLoader(current);
				}

				// (4) - delete base context
				try {
					// Destroyed last because its children must be gone first; a child context
					// other than the three above is never cleared, so this can fail and is only
					// logged as a warning.
					ictxt.destroySubcontext(SMD_SERVER_CONTEXT);
				} catch (NamingException sex1) {
					SMDLogger.warning("[Serverbinder.unbindSmdServerSubContext] Context " + SMD_SERVER_CONTEXT + " not found ");
				} 
				
			} finally {
				// Cleared even when unbinding failed, so the next refresh binds again.
				mm_smdServerSubContext = null;
				closeContext(ictxt);
				closeContext(replicatedICtxt);
			}
		}

	    /**
	     * Depth-first: each nested context is emptied before it is destroyed in its parent. A
	     * NamingException stops the walk and reaches the caller, which logs it as "not found".
	     */
	    private void clearContext(final Context ctxt) throws NamingException {
	    	NamingEnumeration ne = ctxt.listBindings("");
					
			while (ne.hasMoreElements()) {
				Binding element = (Binding) ne.nextElement();
				if (element.getObject() instanceof Context) {
					// first delete subcontext
					clearContext((Context) element.getObject());

					// then delete subcontext from the parent
					ctxt.destroySubcontext(element.getName());
					
				} else {
					String name = element.getName();
					
					// remove binding of a object
					ctxt.unbind(name);
				}
			}
	    }

		/* (non-Javadoc)
		 * @see com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor#processMaintenanceModeEnabledEvent()
		 */
		public void processMaintenanceModeEnabledEvent() {
			// The handle is unbound first so no agent can look it up while connections are shut
			// down and agent entries are cleaned.
			SMDLogger.debug("[ServerBinder] Maintenance Mode enabling in progress ...");
			
			// unbind server
			unbindServer();						

			// start shutting down all agents connections
			AgentConnectionManager.shutdown();
		
			// clean up the agent entries
			SMDManager.getInstance().cleanUpAgentEntries();
				
			StopWatchProxy.destroy();
		
			SMDLogger.debug("[ServerBinder] Maintenance Mode enabled.");			
		}

		/* (non-Javadoc)
		 * @see com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor#processMaintenanceModeDisabledEvent()
		 */
		public void processMaintenanceModeDisabledEvent() {
			SMDLogger.debug("Maintenance Mode disabling in progress ...");
		
			// bind the server
			bindServer();			
						
			SMDLogger.debug("Maintenance Mode disabled.");			
		}


	} // end inner class ServerBinder

}
