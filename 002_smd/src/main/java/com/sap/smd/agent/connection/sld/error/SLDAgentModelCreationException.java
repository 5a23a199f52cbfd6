/*
 * Checked exception that takes a message, a cause or both, and hands each unchanged to the
 * Exception constructor.
 */
package com.sap.smd.agent.connection.sld.error;

public class SLDAgentModelCreationException extends Exception {



	 public SLDAgentModelCreationException(String msg) {
	        super(msg);
	 }  
	    
	 public SLDAgentModelCreationException(Throwable e) {
	        super(e);
	 }  
	    
	 public SLDAgentModelCreationException(String msg, Throwable e) {
	        super(msg,e);
	 }  
}
