// Stand-in for the engine's context of a service: its state and properties, and the engine's core, container and cluster contexts.
package com.sap.engine.frame;

import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.core.CoreContext;

/** What a service gets from the engine at start; {@link EngineContext} builds one. */
public interface ApplicationServiceContext {

    ServiceState getServiceState();

    CoreContext getCoreContext();

    ContainerContext getContainerContext();

    ClusterContext getClusterContext();
}
