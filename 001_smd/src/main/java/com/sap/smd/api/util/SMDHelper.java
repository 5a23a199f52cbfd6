package com.sap.smd.api.util;

import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDException;

/**
 * Facility class which delegates the retrieval of SMD Agents and Remote Services
 * to the assigned data provider.
 *
 */
public final class SMDHelper {

    /**The SMD Agent Helper Data Provider Instance. */
    private static ISMDHelperDataProvider s_provider   = null;

    /**
     * Sets the data provider to which the calls are delegated.
     *
     * @param result assigned data provider instance.
     * @return old Class Instance.
     */
    public static ISMDHelperDataProvider setSMDHelperDataProvider(final ISMDHelperDataProvider result){
        // Old Class Instance
        ISMDHelperDataProvider oldClassName = null;

        // Null is accepted and clears the provider. Every lookup method then throws
        // NullPointerException until a provider is set again.
        if(result == null){
            SMDLogger.debug("SMDHelper will be set to null value.");
        }else{
            // The class name is only built when debug level 100 can be logged.
            if(SMDLogger.canLog(100)){
                SMDLogger.debug("SMDHelper is assigned with data provider "+result.getClass().getName());
            }
            // When an existing provider is replaced, both instances are logged.
            if(s_provider != null){
                SMDLogger.debug("SMDHelper is assigned with new data provider " + result + ", old instance "+s_provider);
            }
        }

        // Saves into the old class instance field, the old reference before the assignment.
        oldClassName = s_provider;
        // Assign the new reference provided by the method.
        s_provider = result;
        // Returns the previous provider, or null if none was set, so the caller can restore it.
        return oldClassName;
    }

    /**
     * Allows to know if the Maintenance Mode is set (true) or not (false).
     *
     * @return Maintenance Mode (true) or not (false).
     */
    public static boolean isMaintenanceMode()
    {
        // All three lookup methods delegate directly, so setSMDHelperDataProvider must first have
        // been called with a non-null provider.
        return s_provider.isMaintenanceMode();
    }

    /**
     * Retrieves an <code>ISMDAgentHandle</code> to access a <em>specific</em> SMD Agent,
     * giving out, as input parameter, the Server Name associated to the SMD Agent.
     *
     * @param serverName the Server Name identifying the SMD Agent to retrieve.
     * @return  the Handle to the SMD Agent instance identified by the Server Name,
     * 			cast to <code>ISMDAgentHandle</code>.
     * @throws SMDException raised if the SMD Agent cannot be returned.
     */
    public static ISMDAgentHandle getSMDAgent(String serverName) throws SMDException
    {
        return s_provider.getSMDAgent(serverName);
    }

    /**
     * Retrieves the Remote Service bound to the JNDI tree of the SMD Agent.
     *
     * @param agentHandle the <code>ISMDAgentHandle</code> (SMD Agent Handle) from which a
     *                    <code>Remote Service</code> will be retrieved.
     * @param remoteServiceName the Name under which the requested <code>Remote Service</code> is bound to
     *                          the JNDI tree of the SMD Agent.
     * @param remoteServiceClass the Class of the Remote Service to be returned.
     * @return the Remote Service, cast to IRemoteService, if all the method prerequisites are true.
     * @throws SMDException raised if a problem occurs during the Remote Service lookup.
     */
    public static IRemoteService getRemoteService(ISMDAgentHandle agentHandle,
                                                  String          remoteServiceName,
                                                  Class           remoteServiceClass)
            throws SMDException {
        return s_provider.getRemoteService(agentHandle, remoteServiceName, remoteServiceClass);
    }
}
