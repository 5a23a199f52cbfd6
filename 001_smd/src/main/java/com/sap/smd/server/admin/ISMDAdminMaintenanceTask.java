package com.sap.smd.server.admin;

import com.sap.smd.server.manager.SMDException;

import java.util.HashMap;

/**
 * This interface, states the contracts between the maintenance gui and the
 * tasks. New maintenance functionalities should implement this interface, and
 * register an instance of it against the SMDAdminTaskQueueManager.
 * 
 * @see SMDAdminTaskQueueManager
 */
public interface ISMDAdminMaintenanceTask {

	/**
	 * Return the task's identifier. The task can be referenced (for instance to
	 * display it in the Monitor tab) by these string IDs. As a recommendation,
	 * per ../smd/plugin IDs should be enough. Note that this ID describes the
	 * task, but several instances of it, can exist in the queue. In this case,
	 * the getInstanceID() method must be used.
	 */
	public String getID();
	
	/**
	 * Return a unique instance id for task.
	 */
	public String getInstanceID();

	/**
	 * Return the task's creation time.
	 */
	public long getCreationTime();

	/**
	 * Return the task's label identifier. The task can be referenced (for
	 * instance to display it in the Monitor tab) by these string label. This ID
	 * should be localized entry in the language-resources package of the project
	 */

	public String getLabel();

	/**
	 * Execute the task with the given context.
	 */
	public void execute(HashMap context) throws SMDException;

	/**
	 * Utility to store the number of units which has been done by the task Thus,
	 * the "progression" value can run from 0 to n where n is the number of units
	 * which has to be manage in the task
	 */
	public int getProgression();

	/**
	 * Utility to store the value of units which is currently done by the task
	 */
	public String getProgressionValue();

	/**
	 * Return the task's creation user.
	 */

	public String getUser();

}
