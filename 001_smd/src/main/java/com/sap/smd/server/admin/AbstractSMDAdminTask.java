package com.sap.smd.server.admin;

import com.sap.smd.server.util.SecurityUtil;

/**
 * Implementation of a managed administration task. The tasks ID, label, and
 * progression attributes are defined by the task to integrate in the managed
 * maintenance . These attributes are refreshed during the execution of the
 * task's 'execute' method.
 * 
 * @see ISMDAdminMaintenanceTask
 */
abstract public class AbstractSMDAdminTask implements ISMDAdminMaintenanceTask {

	/**
	 * Subclasses update the progression fields during execute(). Callers may read them from other
	 * threads while the task runs.
	 */
	protected int m_progression;

	protected String m_progressionValue;

	protected String m_label;

	protected String m_taskID;

	protected long m_creationDate;

	private String m_user;

	/**
	 * Default constructor. Note that this does not register the task in the
	 * queue.
	 */
	protected AbstractSMDAdminTask() {
		// Both values are fixed when the task is constructed, not when it later runs.
		m_creationDate = System.currentTimeMillis();
		// This records the user active on the creating thread, not on the thread that executes the
		// task.
		m_user = SecurityUtil.getCurrentUser();
	}

	/**
	 * Return the tasks identifier. The task's identifiers are defined during the
	 * tasks creation. The are used to identify a protential abstract task to
	 * execute.
	 * 
	 * @see ISMDAdminMaintenanceTask
	 */
	public String getID() {
		return m_taskID;
	}

	/**
	 * Return the task's creation date (milliseconds since the epoch). The task's
	 * creation date is defined during the task's construction.
	 * 
	 */
	public long getCreationTime() {
		return m_creationDate;
	}

	/**
	 * Return the task's label.
	 * 
	 */
	public String getLabel() {
		return m_label;
	}

	/**
	 * Return the task's progression (if executed)
	 * 
	 */
	public int getProgression() {
		return m_progression;
	}

	/**
	 * Return the task's progression value description (if executed)
	 * 
	 */
	public String getProgressionValue() {
		return m_progressionValue;
	}

	/**
	 * Return an instance id for the task
	 */
	public String getInstanceID() {
		// For example, ID "cleanup" with hash code 12345 gives "cleanup12345". A null ID gives
		// "null12345". cancelTask matches this value ignoring case.
		return getID() + hashCode();
	}
	
	/**
	 * Return the user who creates the task
	 */
	public String getUser(){
		return m_user;
	}

}
