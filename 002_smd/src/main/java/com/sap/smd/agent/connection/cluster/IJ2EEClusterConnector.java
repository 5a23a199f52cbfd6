/*
 * Declares one operation that sets up cluster connections from the details held in a managing
 * connection.
 */
package com.sap.smd.agent.connection.cluster;

import com.sap.smd.api.IManagingConnectionManipulator;

import java.rmi.RemoteException;

public interface IJ2EEClusterConnector {
    public void establishClusterConnection(IManagingConnectionManipulator info) throws RemoteException;

}
