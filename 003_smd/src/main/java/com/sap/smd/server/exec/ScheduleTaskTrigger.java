/*
 * Runs one ScheduledTask each time it is fired. It rejects a task whose runtime behavior runs
 * forever, registers the task again with the ExecutionManager for its next firing, and then starts
 * the executor according to the repeat count. A repeat count of -1 runs periodically until the
 * duration ends, 0 runs once, and a positive count runs until that many starts. Observers attached
 * to the executor do the cancelling when they see EXEC_START events.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.event.ExecEvent;
import com.sap.smd.server.exec.event.IExecObserver;

public class ScheduleTaskTrigger extends TaskTrigger implements Runnable {

    private ScheduledTask mm_task;

    ScheduleTaskTrigger(ExecutionManager emgr, ScheduledTask task) {
        // The runtime behavior's timeout becomes mm_timeOut. It is the wait before a single run
        // and the period passed for repeating runs.
        super(emgr, task.getExecutor(), task.getRuntimeBehavior().getTimeOut());

        mm_task = task;
    }

    /*---------------------------------------------------------------------------*/
    /* methods: interface Runnable */
    /*---------------------------------------------------------------------------*/

    public void run() {
        SMDLogger.debug("[ScheduleTaskTrigger.run] Trigger task " + mm_task.getExecutor().getId());

        // 1. check if runtime strategy is compatible with timer task 
        IRuntimeBehavior runStrategy = mm_task.getRuntimeBehavior();
        if (runStrategy.runForever()) {
            // Throwing here ends run before the next firing is registered and before the executor
            // starts.
            throw new RuntimeException("[ScheduleTaskTrigger.run] Incompatible runtime strategy for task " +
                mm_task.getExecutor().getId() + ". Task is cancelled");
        }

        // 2. set next execution 
        scheduleNextExecution();

        // 3. schedule execution
        if (runStrategy.getRepeatCount() == -1) {
        	
            runPeriodTask();
        } else if (runStrategy.getRepeatCount() == 0) {
        	
            runTaskOnce();
        } else if (runStrategy.getRepeatCount() > 0) {
        	
            runRepeatTask();
        }
    }

    /*---------------------------------------------------------------------------*/
    /* implementation */
    /*---------------------------------------------------------------------------*/

    private void runRepeatTask() {
        // cancel task after repeat count execution
        mm_executor.addObserver(new IExecObserver() {
            int count = 0;

            public void notify(ExecEvent event, StopWatchExecutor exec) {
                if (event == ExecEvent.EXEC_START) {
                    count++;

                    // With a repeat count of 3, the third start sets count to 3. That cancels the
                    // task at once and detaches this observer.
                    if (count >= mm_task.getRuntimeBehavior().getRepeatCount()) {
                        mm_execMgr.cancelTask(mm_task, 0);
                        mm_executor.removeObserver(this);
                    }
                }
            }

			public void destroy()
			{		
			}
        });

        mm_execMgr.scheduleExecution(mm_executor, mm_task.getRuntimeBehavior().getInterval(), mm_timeOut, true);
    }

    private void runTaskOnce() {
        try {
            mm_execMgr.execute(mm_executor, mm_timeOut);
        } catch (InterruptedException e) {
            SMDLogger.exception("[ScheduleTaskTrigger.runTaskOnce] Execution was interrupted.", e);
        }
    }

    /**
     * This runs before the branches in run, so the next firing is registered even when no branch
     * matches, as with a repeat count below -1.
     */
    private void scheduleNextExecution() {
        mm_execMgr.scheduleTask(mm_task);
    }

    private void runPeriodTask() {
        // cancel task after its duration plus half an interval
        mm_executor.addObserver(new IExecObserver() {
            public void notify(ExecEvent event, StopWatchExecutor exec) {
                if (event == ExecEvent.EXEC_START) {
                    // Only the first start is used. With duration 60000 and interval 10000, the
                    // task is cancelled 65000 after that start, and the observer then detaches
                    // itself.
                    long cancelTime = mm_task.getRuntimeBehavior().getDuration() + mm_task.getRuntimeBehavior().getInterval() / 2;
                    mm_execMgr.cancelTask(mm_task, cancelTime );
                    mm_executor.removeObserver(this);
                }
            }

			public void destroy() {}
        });

        mm_execMgr.scheduleExecution(mm_executor, mm_task.getRuntimeBehavior().getInterval(), mm_timeOut, true);

    }
}
