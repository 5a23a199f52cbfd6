package com.sap.smd;

import java.rmi.RemoteException;

/**
 * Exception thrown when the SMD Agent or SMD Server are in Maintenance mode.
 */
public class MaintenanceModeException extends RemoteException {

    static final long serialVersionUID = -5523831159553539984L;

    /**
     * Being a RemoteException, it fits remote method signatures that already declare
     * RemoteException.
     */
    public MaintenanceModeException() {
    }

    public MaintenanceModeException(String s) {
        super(s);
    }

    public MaintenanceModeException(String s, Throwable ex) {
        super(s, ex);
    }
}
