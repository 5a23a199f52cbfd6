/*
 * Checked exception that takes a message, a cause or both. The SLD monitor's loop catches it, logs
 * it and retries on the next cycle.
 */
package com.sap.smd.agent.connection.sld.error;

public class SLDCredentialsMissingException extends Exception {



	 public SLDCredentialsMissingException(String msg) {
	        super(msg);
	 }  
	    
	 public SLDCredentialsMissingException(Throwable e) {
	        super(e);
	 }  
	    
	 public SLDCredentialsMissingException(String msg, Throwable e) {
	        super(msg,e);
	 }  
}
