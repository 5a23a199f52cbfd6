// Stand-in for the engine's deploy callback: told of application, library, service and server events.
package com.sap.engine.services.deploy;

import com.sap.engine.services.deploy.container.ProgressEvent;

import java.rmi.Remote;

public interface DeployCallback extends Remote {

    void processApplicationEvent(DeployEvent event);

    void processLibraryEvent(DeployEvent event);

    void processServiceEvent(DeployEvent event);

    void processInterfaceEvent(DeployEvent event);

    void processReferenceEvent(DeployEvent event);

    void processStandaloneModuleEvent(DeployEvent event);

    void processContainerEvent(ProgressEvent event);

    /** The callback with this id was dropped by the deploy service. */
    void callbackLost(String callbackId);

    void serverAdded(String serverName);
}
