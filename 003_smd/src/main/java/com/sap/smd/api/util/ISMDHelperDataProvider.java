package com.sap.smd.api.util;

import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDException;

/**
 * 
 * Interface defining helper method used for retriving information related to SMD
 * system from perpective of SMD client accessed remotely.
 * 
 * Please, be aware that interface is subject to change!
 */
public interface ISMDHelperDataProvider {

	/**
	 * Return true if SMD Server is in maintenance mode
	 */
	public boolean isMaintenanceMode();

	/**
	 * Returns an ISMDAgentHandle representing the physical SMD Agent available on the SMD Server.
	 *
	 * @return ISMDAgentHandle - the requested SMD Agent
	 *
	 * @param String serverName = the server name, unique identification of a SMD Agent.
	 * @throws SMDException if the agent can't be retrieved..
	 */
	public ISMDAgentHandle getSMDAgent(String serverName) throws SMDException;
	
	/**
   * Returns a reference to an implementation of IRemoteService available 
   * on a SMD Agent identified by the agentHandle. 
   *
   * @param ISMDAgentHandle agentHandle - The reference to the SMD Agent.
   * @param String remoteServiceName - The name of the required remote service.
   * @param Class remoteServiceClass - The class of the required remote service.
   * @return IRemoteService - the IRemoteService implementation.
   */
	public IRemoteService getRemoteService(ISMDAgentHandle agentHandle,
            String remoteServiceName, Class remoteServiceClass) 
            throws SMDException;
	
  /**
   * Retrieves the optional Timeout parameter for an EJB.
   * 
   * @return The timeout value to be used, -1 if no timeout is specified.
   */
	public long getTimeoutForJcoEJB(String ejbName);
}
