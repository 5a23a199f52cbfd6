/*
 * Cancels and unregisters a timed-out executor in the default execution manager.
 */
package com.sap.smd.server.exec;

public class DiscardExecutionOnTimeOut implements ITimeOutExecutionHandler
{
    public void timeOutAction(StopWatchExecutor swExecutor)
    {
        ExecutionManager.get().removeExecutor(swExecutor);
    }
}
