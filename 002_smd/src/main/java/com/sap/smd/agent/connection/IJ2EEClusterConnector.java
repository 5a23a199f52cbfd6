/*
 * Contract for opening connections to a server cluster, driven by the given connection
 * manipulator.
 */
package com.sap.smd.agent.connection;

import com.sap.smd.api.IManagingConnectionManipulator;

import java.rmi.RemoteException;

public interface IJ2EEClusterConnector {
    public void establishClusterConnection(IManagingConnectionManipulator connectionManipulator) throws RemoteException;
}
