package com.sap.smd.server.exec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates, looks up and runs StopWatchExecutors and schedules ScheduledTasks. The triggers in this
 * package pass either 0 or the task timeout as the execute wait, and a delay in milliseconds to
 * cancelTask.
 */
public interface IExecutionManager {

	void scheduleExecution(StopWatchExecutor swe);

	/**
	 * @param periodic
	 *            if true this is a periodic task.
	 */
	void scheduleExecution(StopWatchExecutor swe, long delay, long period,
			boolean periodic);

	/**
	 * Same as the four-argument form but without the periodic flag.
	 */
	void scheduleExecution(StopWatchExecutor swe, long delay, long period);

	/**
	 * 
	 * @throws InterruptedException
	 * @param swe
	 * @param waitBeforeExecute
	 */

	void execute(StopWatchExecutor swe, long waitBeforeExecute)
			throws InterruptedException;

	/**
	 * 
	 * @param triggerable
	 */

	void scheduleTask(ScheduledTask triggerable);

	/**
	 * Cancels the given task after the given waiting time.
	 * 
	 * @param task
	 * @param timeOut -
	 *            waiting time
	 */

	void cancelTask(ScheduledTask task, long timeOut);

	/**
	 * Creates an executor with the given id.
	 * <p>
	 * To execute this executor, call execute.
	 * 
	 * @param id
	 * @return StopWatchExecutor
	 */

	StopWatchExecutor createExecutor(String id);

	/**
	 * Returns a Stopwatch executor, if it exist.
	 * 
	 * @param id
	 * @return StopWatchExecutor
	 */

	StopWatchExecutor getExecutor(String id);

	/**
	 * Removes executor from map.
	 * 
	 * @param exec
	 */

	void removeExecutor(StopWatchExecutor exec);

	/**
	 * Gets all executors in this manager.
	 * 
	 * @return StopWatchExecutor[], array of executors
	 */

	StopWatchExecutor[] getExecutors();

	/**
	 * Returns all created executors as string.
	 * 
	 * @return String
	 */

	String toString();

	/**
	 * Returns all created executors to OuputStream.
	 * 
	 * @param out
	 * @throws IOException
	 */

	void toString(OutputStream out) throws IOException;

	/**
	 * Sets proprietary pool object.
	 * 
	 * @param pool
	 */

	void setPool(ExtendedPooledExecutor pool);

	/**
	 * Gets proprietary pool object.
	 * 
	 * @return ExtendedPooledExecutor
	 */

	ExtendedPooledExecutor getPool();

	/**
	 * Returns namespace/prefix, assigned to scheduler.
	 * 
	 * @return String, prefix
	 */

	String getNamespace();

}
