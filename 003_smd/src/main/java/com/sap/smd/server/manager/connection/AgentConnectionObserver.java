/*
 * Reacts to events from the StopWatchExecutors that run agent pings. Timeouts and failures go to a
 * fault tolerance strategy manager, which may unregister the agent. Successful pings push the
 * runner's last status into the agent context, and start events can log thread pool and queue
 * figures. One strategy manager is created in the constructor and released by destroy, and notify
 * dereferences it, so every notify must come before destroy. An SMDException from a strategy, or a
 * RemoteException while logging, is only logged, so neither escapes notify.
 */
package com.sap.smd.server.manager.connection;

import com.sap.smd.SMDManager;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;
import com.sap.smd.server.manager.SMDException;
import EDU.oswego.cs.dl.util.concurrent.Channel;
import com.sap.smd.server.util.concurrent.SizedChannel;

import java.rmi.RemoteException;

/**
 * This class defines what to do when a ping action ends with an exception. This
 * may then lead to the unregistration of the agent that has caused the
 * exception.
 * 
 */
public class AgentConnectionObserver implements IExecObserver {

	/**
	 * Created once per observer. AgentConnectionManager reaches the strategy configuration through
	 * getConFaultManager, so every executor observed by this instance shares one per-agent table
	 * and one current strategy.
	 */
	private AgentConnectionFaultToleranceStrategyManager mm_conFaultManager = null;

	/**
	 * Return the manager of the agent fault tolerance strategies.
	 */
	public AgentConnectionFaultToleranceStrategyManager getConFaultManager() {
		return mm_conFaultManager;
	}

	/**
	 * Constructor.
	 */
	public AgentConnectionObserver() {
		mm_conFaultManager = new AgentConnectionFaultToleranceStrategyManager();
	}

	/**
	 * <b>Implementation of interface IExecObserver: this is called by the
	 * StopWatchExecutor</b><br>
	 * When there is a timeout or an exception, the fault tolerance strategy
	 * is applied to the handle involved.
	 */
	public void notify(ExecEvent event, StopWatchExecutor executor) {
		SMDLogger.debug("[AgentConnectionObserver.notify] event : "
				+ event.toString());

		// on timeout, interrupt the ping thread and apply the strategy
		// with error type 100
		if (event == ExecEvent.EXEC_TIMEOUT) {
			// The cast holds for executors set up by AgentConnectionManager.manageHandle, which
			// install an AgentPingRunner as the method runner.
			AgentPingRunner agr = (AgentPingRunner) executor.getMethodRunner();
			try {
				// Interrupts the ping still in progress, when the runner reports a thread, before
				// the strategy decides whether to unregister.
				Thread pingThread = agr.getCurrentThread();
				if (pingThread != null) {
					pingThread.interrupt();
				}
				// Passes the timeout code, which the tolerance strategies count against their
				// limit of consecutive timed-out entries instead of unregistering at once;
				// NoTolerance unregisters regardless.
				mm_conFaultManager.applyStrategy(AgentConnectionErrorContext.UNREGISTER_SERVER_PING_TIMEOUT,
						agr, executor.getId());
			} catch (SMDException e) {
				SMDLogger.exception(
						"[AgentConnectionObserver] ExecEvent.EXEC_TIMEOUT, unregister failed.",
						e);
			}
			// Runs after the strategy whether or not unregistering succeeded.
			logPingError(executor);
		}

		// on failure, apply the strategy with error type 107
		if ((event == ExecEvent.EXEC_FAILED)
				|| (event == ExecEvent.EXEC_FAILED_WITH_TIMEOUT)) {
			AgentPingRunner agr = (AgentPingRunner) executor.getMethodRunner();
			try {
				mm_conFaultManager.applyStrategy(
						AgentConnectionErrorContext.UNREGISTER_SERVER_PING_FAILED, agr, executor.getId());
			} catch (SMDException e) {
				SMDLogger.exception(
						"[AgentConnectionObserver] ExecEvent.EXEC_FAILED, unregister failed.",
						e);
			}
			logPingError(executor);
		}

		// update the latest response status on successful ping
		if (event == ExecEvent.EXEC_SUCCESSFUL) {
			AgentPingRunner agr = (AgentPingRunner) executor.getMethodRunner();
			// The status is bound only on success, so after failed pings the context keeps the
			// last good status.
			agr.getAgentContext().bindStatus(agr.getLastStatus());
			if (SMDLogger.canLog(200)) {
				SMDLogger.path("[AgentConnectionObserver] Ping Succeeded : \n"
						+ executor.getExecutionStatistic().toString());
			}
		}

		// The level check runs before the pool lookups, so these statistics are gathered only when
		// level 100 can be logged.
		if ((event == ExecEvent.EXEC_START)
				&& (SMDLogger.canLog(100))) {
			Channel channel = SMDManager.getInstance().getExecMgr()
					.getPool().getChannel();

			SMDLogger
					.debug("[AgentConnectionObserver.notify] Agent Ping Start."
							+ "Exec Manager Statistics:" + "[Threads min/max/active:"
							+ SMDManager.getInstance().getExecMgr().getPool().getMinimumPoolSize() + "/"
							+ SMDManager.getInstance().getExecMgr().getPool().getMaximumPoolSize() + "/"
							+ SMDManager.getInstance().getExecMgr().getPool().getPoolSize()
							+ "] [Queue capacity/size: "
							+ ((channel instanceof SizedChannel) ? (((SizedChannel) channel)
											.capacity()
											+ "/" + ((SizedChannel) channel)
											.size()) : "n.a") + "]" + ".");
		}
	}

	private void logPingError(StopWatchExecutor executor) {
		if (SMDLogger.canLog(500)) {
			AgentPingRunner agr = (AgentPingRunner) executor.getMethodRunner();
			StatEntry[] entries = executor.getExecutionStatistic()
					.getStatisticEntries();
			// The newest entry is last in the array, so this expects the statistics to hold at
			// least one entry.
			StatEntry lastEntry = entries[entries.length - 1];
			try {
				// A timed-out ping logs a warning with its duration; any other failure logs an
				// error with the recorded exception.
				if (lastEntry.hasTimedOut) {
					SMDLogger.warning("[AgentConnectionObserver] ping agent "
							+ agr.getHandle().getId()
							+ " failed. Time out occured, action took "
							+ lastEntry.duration
							+ " ms.\nConnection Statistics : \n"
							+ executor.getExecutionStatistic().toString());
				} else {
					SMDLogger.error("[AgentConnectionObserver] ping agent "
							+ agr.getHandle().getId()
							+ " failed. Exception : \n "
							+ lastEntry.exception
							+ "\nConnection Statistics : \n"
							+ executor.getExecutionStatistic().toString());
				}
				if (SMDLogger.canLog(300)) {
					Channel channel = SMDManager.getInstance()
							.getExecMgr().getPool().getChannel();
					SMDLogger
							.info("[AgentConnectionObserver.logPingError] Exec Manager numbers:"
									+ "[Threads min/max/active:" + SMDManager.getInstance().getExecMgr().getPool().getMinimumPoolSize()
									+ "/"
									+ SMDManager.getInstance().getExecMgr().getPool().getMaximumPoolSize()
									+ "/"
									+ SMDManager.getInstance().getExecMgr().getPool().getPoolSize()
									+ "] [Queue capacity/size: "
									+ ((channel instanceof SizedChannel) ? (((SizedChannel) channel)
													.capacity()
													+ "/" + ((SizedChannel) channel)
													.size()) : "n.a") + "]"
									+ ".");
				}
			} catch (RemoteException e) {
				// The RemoteException can only come from getHandle().getId(); it is logged here so
				// the error path stays inside notify.
				SMDLogger.exception(
						"[AgentConnectionObserver] execution failed :",
						e);
			}
		}
	}

	/**
	 * Releases the strategy manager, which clears its per-agent table.
	 * AgentConnectionManager.shutdown calls this and then drops its reference to the observer.
	 */
	public void destroy() {
		mm_conFaultManager.destroy();
		mm_conFaultManager = null;
	}

}
