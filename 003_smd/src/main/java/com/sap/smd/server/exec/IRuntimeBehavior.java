package com.sap.smd.server.exec;

public interface IRuntimeBehavior {

	/**
	 * @return int, -1 for a task limited by its duration, 0 to execute the
	 *         job only once, a positive value for the number of executions.
	 */
	int getRepeatCount();

	/**
	 * @return long, the time after which a periodic task is cancelled.
	 */

	long getDuration();

	/**
	 * ScheduleTaskTrigger throws on tasks that return true here, so such tasks never run under it.
	 */
	boolean runForever();

	/**
	 * 
	 * @return the interval between executions.
	 */
	long getInterval();
	
	long getTimeOut();

}
