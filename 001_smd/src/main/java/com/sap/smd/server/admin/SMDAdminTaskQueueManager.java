package com.sap.smd.server.admin;

import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IExecutionManager;
import com.sap.smd.server.exec.StopWatchExecutor;

import java.util.HashMap;

/**
 * Container and global management of the SMDAdminPluginTasks.
 */
public class SMDAdminTaskQueueManager {

	static SMDAdminTaskQueueManager m_instance = null;

	private SMDAdminTaskQueueManager() {

		// Everything here is bound to the "SMD_AGENT_ADMIN" execution manager. The pool runs one
		// to three threads.
		IExecutionManager execMgr = ExecutionManager
				.get("SMD_AGENT_ADMIN");

		execMgr.getPool().setMinimumPoolSize(1);
		execMgr.getPool().setMaximumPoolSize(3);

		// each 30 seconds started after a delay of 20 seconds
		StopWatchExecutor executor = ExecutionManager.get(
				"SMD_AGENT_ADMIN").getExecutor("TaskManager");

		// The runner is scheduled only when no "TaskManager" executor exists. Constructing the
		// manager again therefore does not schedule a second runner.
		if (executor == null) {
			executor = ExecutionManager.get("SMD_AGENT_ADMIN")
					.createExecutor("TaskManager");
			executor.setMethodRunner(new SMDAdminTaskRunner());
			ExecutionManager.get("SMD_AGENT_ADMIN").scheduleExecution(
					executor, 20000L, 30000L);
		}
	}

	/**
	 * Return the singleton instance
	 */
	static public SMDAdminTaskQueueManager getInstance() {
		synchronized (SMDAdminTaskQueueManager.class) {
			if (m_instance == null) {
				m_instance = new SMDAdminTaskQueueManager();
			} else {
				// the previous object was destroyed => recreation
				StopWatchExecutor executor = ExecutionManager.get(
						"SMD_AGENT_ADMIN").getExecutor("TaskManager");
				// A missing executor means the execution manager was shut down. A new instance
				// recreates and reschedules the runner.
				if (executor == null)
					m_instance = new SMDAdminTaskQueueManager();
			}
			return m_instance;
		}
	}

	/**
	 * Destroy the singleton instance
	 */
	static public void destroy() {
		// Shutting down first means the next getInstance finds no executor and schedules a fresh
		// runner.
		ExecutionManager.shutdown("SMD_AGENT_ADMIN");
		m_instance = null;
	}

	/**
	 * Add a tasks in the queue
	 */
	public void addTask(ISMDAdminMaintenanceTask task, HashMap context) {

		StopWatchExecutor executor = ExecutionManager.get(
				"SMD_AGENT_ADMIN").getExecutor("TaskManager");

		// Without an executor the task is silently dropped. Queued tasks start on the runner's
		// next scheduled poll, not immediately.
		if (executor != null) {
			((SMDAdminTaskRunner) executor.getMethodRunner()).addTask(task,
					context);
		}
	}

	/**
	 * Cancel a task that it is not currently executed
	 */
	public void cancelTask(String instanceID) {
		StopWatchExecutor executor = ExecutionManager.get(
				"SMD_AGENT_ADMIN").getExecutor("TaskManager");
		if (executor != null) {
			((SMDAdminTaskRunner) executor.getMethodRunner())
					.cancelTask(instanceID);
		}

	}

	/**
	 * Return the task currently executed
	 */
	public ISMDAdminMaintenanceTask getCurrentTaskExecuted() {

		StopWatchExecutor executor = ExecutionManager.get(
				"SMD_AGENT_ADMIN").getExecutor("TaskManager");
		// Null means either that no runner exists or that no task is running.
		if (executor != null)
			return ((SMDAdminTaskRunner) executor.getMethodRunner())
					.getCurrentTaskExecuted();

		return null;
	}

	/**
	 * Return the list of pending tasks
	 */
	public ISMDAdminMaintenanceTask[] getPendingTasks() {

		StopWatchExecutor executor = ExecutionManager.get(
				"SMD_AGENT_ADMIN").getExecutor("TaskManager");

		if (executor != null)
			return ((SMDAdminTaskRunner) executor.getMethodRunner())
					.getPendingTasks();

		// Returns null rather than an empty array when no runner exists, so callers must check for
		// it.
		return null;
	}
}
