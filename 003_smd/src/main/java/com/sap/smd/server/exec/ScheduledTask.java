/*
 * Holds a task's executor, schedule strategy and runtime behavior together. All three are set once
 * in the constructor and only read afterwards.
 */
package com.sap.smd.server.exec;

public class ScheduledTask {
	private StopWatchExecutor mm_executor;

	private IScheduleStrategy mm_schedStrategy;

	private IRuntimeBehavior mm_runBehavior;

	public ScheduledTask(StopWatchExecutor exec,
			IScheduleStrategy schedStrategy, IRuntimeBehavior runBehavior) {

		this.mm_executor = exec;

		this.mm_schedStrategy = schedStrategy;

		this.mm_runBehavior = runBehavior;
	}

	public IRuntimeBehavior getRuntimeBehavior() {
		return mm_runBehavior;
	}

	public StopWatchExecutor getExecutor() {
		return this.mm_executor;
	}

	public IScheduleStrategy getScheduleStrategy() {
		return this.mm_schedStrategy;
	}
}
