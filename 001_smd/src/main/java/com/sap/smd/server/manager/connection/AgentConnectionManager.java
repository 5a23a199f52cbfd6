/*
 * Keeps one periodic ping executor per registered agent handle and remembers the statistics of
 * recently dropped agents. manageAgentHandle creates an ExecutionManager executor named by the
 * handle ID and runs an AgentPingRunner on it with the default period and timeout. It also
 * attaches a shared AgentConnectionObserver that reacts to timeouts and failures. unManageHandle
 * removes the executor and moves its statistics into a bounded history, which manageHandle clears
 * when the same ID reconnects. The class is a lazily created singleton that shutdown tears down.
 */
package com.sap.smd.server.manager.connection;

import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.BaseTimeOutHandler;
import com.sap.smd.server.exec.ExecutionManager;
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

public class AgentConnectionManager {
	
	private static final int MAX_HISTORY_ENTRIES = 100;

	private static AgentConnectionManager mm_instance = null; 

	private static final String DEFAULT_PING_PERIOD_PROPERTY_KEY = "smd.acm.default.ping.period";

	/**
	 * Ping interval in milliseconds, 30 s by default. The constructor replaces it with
	 * smd.acm.default.ping.period when that property is set.
	 */
	private long DEFAULT_PING_PERIOD = 30000l;

	private static final String DEFAULT_PING_TIMEOUT_PROPERTY_KEY = "smd.acm.default.ping.time.out";

	/**
	 * Ping timeout in milliseconds, 8 s by default. It can be overridden by
	 * smd.acm.default.ping.time.out.
	 */
	private long DEFAULT_PING_TIMEOUT = 8000;

	/**
	 * Maps each managed agent's handle ID to its StopWatchExecutor. The initial capacity reuses
	 * MAX_HISTORY_ENTRIES but does not limit the size.
	 */
	private Hashtable mm_handles = null;
	
	private IExecObserver mm_agentConnectionObserver;

	
	/**
	 * Retains the the history of the agent connections. If the agent is disconnected, this will be updated with the
	 * latest info. If the map is not available (because the agent connection has not been severed) or is gone
	 * because of a SMD reboot, then there will be no info about the connection. The map does not grow without bounds:
	 * the max size it the MAX_HISTORY_ENTRIES constant.
	 */
	private Map m_agentConnectionHistory = Collections.synchronizedMap(new LinkedHashMap(MAX_HISTORY_ENTRIES+1, 0.75F, false) {
		private static final long serialVersionUID = 7068517720502065184L;
		// The map keeps insertion order because access order is false. Once a 101st entry is put,
		// the oldest disconnection is evicted.
		public boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_HISTORY_ENTRIES;
		}
	});

	
	
	private AgentConnectionManager(){
		mm_handles = new Hashtable(MAX_HISTORY_ENTRIES);
		mm_agentConnectionObserver = new AgentConnectionObserver();
		
		// Long.parseLong throws NumberFormatException if a configured value is not a whole number,
		// which aborts construction inside get().
		DEFAULT_PING_PERIOD = Long.parseLong(
			SMDManager.getInstance().
				getServiceFrameProps().getProperty(DEFAULT_PING_PERIOD_PROPERTY_KEY, "" + DEFAULT_PING_PERIOD));
		
		DEFAULT_PING_TIMEOUT = Long.parseLong(SMDManager.getInstance().
				getServiceFrameProps().getProperty(DEFAULT_PING_TIMEOUT_PROPERTY_KEY, "" + DEFAULT_PING_TIMEOUT));
	}

	/**
	 * Synchronized on the class so that concurrent first calls create a single instance. shutdown,
	 * also class-synchronized, resets the instance to null so the next get() builds a fresh one.
	 */
	public static synchronized AgentConnectionManager get(){
		if (mm_instance == null){
			mm_instance = new AgentConnectionManager();
		}
		return mm_instance;
	}
	
	
	public AgentConnectionFaultToleranceStrategyManager getPingErrorStrategyMgr(){
		return ((AgentConnectionObserver)mm_agentConnectionObserver).getConFaultManager();
	}
	
	
	
	public synchronized boolean manageAgentHandle(ISMDAgentHandle handle){
		return manageHandle(handle,DEFAULT_PING_PERIOD,DEFAULT_PING_TIMEOUT);
	}
	
	
	/**
	 * Returns false without changes if ExecutionManager already has an executor for this ID, or if
	 * a remote call on the handle fails.
	 */
	private synchronized boolean manageHandle(ISMDAgentHandle handle, long pingPeriod, long pingTimeout){
		StopWatchExecutor exec = null;
		String hostname = null;
		try {
			String id = handle.getId();

			exec = ExecutionManager.get().getExecutor(id);
			if (exec != null){
				SMDLogger.error("[AgentConnectionMgr.manageHandle] Handle "+id+" already managed.");
				return false;
			}
			
			hostname = handle.getCanonicalHostName();
			
			exec = ExecutionManager.get().createExecutor(handle.getId());
			exec.setMethodRunner(new AgentPingRunner(handle));
			exec.setTimeOutExecutionHandler(new BaseTimeOutHandler());
			exec.addObserver(mm_agentConnectionObserver);
			
			// The agent is live again, so its earlier disconnection record is dropped from the
			// history.
			m_agentConnectionHistory.remove(exec.getId());
			ExecutionManager.get().scheduleExecution(exec, pingPeriod, pingTimeout, true);
			mm_handles.put(id, exec);
		} catch (RemoteException e) {
			SMDLogger.exception("Cannot manage agent connection for host : "+hostname,e);
			return false;
		}
		
		return true;
	}
	
	public synchronized void unManageHandle(String handleId ){
		StopWatchExecutor executor = (StopWatchExecutor)mm_handles.remove(handleId);
		if(executor != null){
			// Removing before putting moves the entry to the newest position. Re-putting an
			// existing key would keep its old place in insertion order and make it evict too
			// early.
			m_agentConnectionHistory.remove(executor.getId());
			m_agentConnectionHistory.put(executor.getId(), executor.getExecutionStatistic());
			ExecutionManager.get().removeExecutor(executor);
		}
	}
	
	
	
	
	
	
	/**
	 * Resolves the ID remotely and delegates to unManageHandle. A RemoteException is only logged.
	 */
	public void OLDunManageHandle(ISMDAgentHandle handle ){
		try {
			unManageHandle(handle.getId());
		} catch (RemoteException e) {
			SMDLogger.exception("UnManage agent connection failed: retrieving Id failed" ,e);
		}
	}
	
	/**
	 * Keys are copied into an array before the loop because unManageHandle removes them from
	 * mm_handles during it. The loop runs outside the hashtable's lock, because registration takes
	 * the instance lock before it.
	 */
	public static synchronized void shutdown(){
		if (mm_instance != null){
			String[] handles = null;
			synchronized(mm_instance.mm_handles){
				Set handleset = mm_instance.mm_handles.keySet();
				handles = new String[handleset.size()];
				handleset.toArray(handles);
			}
			for(int i=0; i<handles.length; i++){
				String handleId = handles[i];
				mm_instance.unManageHandle(handleId);
			}
			mm_instance.m_agentConnectionHistory.clear();
			mm_instance.mm_agentConnectionObserver.destroy();
			mm_instance.mm_agentConnectionObserver = null;
			
			mm_instance = null;
		}
	}
	

	public ISMDAgentHandle[] getManagedHandles() {
		ISMDAgentHandle[] handles = null;
		
		// Locks the hashtable so the values snapshot and its size stay consistent while each
		// executor's ping runner hands out its handle.
		synchronized(mm_handles){
			Collection handlesColl = mm_handles.values();
			StopWatchExecutor[] executors = new StopWatchExecutor[handlesColl.size()];
			handles = new ISMDAgentHandle[executors.length];
			handlesColl.toArray(executors);
			for(int i=0; i<executors.length; i++){
				StopWatchExecutor executor = executors[i];
				handles[i] = ((AgentPingRunner)executor.getMethodRunner()).getHandle();
			}
		}
		
		return handles;
	}
	
	/**
	 * Returns null for a null or unmanaged handle. Returns the literal "error_occured" when
	 * reading the handle ID fails remotely.
	 */
	public String getExecutionId(ISMDAgentHandle handle){
		if(handle == null)
			return null;
		StopWatchExecutor executor = null;
		try {
			executor = (StopWatchExecutor) mm_handles.get(handle.getId());
		} catch (RemoteException e) {
			SMDLogger.exception("[AgentConnectionManager.getExecutionId failed.", e);
			return "error_occured";
		}
		
		if(executor == null)
			return null;
		
		return executor.getId();
	}

	/**
	 * Get the previous agent connection histories.
	 * The returned array is not sorted.
	 */
	public ExecutionStatistic[] getConnectionHistory() {
		// The array is filled from the LinkedHashMap, so values come back in insertion order,
		// oldest disconnection first.
		ExecutionStatistic[] entries = new ExecutionStatistic[m_agentConnectionHistory.size()];
		entries = (ExecutionStatistic[])m_agentConnectionHistory.values().toArray(entries);
		return entries;
	}	
}
