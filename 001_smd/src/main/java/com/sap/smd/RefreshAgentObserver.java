package com.sap.smd;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;

/**
 * Custom observer for the Refresh Action. This will be called every time the managed Agents are refreshed (refresh everything).
 * 
 * The observer uses the {@link SMDLogger} and has the following scheme :
 * 
 * Debug - on EXEC_START and EXEC_SUCCESSFUL.
 * Warning - on EXEC_TIMEOUT (the runner thread is interrupted) and on EXEC_SUCCESSFUL_WITH_TIMEOUT.
 * Error - when the Action has failed
 */
public class RefreshAgentObserver implements IExecObserver {

    /* (non-Javadoc)
     * @see com.sap.smd.server.exec.event.IExecObserver#notify(com.sap.smd.server.exec.event.ExecEvent, com.sap.smd.server.exec.StopWatchExecutor)
     */
    public void notify(ExecEvent event,StopWatchExecutor executor) {
        // Fetched for every event but read only on EXEC_SUCCESSFUL_WITH_TIMEOUT, where an empty
        // array throws ArrayIndexOutOfBoundsException at the last index.
        final StatEntry[] stat = executor.getExecutionStatistic().getStatisticEntries();
        if(event==ExecEvent.EXEC_TIMEOUT){
            SMDLogger.warning("[RefreshAgentObserver] ExecEvent.EXEC_TIMEOUT when refreshing agents; thread interrupted");
            // The runner must be a RefreshAgentRunner or the cast throws. Interrupting its waiting
            // thread wakes it, and that thread then interrupts the engine thread doing the
            // refresh.
            final RefreshAgentRunner runner = (RefreshAgentRunner) executor.getMethodRunner();
            final Thread t = runner.getCurrentThread();
            // Null once run has finished, so a late timeout interrupts nothing.
            if(t != null) {
                t.interrupt();
            }
        }
        if(event==ExecEvent.EXEC_SUCCESSFUL_WITH_TIMEOUT){
            // Reads the last entry; a null slot falls back to the message without a duration.
            final StatEntry last = stat[stat.length - 1];
            if(last != null) {
                SMDLogger.warning("[RefreshAgentObserver] ExecEvent.EXEC_SUCCESSFUL_WITH_TIMEOUT when refreshing agents." +
                        " Execution took " + last.duration + " ms.");
            }else {
                SMDLogger.warning("[RefreshAgentObserver] ExecEvent.EXEC_SUCCESSFUL_WITH_TIMEOUT when refreshing agents. ");
            }
        }
        // Events are compared by identity, and each check runs independently of the others.
        if(event==ExecEvent.EXEC_START)
            SMDLogger.debug("[RefreshAgentObserver] ExecEvent.EXEC_START refreshing agents");
        if(event==ExecEvent.EXEC_SUCCESSFUL)
            SMDLogger.debug("[RefreshAgentObserver] ExecEvent.EXEC_SUCCESSFUL refreshed agents");
        if(event==ExecEvent.EXEC_FAILED)
            logRefreshError(executor);
        if(event==ExecEvent.EXEC_FAILED_WITH_TIMEOUT)
            logRefreshError(executor);
    }

    /**
     * 
     * Logs the Refresh Action error with respect to the Log Level
     * @param executor the stopWatch that contains the error
     */
    private void logRefreshError(StopWatchExecutor executor) {
        // 500 is the error log priority
        if(SMDLogger.canLog(500)) {
            // Reached only when priority 500 can be logged, so the statistics text is built only
            // then.
            final StatEntry[] entries = executor.getExecutionStatistic().getStatisticEntries();
            // An empty array throws ArrayIndexOutOfBoundsException here.
            final StatEntry lastEntry = entries[entries.length - 1];
            if(lastEntry == null) {
                SMDLogger.error("[RefreshAgentObserver] Refresh Agents failed. No statistic entry found");
                return;
            }
            // Not exclusive with the exception check below. An entry with both logs a warning and
            // then an error, and one with neither logs nothing.
            if(lastEntry.hasTimedOut) {
                SMDLogger.warning("[RefreshAgentObserver] Refresh Agents failed. Time out occurred, action took "
                        + lastEntry.duration + " ms.\nRefresh Statistics : \n"  + executor.getExecutionStatistic().toString());
            }
            if(lastEntry.exception != null) {
                SMDLogger.error("[RefreshAgentObserver] Refresh Agents failed. Exception : \n " + lastEntry.exception +
                        "\nRefresh Statistics : \n" + executor.getExecutionStatistic().toString());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sap.smd.server.exec.event.IExecObserver#destroy()
     */
    public void destroy() {
    }
    

}
