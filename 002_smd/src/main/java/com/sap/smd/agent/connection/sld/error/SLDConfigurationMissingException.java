/*
 * Checked exception that takes a message, a cause or both. The SLD monitor's loop catches it, logs
 * it and tries again after its next wait.
 */
package com.sap.smd.agent.connection.sld.error;

public class SLDConfigurationMissingException extends Exception {



	 public SLDConfigurationMissingException(String msg) {
	        super(msg);
	 }  
	    
	 public SLDConfigurationMissingException(Throwable e) {
	        super(e);
	 }  
	    
	 public SLDConfigurationMissingException(String msg, Throwable e) {
	        super(msg,e);
	 }  
}
