/*
 * Does nothing when an execution times out, leaving it scheduled.
 */
package com.sap.smd.server.exec;

public class BaseTimeOutHandler implements ITimeOutExecutionHandler
{
    public BaseTimeOutHandler()
    {
    }
    
    public void timeOutAction(StopWatchExecutor swExecutor)
    {
    }
}
