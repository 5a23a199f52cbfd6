/*
 * Performs one ping of an agent per run: it fetches the agent context from the handle and asks it
 * for the remote runtime status. Both are kept for AgentConnectionObserver to read after a
 * successful run. The running thread is recorded so the observer can interrupt it on a timeout.
 */
package com.sap.smd.server.manager.connection;

import com.sap.smd.api.IAgentStatus;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.local.AgentContextWrapper;
import com.sap.smd.server.exec.IRunner;

import java.rmi.RemoteException;

public class AgentPingRunner implements IRunner {

	private ISMDAgentHandle mm_handle = null;
	
	private AgentContextWrapper mm_context = null;
	
	private IAgentStatus mm_status = null;
	
	private Thread mm_currentThread;

	
	private String agentHandleInfoName;

	
	public String getAgentHandleInfoName() {
		return agentHandleInfoName;
	}
	
	

	public AgentPingRunner(ISMDAgentHandle handle){
		mm_handle = handle;
		
		initInfo();
		
	}

	/**
	 * The display name prefers the server name and falls back to the handle ID, for example
	 * "(agt:myserver)". It is also the key of the strategy manager's per-agent map.
	 */
	private void initInfo() {
		try {
			if (mm_handle.getServerName() != null){
				agentHandleInfoName = new StringBuffer().append( "(agt:").append( mm_handle.getServerName()).append( ")").toString();
			} else {
				agentHandleInfoName =  new StringBuffer().append( "(agt:").append( mm_handle.getId()).append( ")").toString();
			}
		} catch (RemoteException e) {
			agentHandleInfoName = "(agt:N/A-Error)";
		}
		
	}

	public void run() throws Throwable {
		mm_currentThread = Thread.currentThread();
		String saveName = mm_currentThread.getName();
		try {
			// The thread name carries the agent name only while the remote calls run. The finally
			// block restores the name even when they throw.
			mm_currentThread.setName( new StringBuffer().append(saveName).append( agentHandleInfoName).toString()  );
			// Cleared first so that a failed call leaves no status from an earlier ping.
			mm_status = null;
			mm_context = (AgentContextWrapper)mm_handle.getAgentContext();
			mm_status = mm_context.getRemoteRuntimeStatusOnly();
		} finally {
			mm_currentThread.setName(saveName);
		}
		// Cleared only after a normal return. When a remote call throws, the thread reference
		// stays set.
		mm_currentThread = null;
	}

	public IAgentStatus getLastStatus(){
		return mm_status;
	}
	
	public ISMDAgentHandle getHandle(){
		return mm_handle;
	}
	
	public AgentContextWrapper getAgentContext() {
		return mm_context;
	}


	public Thread getCurrentThread() {
		return mm_currentThread;
	}

}
