/*
 * Runs an executor once through the ExecutionManager each time it is fired, passing the timeout as
 * the wait before execution. A firing is skipped while the executor's last recorded run has not
 * completed.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;

public class TaskTrigger implements Runnable {

    protected StopWatchExecutor mm_executor;

    protected long mm_timeOut;

    protected ExecutionManager mm_execMgr;

    protected TaskTrigger(ExecutionManager executionManager, StopWatchExecutor exec, long timeout) {
        this.mm_executor = exec;
        this.mm_timeOut = timeout;
        this.mm_execMgr = executionManager;
    }

    /*---------------------------------------------------------------------------*/
    /* methods: interface Runnable */
    /*---------------------------------------------------------------------------*/

    public void run() {
        try {

            // skip this trigger while the previous run is still in progress
            StatEntry[] lastStat = mm_executor.getExecutionStatistic().getStatisticEntries();
            int length = lastStat.length;
            // An empty statistic or a null last entry lets the run go ahead. Only a last entry
            // with runCompleted false blocks it.
            if(length != 0 && lastStat[length-1] != null && (!lastStat[length-1].runCompleted)) {
            	return;
            }
            
            
            mm_execMgr.execute(mm_executor, mm_timeOut);
        } catch (InterruptedException e) {
            SMDLogger
                .exception("Exception occured when trigerring task for executor : " +
                    mm_executor.getId() + " in execution manager: " + mm_execMgr, e);
        } catch (Throwable e) {
            // Every failure is logged here, so nothing is thrown out of run.
            SMDLogger
                .exception("Exception occured when trigerring task for executor : " +
                    mm_executor.getId() + " in execution manager: " + mm_execMgr, e);
        }
    }


    public StopWatchExecutor getExecutor() {
        return mm_executor;
    }

}
