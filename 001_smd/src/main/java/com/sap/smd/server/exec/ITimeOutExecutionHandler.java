/*
 * Declares one callback that is handed the StopWatchExecutor concerned.
 */
package com.sap.smd.server.exec;

public interface ITimeOutExecutionHandler {
    public void timeOutAction(StopWatchExecutor swe);
}
