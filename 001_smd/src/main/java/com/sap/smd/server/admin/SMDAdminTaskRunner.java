package com.sap.smd.server.admin;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;
import com.sap.smd.server.manager.SMDException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class define the implementation of the tasks execution
 * 
 * @see StopWatchExecutor
 */
public class SMDAdminTaskRunner implements IRunner, IExecObserver {

	/**
	 * FIFO queue: addTask appends at the end, and run takes index 0.
	 */
	private ArrayList mm_tasksPending;

	private TaskExecutionEnv mm_currentTask = null;

	/**
	 * Holds an Admin Maintenance Task together with its execution context
	 * while it waits in the list of tasks pending.
	 */
	private class TaskExecutionEnv {
		String m_id;

		HashMap m_context;

		ISMDAdminMaintenanceTask m_task;

		TaskExecutionEnv(ISMDAdminMaintenanceTask task, HashMap context) {
			m_task = task;
			m_id = task.getInstanceID();
			m_context = context;
		}
	}

	/**
	 * Support The tasks executions.
	 */
	SMDAdminTaskRunner() {
		mm_tasksPending = new ArrayList();
	}

	/**
	 * Run the first task declared in the list tasks pending is there are not
	 * task currently executed.
	 */
	public void run() throws Throwable {

		// At most one task runs at a time. mm_currentTask is cleared in notify when the task's
		// executor reports any event other than start.
		if (getCurrentTaskExecuted() == null) {

			// start execution the first task in the plugin pending

			TaskExecutionEnv next = null;
			synchronized (this) {
				if (mm_tasksPending.size() > 0)
					next = (TaskExecutionEnv) mm_tasksPending.remove(0);
			}
			if (next != null) {
				// The task leaves the queue before it runs, so cancelTask can no longer reach it.
				final TaskExecutionEnv taskenv = next;

				// Set before execution starts, so the next scheduled run sees the runner as busy.
				mm_currentTask = taskenv;

				StopWatchExecutor executor = ExecutionManager.get(
						"SMD_AGENT_ADMIN").createExecutor(
						"CurrentTaskExecution");
				// add this object as an observer
				executor.addObserver(this);
				// execute the task in its own executor, limited to 15 minutes
				if (executor != null) {
					// Only SMDException is caught and logged. Other throwables propagate to the
					// executor.
					executor.setMethodRunner(new IRunner() {
						public void run() throws Throwable {
							try {
								taskenv.m_task.execute(taskenv.m_context);
							} catch (SMDException e) {
								SMDLogger.exception("Cannot execute the task "
										+ taskenv.m_task.getID() + ".", e);
							}
						}
					});
					ExecutionManager.get("SMD_AGENT_ADMIN").execute(
							executor, 900000L);
				}
			}
		}
	}

	/**
	 * Add the task and its environment in the list of tasks pending.
	 * 
	 * @param task
	 *            The task that should be execute.
	 * @param context
	 *            The context of the execution.
	 */
	public synchronized void addTask(ISMDAdminMaintenanceTask task, HashMap context) {

		mm_tasksPending.add(mm_tasksPending.size(), new TaskExecutionEnv(task,
				context));
	}

	/**
	 * Cancel task pending with the instance id declared
	 * 
	 * @param instanceID
	 *            The instance id of the task.
	 */
	public synchronized void cancelTask(String instanceID) {
		// find task instans id in the pending task queue and remove it
		int s = mm_tasksPending.size();
		for (int i = 0; i < s; i++) {
			TaskExecutionEnv taskenv = (TaskExecutionEnv) mm_tasksPending.get(i);
			// Matches ignoring case and removes only the first match. Returning right after the
			// removal avoids the shifted indices.
			if (taskenv.m_id.equalsIgnoreCase(instanceID)) {
				mm_tasksPending.remove(i);
				return;
			}
		}
	}

	/**
	 * Return the task currently executed
	 */
	public ISMDAdminMaintenanceTask getCurrentTaskExecuted() {
		if (mm_currentTask != null)
			return mm_currentTask.m_task;

		return null;
	}

	/**
	 * Return the list of tasks pending
	 */
	public synchronized ISMDAdminMaintenanceTask[] getPendingTasks() {

		// Snapshot in queue order. It is empty, not null, when nothing is pending.
		ISMDAdminMaintenanceTask[] tasks = new ISMDAdminMaintenanceTask[mm_tasksPending
				.size()];

		for (int i = 0; i < tasks.length; i++) {

			TaskExecutionEnv taskenv = (TaskExecutionEnv) mm_tasksPending.get(i);
			tasks[i] = taskenv.m_task;
		}

		return tasks;
	}

	/**
	 * Standard notify method.
	 */
	public void notify(ExecEvent event, StopWatchExecutor executor) {
		// any event other than the start ends the current task
		if (!event.equals(ExecEvent.EXEC_START))
			mm_currentTask = null;
	}

	/**
	 * Pending tasks are discarded without being run.
	 */
	public synchronized void destroy() {
		if (mm_tasksPending != null)
			mm_tasksPending.clear();
		mm_tasksPending = null;
		mm_currentTask = null;
	}
}
