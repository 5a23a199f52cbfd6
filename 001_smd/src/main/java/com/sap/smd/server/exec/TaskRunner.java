/*
 * Runs the executor's method runner once while holding a mutex, and records start and end times,
 * any error and completion in a StatEntry added to the executor's statistics. When the timeout is
 * positive, a watcher is posted before the run. TimeOutCallback probes the same mutex and marks
 * the entry timed out if the mutex is still held. After the release, observers get one of four
 * outcome events, chosen from the error and timeout flags.
 */
package com.sap.smd.server.exec;

import com.sap.smd.server.exec.event.ExecEvent;
import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.Sync;

public class TaskRunner extends TaskTrigger
{
	private Mutex m_sync = new Mutex();
	private StatEntry m_statEntry = new StatEntry();
	TaskRunner(ExecutionManager executionManager, StopWatchExecutor exec, long timeout)
	{
		super(executionManager, exec, timeout);
	}

	public void run()
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		boolean acquired = false;
		try
		{
			// If the thread is interrupted while waiting here, acquired stays false, so nothing is
			// released and no duration is computed.
			m_sync.acquire();
			acquired = true;
			if (mm_timeOut > 0)
			{
				mm_execMgr.postTimeoutWatcher(this);
			}
			mm_executor.notifyObservers(ExecEvent.EXEC_START);
			// The run uses the runner class's loader as context loader; the caller's loader is put
			// back in finally.
			Thread.currentThread().setContextClassLoader(mm_executor.getMethodRunner().getClass().getClassLoader());
			m_statEntry.startTime = System.currentTimeMillis();
			mm_executor.getExecutionStatistic().addStatEntry(m_statEntry);
			mm_executor.getMethodRunner().run();
			m_statEntry.endTime = System.currentTimeMillis();
		}
		// we were interrupted...
		catch (InterruptedException e)
		{
			m_statEntry.endTime = System.currentTimeMillis();
			m_statEntry.hasError = true;
			m_statEntry.exception = e;
		}
		catch (Throwable e)
		{
			m_statEntry.endTime = System.currentTimeMillis();
			m_statEntry.hasError = true;
			m_statEntry.exception = e;
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(cl);
			// Set before the mutex is released, so TaskTrigger, which checks this flag on the
			// latest statistics entry, no longer sees a run in progress.
			m_statEntry.runCompleted = true;	// done with running; even if an error occurred
			if (acquired)
				m_sync.release();
		}
		if (acquired && m_statEntry.endTime != -1)
			m_statEntry.duration = (m_statEntry.endTime - m_statEntry.startTime);

		// Example: if the runner throws after the watcher found the mutex still held, hasError and
		// hasTimedOut are both true, giving EXEC_FAILED_WITH_TIMEOUT.
		if (m_statEntry.hasError)
		{
			if(m_statEntry.hasTimedOut)
				mm_executor.notifyObservers(ExecEvent.EXEC_FAILED_WITH_TIMEOUT);
			else
				mm_executor.notifyObservers(ExecEvent.EXEC_FAILED);
		}
		else
		{
			if(m_statEntry.hasTimedOut)
				mm_executor.notifyObservers(ExecEvent.EXEC_SUCCESSFUL_WITH_TIMEOUT);
			else
				mm_executor.notifyObservers(ExecEvent.EXEC_SUCCESSFUL);
		}
	}

	public Sync getRunSync()
	{
		return m_sync;
	}

	public StatEntry getStatEntry()
	{
		return m_statEntry;
	}

	public long getTimeOut()
	{
		return mm_timeOut;
	}

}
