package com.sap.smd;

/**
 * Exception signalling that the connection to an SMD Agent failed.
 */
public class AgentNotAvailableException extends Exception {
    
    static final long serialVersionUID = 1460846779804495187L;
    
    private String mm_hostName;
    
    public AgentNotAvailableException(String hostName) {
        mm_hostName = hostName;
    }
    
    public String getMessage() {
        // Built on each call; a null host name appears as 'null'.
        return "Connection to '" + mm_hostName + "' failed - Please make sure the SMD Agent is running.";
    }
    
    
 }
