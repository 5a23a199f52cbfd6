package com.sap.smd;

import java.rmi.RemoteException;

/**
 * Exception thrown when an Agent Patch is required.
 */
public class PatchRequiredRemoteException extends RemoteException {
    
    
    /**
     * Only the default constructor exists, so instances carry no message or cause.
     */
    private static final long serialVersionUID = 1770630316964375655L;

    
    
}
