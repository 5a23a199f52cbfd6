// Stand-in for the engine's deploy service interface (object registry and naming "deploy"): registration of deploy callbacks.
package com.sap.engine.services.deploy;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DeployService extends Remote {

    /** @param servers the names of the nodes whose events the callback wants (null or empty: all) */
    void registerDeployCallback(DeployCallback callback, String[] servers) throws RemoteException;

    void unregisterDeployCallback(DeployCallback callback, String[] servers) throws RemoteException;
}
