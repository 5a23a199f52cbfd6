package com.sap.smd.server.exec;

import java.util.Date;

/**
 * Held by ScheduledTask; gives the time of the task's next run.
 */
public interface IScheduleStrategy {

	/**
	 * 
	 * @return Date, the date when next execution is expected.
	 */

	Date getNextExecution();
}
