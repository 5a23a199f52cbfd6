package com.sap.smd.api.upgrade;

/**
 * The <code>Status</code> class is used to propagate the result of an upgrade run.
 * After the upgrade handler has completed its task, the <code>Status</code> object
 * is returned for further actions.
 * 
 */

public final class Status {

	// internal state: 0 = not set, 1 = failed, 2 = successful
	private byte mm_state = 0;
	
	private String mm_result;
	private Throwable mm_causeError;

	/**
	 * Creates a new <code>Status</code> instance.
	 */
	public Status() {
	}
	
	/**
	 * Creates a new <code>Status</code> object which describes the result of an upgrade execution.
	 * 
	 * @param successStatus The status of the result (1 = failed, 2 = successful)
	 * @param result The result as a human readable <code>String</code> for logging purposes.
	 * @param causeError If the run has failed this parameter can be used to propagate
	 * 					 an internal exception.
	 */
	public Status(byte successStatus, String result, Throwable causeError) {
		// The byte is stored unchecked, so a value other than 1 or 2 is kept as given and
		// isSuccessful then reports false.
		mm_state = successStatus;
		mm_result = result;
		mm_causeError = causeError;
	}

	/**
	 * Returns the state of the upgrade run.
	 * 
	 * @return <code>true</code> if the upgrade run was completed successfully,
	 *         <code>false</code> otherwise.
	 * @see Status#setSuccessful
	 */
	public boolean isSuccessful() {
		// Only state 2 counts as success; the default 0 (not set), failed (1) and any other stored
		// value all report false.
		if (mm_state == 2)
			return true;
		else
			return false;
	}

	/**
	 * Returns the result of the upgrade run in a human readable format for logging purposes.
	 * 
	 * @return The result of the upgrade run.
	 * @see Status#setResult
	 */
	public String getResult() {
		return mm_result;
	}

	/**
	 * Sets the success indicator of the upgrade run. The indicator must be set to
	 * <code>true</code> if the creator wants to indicate that the result of the upgrade run
	 * was successful. If the indicator is set to <code>false</code> the state is set to failed.
	 * 
	 * @param successful The success indicator of the upgrade run.
	 * @see Status#isSuccessful
	 */
	public void setSuccessful(boolean successful) {
		// This setter can only store 1 or 2; returning to 0 is possible only through setState or
		// the constructor.
		if (successful)
			mm_state = 2;
		else
			mm_state = 1;
	}

	/**
	 * Sets the result of the upgrade run for logging purposes.
	 * 
	 * @param result result of the upgrade run.
	 * @see Status#getResult
	 */
	public void setResult(String result) {
		mm_result = result;
	}
	
	/**
	 * Returns the exception which is used to indicate the internal error of the upgrade execution.
	 * This property should be used only if the <code>successful</code> property is set to false.
	 * 
	 * @return The internal exception.
	 * @see Status#setCauseError
	 */
	public Throwable getCauseError() {
		return mm_causeError;
	}
	
	/**
	 * Sets the internal error of the upgrade execution. This property should be only used
	 * in combination with the <code>state</code> property.
	 * 
	 * @param causeError The exception.
	 * @see Status#getCauseError()
	 */
	public void setCauseError(Throwable causeError) {
		mm_causeError = causeError;
	}

	/**
	 * Returns the state of the status. Possible states are:
	 * - 1 (failed)
	 * - 2 (successful)
	 * @return The state of the status.
	 */
	public byte getState() {
		// Returns 0 when no state was ever set, and any value given to setState or the
		// constructor.
		return mm_state;
	}
	
	/**
	 * Sets the state of the status.
	 * @param state The state of the status.
	 */
	public void setState(byte state) {
		mm_state = state;
	}

}
