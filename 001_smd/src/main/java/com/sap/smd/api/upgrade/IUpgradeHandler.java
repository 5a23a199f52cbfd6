package com.sap.smd.api.upgrade;

/**
 * This interface is used to implement a custom upgrade handler, which performs the
 * measures which are necessary to come to a configuration state, which is expected
 * for the new version of the product.
 */

public interface IUpgradeHandler {
	
	/**
	 * The implementation of the method has to make sure that the expected configuration
	 * state is achieved.
	 * 
	 * The result of the upgrade must be propagated using the <code>Status</code> class.
	 * 
	 * @param  startEvent The startup event for which the handler is called.
	 * @return status The status object which describes the result of the upgrade run.
	 * @see Status#isSuccessful
	 */
	public Status execute(byte startEvent);

}
