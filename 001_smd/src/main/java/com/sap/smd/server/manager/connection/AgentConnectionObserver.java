/*
 * Turns ping execution events into connection decisions for agents. On a timeout it interrupts the
 * still-running ping thread and applies the fault-tolerance strategy with code 100. On a failure
 * it applies code 107. Both cases then log the last statistics entry. On success it binds the
 * status fetched by AgentPingRunner to the agent context. One instance is shared by all ping
 * executors and owns the strategy manager.
 */
package com.sap.smd.server.manager.connection;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;
import com.sap.smd.server.manager.SMDException;

import java.rmi.RemoteException;

public class AgentConnectionObserver implements IExecObserver {
	
	 private   AgentConnectionFaultToleranceStrategyManager mm_conFaultManager = null; 
	 
	 
	 public AgentConnectionFaultToleranceStrategyManager getConFaultManager(){
		return mm_conFaultManager;
	}
	 
	 
	public AgentConnectionObserver(){
		mm_conFaultManager = new AgentConnectionFaultToleranceStrategyManager();
	}
	 
	/**
	 *The current thread mm_currentThread is the agent ping thread launched by the custom 
	 *stop watch executor.
	 * */
	public void notify(ExecEvent event, StopWatchExecutor executor) {
		
		SMDLogger.debug("[AgentConnectionObserver.notify] event : " + event.toString());
		// Strategy exceptions are caught inside each branch so that logPingError still runs
		// afterwards.
		if(event == ExecEvent.EXEC_TIMEOUT){
			AgentPingRunner agr = (AgentPingRunner)executor.getMethodRunner();
			try {
				// interrupt the ping thread still running in AgentPingRunner.run()
				Thread pingThread = agr.getCurrentThread();
				if(pingThread != null){
					pingThread.interrupt();
				}
				mm_conFaultManager.applyStrategy(100, agr, executor.getId());
			} catch (SMDException e) {
				SMDLogger.exception("[AgentConnectionObserver] ExecEvent.EXEC_TIMEOUT, unregister failed." , e);
			}
			
			logPingError(executor);
		}
		
		
		if(event == ExecEvent.EXEC_FAILED){
			AgentPingRunner agr = (AgentPingRunner)executor.getMethodRunner();
			try {
				mm_conFaultManager.applyStrategy(107, agr, executor.getId());
				
			} catch (SMDException e) {
				SMDLogger.exception("[AgentConnectionObserver] ExecEvent.EXEC_FAILED, unregister failed." , e);
			}
			logPingError(executor);
		}
		
		
		if(event == ExecEvent.EXEC_SUCCESSFUL){
			AgentPingRunner agr = (AgentPingRunner)executor.getMethodRunner();
			// getLastStatus is read only after a successful run, when AgentPingRunner.run has set
			// it.
			agr.getAgentContext().bindStatus(agr.getLastStatus());
			// The canLog guard ensures the statistics string is built only when that log level is
			// enabled.
			if(SMDLogger.canLog(200)){
				SMDLogger.path("[AgentConnectionObserver] Ping Succeeded : \n" + executor.getExecutionStatistic().toString());
			}
		}

		if(event == ExecEvent.EXEC_START){
		}
	}
	


	private void logPingError(StopWatchExecutor executor) {
		// Reads the last statistics entry, so at least one entry must already be recorded when a
		// timeout or failure is reported.
		if(SMDLogger.canLog(500)){
			AgentPingRunner agr = (AgentPingRunner)executor.getMethodRunner();
			StatEntry[] entries= executor.getExecutionStatistic().getStatisticEntries();
			StatEntry lastEntry = entries[entries.length -1];
			
			
			try {
				if(lastEntry.hasTimedOut){
					SMDLogger.warning("[AgentConnectionObserver] ping agent " + agr.getHandle().getId() + " failed. Time out occured, action took " + lastEntry.duration + " ms.\nConnection Statistics : \n" + executor.getExecutionStatistic().toString());
				}else{
					SMDLogger.error("[AgentConnectionObserver] ping agent " + agr.getHandle().getId() + " failed. Exception : \n " + lastEntry.exception + "\nConnection Statistics : \n" + executor.getExecutionStatistic().toString());
				}
			} catch (RemoteException e) {
				SMDLogger.exception("[AgentConnectionObserver] execution failed :" ,e);
			}
		}
	}

	/**
	 * Destroys the strategy manager and its per-agent info. AgentConnectionManager.shutdown drops
	 * its reference to this observer right after calling this.
	 */
	public void destroy(){
		mm_conFaultManager.destroy();
		mm_conFaultManager = null;
	}

}
