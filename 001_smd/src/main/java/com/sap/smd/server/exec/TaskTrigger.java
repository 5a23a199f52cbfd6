/*
 * Asks the ExecutionManager to execute the executor with the stored timeout. It does nothing if
 * the executor's most recent StatEntry exists and has not completed, so a trigger never starts a
 * run alongside an unfinished one. Exceptions are logged with the executor id and not rethrown.
 * TaskRunner extends this class and shares its executor, timeout and manager fields.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;

public class TaskTrigger implements Runnable
{
	protected StopWatchExecutor mm_executor;
	protected long mm_timeOut;
	protected ExecutionManager mm_execMgr;
	TaskTrigger(ExecutionManager executionManager, StopWatchExecutor exec, long timeout)
	{
		mm_executor = exec;
		mm_timeOut = timeout;
		mm_execMgr = executionManager;
	}

    public void run()
    {
        try
        {
            // we check if the last statistics entry has finished its run
            StatEntry[] lastStat = mm_executor.getExecutionStatistic().getStatisticEntries();
            int length = lastStat.length;
            // and still running...
            if (length != 0 && lastStat[length - 1] != null && (lastStat[length - 1].runCompleted == false))
            {
                return;
            }
            mm_execMgr.execute(mm_executor, mm_timeOut);
        }
        // we were interrupted...
        catch (InterruptedException e)
        {
            // log it to our smd logger
            SMDLogger.exception("Exception occured when trigerring task for executor : " + mm_executor.getId() + " in execution manager: " + mm_execMgr, e);
        }
        catch (Throwable e)
        {
            SMDLogger.exception("Exception occured when trigerring task for executor : " + mm_executor.getId() + " in execution manager: " + mm_execMgr, e);
        }

    }
	public StopWatchExecutor getExecutor()
	{
		return mm_executor;
	}
}
