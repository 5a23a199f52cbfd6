package com.sap.smd.server.exec.event;

import com.sap.smd.server.exec.StopWatchExecutor;

/**
 * IExecObserver, deliver the notification.
 * 
 */
public interface IExecObserver {

  /**
   * notify, notification of a new event.
   * 
   * @param execEvent
   *          ExecEvent, execution event.
   * @param executor
   *          StopWatchExecutor, executor of the execution.
   */
  void notify(final ExecEvent execEvent, final StopWatchExecutor executor);

  /**
   * destroy, observer and release all system resources of this instance, prepare the observer for garbage collection.
   */
  void destroy();
}
