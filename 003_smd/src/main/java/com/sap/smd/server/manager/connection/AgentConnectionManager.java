package com.sap.smd.server.manager.connection;

import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.BaseTimeOutHandler;
import com.sap.smd.server.exec.ExecutionStatistic;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.event.IExecObserver;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class which takes care of managing agent connections regarding fault
 * tolerance. The global access to an instance of this class
 * <code>AgentConnectionManager.get()</code> - manageAgentHandle(ISMDAgentHandle) -
 * unManageHandle(String) Get the history of ping
 */
public class AgentConnectionManager {

	/**
	 * Upper bound for m_agentConnectionHistory. Exceeding it evicts the oldest entry.
	 */
	private static final int MAX_HISTORY_ENTRIES = 100;

	// Unique instance
	private static AgentConnectionManager mm_instance = null;

	// Property describing the default ping period
	private final static String DEFAULT_PING_PERIOD_PROPERTY_KEY = "smd.acm.default.ping.period";

	// default ping period value
	private long DEFAULT_PING_PERIOD = 30000;

	// Property describing the default ping timeout
	private final static String DEFAULT_PING_TIMEOUT_PROPERTY_KEY = "smd.acm.default.ping.time.out";

	// default ping timeout value
	private long DEFAULT_PING_TIMEOUT = 8000;

	// handle id -> StopWatchExecutor running the ping
	private Hashtable mm_handles = new Hashtable(100);

	// Observer which gets registered with all handles
	private IExecObserver mm_agentConnectionObserver;

	// bounded map with most recent ping history entries for the last agents
	private Map m_agentConnectionHistory = Collections
			.synchronizedMap(new LinkedHashMap(101, 0.75f, false) {
				private static final long serialVersionUID = 7068517720502065184L;

				// With access order false, the map keeps insertion order. The entry removed after
				// the 101st put is therefore the one inserted earliest.
				public boolean removeEldestEntry(Map.Entry eldest) {
					return size() > MAX_HISTORY_ENTRIES;
				}
			});

	private AgentConnectionManager() {
		mm_agentConnectionObserver = new AgentConnectionObserver();
		// The property must hold a plain number of milliseconds. Otherwise Long.parseLong throws
		// NumberFormatException and get() fails. Without the property, 30000 and 8000 are used.
		DEFAULT_PING_PERIOD = Long.parseLong(SMDManager.getInstance()
				.getServiceFrameProps().getProperty(
						DEFAULT_PING_PERIOD_PROPERTY_KEY,
						"" + DEFAULT_PING_PERIOD));
		DEFAULT_PING_TIMEOUT = Long.parseLong(SMDManager.getInstance()
				.getServiceFrameProps().getProperty(
						DEFAULT_PING_TIMEOUT_PROPERTY_KEY,
						"" + DEFAULT_PING_TIMEOUT));
	}

	/**
	 * Get access to the unique instance.
	 * 
	 * @return The instance
	 */
	public static synchronized AgentConnectionManager get() {
		// Lazily created under the class lock. After shutdown() sets mm_instance to null, the next
		// call builds a fresh instance and rereads the properties.
		if (mm_instance == null) {
			mm_instance = new AgentConnectionManager();
		}
		return mm_instance;
	}

	/**
	 * Get access to the ping strategy manager
	 * 
	 * @return - the ping strategy
	 */
	public AgentConnectionFaultToleranceStrategyManager getPingErrorStrategyMgr() {
		// The cast holds because the constructor always assigns an AgentConnectionObserver. After
		// shutdown the field is null.
		return ((AgentConnectionObserver) mm_agentConnectionObserver)
				.getConFaultManager();
	}

	/**
	 * Manage the ISMDAgentHandle
	 * 
	 * @param handle
	 *            Handle to manage
	 * @return <b>true</b> if the handle has been successfully registered,
	 *         <b>false</b> otherwise
	 */
	public synchronized boolean manageAgentHandle(ISMDAgentHandle handle) {
		return manageHandle(handle, DEFAULT_PING_PERIOD, DEFAULT_PING_TIMEOUT);
	}

	/**
	 * Manage an ISMDAgentHandle with a specified ping period and timeout
	 * 
	 * @param handle
	 *            Agent handle to manage
	 * @param pingPeriod
	 *            Frequency of the ping, in milliseconds
	 * @param pingTimeout
	 *            Timeout for ping, in milliseconds
	 * @return <b>true</b> if the handle has been successfully registered,
	 *         <b>false</b> otherwise
	 */
	private synchronized boolean manageHandle(ISMDAgentHandle handle,
			long pingPeriod, long pingTimeout) {
		String hostname = null;
		StopWatchExecutor exec = null;

		try {
			String id = handle.getId();
			// An existing executor with this handle ID means the handle is already managed. The
			// check uses the execution manager, not mm_handles.
			exec = SMDManager.getInstance().getExecMgr().getExecutor(id);
			if (exec != null) {
				SMDLogger
						.error("[AgentConnectionMgr.manageHandle] Handle "
								+ id
								+ " already managed.");
				return false;
			}
			// getting hostname of the manage smd agent instance.
			hostname = handle.getCanonicalHostName();
			exec = SMDManager.getInstance().getExecMgr().createExecutor(
					handle.getId());
			// Every executor put into mm_handles gets an AgentPingRunner, and getManagedHandles
			// and the observer rely on that cast.
			exec.setMethodRunner(new AgentPingRunner(handle));
			exec.setTimeOutExecutionHandler(new BaseTimeOutHandler());
			exec.addObserver(mm_agentConnectionObserver);
			// remove any old history entry as the handle is managed again
			m_agentConnectionHistory.remove(exec.getId());
			SMDManager.getInstance().getExecMgr().scheduleExecution(exec,
					pingPeriod, pingTimeout, true);
			// The handle is recorded only after scheduling succeeds. A RemoteException before this
			// point leaves nothing in mm_handles.
			mm_handles.put(id, exec);
			return true;
		} catch (RemoteException e) {
			SMDLogger.exception(
					"Cannot manage agent connection for host : " + hostname, e);
			return false;
		}
	}

	public synchronized void unManageHandle(String handleId) {
		StopWatchExecutor executor = (StopWatchExecutor) mm_handles.remove(handleId);
		if (executor != null) {
			// Removing before putting moves the entry to the newest position. A plain put on an
			// existing key would keep its old insertion position and let it be evicted early.
			m_agentConnectionHistory.remove(executor.getId());
			m_agentConnectionHistory.put(executor.getId(), executor.getExecutionStatistic());
			SMDManager.getInstance().getExecMgr().removeExecutor(executor);
		}
	}

	/**
	 * Unregister an ISMDAgentHandle
	 * 
	 * @param handle
	 *            - handle to unregister
	 */
	public void OLDunManageHandle(ISMDAgentHandle handle) {
		try {
			unManageHandle(handle.getId());
		} catch (RemoteException e) {
			SMDLogger.exception(
					"UnManage agent connection failed: retrieving Id failed", e);
		}
	}

	/**
	 * Shutdown the current instance of the AgentConnectionManager. The handles
	 * that are currently managed are unmanaged.
	 */
	public synchronized static void shutdown() {
		if (mm_instance != null) {
			String[] handles = null;
			// Copy the ids under the hashtable's lock, and unmanage them outside it: registration
			// takes the instance lock before the hashtable's
			synchronized (mm_instance.mm_handles) {
				Set handleset = mm_instance.mm_handles.keySet();
				handles = new String[handleset.size()];
				handleset.toArray(handles);
			}
			for (int i = 0; i < handles.length; i++) {
				String handleId = handles[i];
				mm_instance.unManageHandle(handleId);
			}
			// History is cleared after the unmanage loop, which has just archived every handle's
			// statistics.
			mm_instance.m_agentConnectionHistory.clear();
			mm_instance.mm_agentConnectionObserver.destroy();
			mm_instance.mm_agentConnectionObserver = null;
			mm_instance = null;
		}
	}

	/**
	 * Get a collection of handles currently managed
	 * 
	 * @return Array of handles
	 */
	public ISMDAgentHandle[] getManagedHandles() {
		ISMDAgentHandle[] handles = null;
		// Synchronize on the hashtable while copying its values
		synchronized (mm_handles) {
			Collection handlesColl = mm_handles.values();
			StopWatchExecutor[] executors = new StopWatchExecutor[handlesColl
					.size()];
			handles = new ISMDAgentHandle[executors.length];
			handlesColl.toArray(executors);
			for (int i = 0; i < executors.length; i++) {
				StopWatchExecutor executor = executors[i];
				handles[i] = ((AgentPingRunner) executor.getMethodRunner())
						.getHandle();
			}
		}
		return handles;
	}

	/**
	 * Get the name of the stopwatch executor that manages the ping action
	 * 
	 * @param handle
	 *            The handle to manage
	 * @return - the execution id, <b>null</b> if the handle is null or not
	 *         managed, or "error_occured" if an Error occured.
	 */
	public String getExecutionId(ISMDAgentHandle handle) {
		// There are three distinct results. A null handle or an unmanaged handle gives null, while
		// a RemoteException from getId gives the literal "error_occured".
		if (handle == null)
			return null;
		StopWatchExecutor executor = null;

		try {
			executor = (StopWatchExecutor) mm_handles.get(handle.getId());
		} catch (RemoteException e) {
			SMDLogger.exception(
					"[AgentConnectionManager.getExecutionId failed.", e);
			return "error_occured";
		}
		if (executor == null) {
			return null;
		}
		return executor.getId();
	}

	public ExecutionStatistic[] getConnectionHistory() {
		ExecutionStatistic[] h = new ExecutionStatistic[m_agentConnectionHistory.size()];
		// The array is in insertion order, oldest archived executor first, with at most
		// MAX_HISTORY_ENTRIES elements.
		h = (ExecutionStatistic[]) m_agentConnectionHistory.values().toArray(h);
		return h;
	}
}
