package com.sap.smd.api.util;

import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDException;

/**
 * Interface to implement the Remote Service access functionalities of a generic SMD Agent.
 */
public interface ISMDHelperDataProvider {

    /**
     * @see {@link SMDHelper#isMaintenanceMode()}
     * @return whether the maintenance mode is set.
     */
    public boolean isMaintenanceMode();

    /**
     * @see {@link SMDHelper#getSMDAgent(String)}
     *
     * @param serverName the Server Name which identify the SMD Agent to return.
     * @return the requested <code>ISMDAgentHandle</code> (SMD Agent Handle).
     * @throws SMDException raised if the SMD Agent cannot be returned.
     */
    public ISMDAgentHandle getSMDAgent(String serverName) throws SMDException;

    /**
     * @see {@link SMDHelper#getRemoteService(ISMDAgentHandle, String, Class)}
     *
     * @param agentHandle the <code>ISMDAgentHandle</code> (SMD Agent Handle) from which a
     *                    <code>Remote Service</code> will be retrieved.
     * @param remoteServiceName the Name under which the requested <code>Remote Service</code> is bound to
     *                          the JNDI tree of the SMD Agent.
     * @param remoteServiceClass the Class of the Remote Service to be returned.
     * @return the Remote Service, cast to IRemoteService, if all the method prerequisites are true.
     * @throws SMDException raised if a problem occurs during the Remote Service lookup.
     */
    public IRemoteService getRemoteService(ISMDAgentHandle agentHandle,
                                           String          remoteServiceName,
                                           Class           remoteServiceClass)
            throws SMDException;

}
