package com.sap.smd.api.event;

import com.sap.smd.api.ISMDAgentHandle;

/**
 * Listener of agent registration / unregistration
 */

public interface ISMDAgentListener {
    
    /**
     * 
     * @return listener id.
     */
    public String getID();

    /**
     * Called when agent is initializing, but is not yet reachable.
     * @param anHandle agent handle
     */
    public void registerPending(ISMDAgentHandle anHandle);
    
    /**
     * Called when agent is reachable on J2EE server.
     * @param anContext agent handle
     */
    public void register(ISMDAgentHandle anContext);

    /**
     * Called when the agent is disconnected.
     * @param anContext error context of the disconnection
     */
    public void unregister(AgentConnectionErrorContext anContext);
}
