package com.sap.smd.agent.connection.sld;

/**
 * Interface that need to be implemented in order
 * to be able to pass a call back function
 * as an argument
 */
public interface ISLDConfigurationListener {

	/**
	 * This function will be called to reload the configuration when the connection parameters are changed.
	 * 
	 * @param sldConfigurationloader the instance of SLDConfigurationLoader to reload the connection parameters.
	 */
	public void reloadSLDConfiguration(SLDConfigurationLoader sldConfigurationloader);
}
