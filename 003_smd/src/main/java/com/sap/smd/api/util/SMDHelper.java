package com.sap.smd.api.util;

import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDException;

/**
 * Helper class providing some usefull methods for Smd Framework 
 * clients.
 */
public final class SMDHelper {
	
	/**
	 * Shared by all callers, and must be set before any query method is used.
	 */
	private static ISMDHelperDataProvider s_provider = null;
	
	/**
	 * SMDHelper is a static class. 
	 * Hence, this method assigns data providing helper class to the static 
	 * field.  
	 * @param provider data provider instance
	 * @return previous data provider instance
	 */
	public static ISMDHelperDataProvider setSMDHelperDataProvider(
      ISMDHelperDataProvider provider) {
	  
    if (provider == null) {
      SMDLogger.debug("SMDHelper will be set to null value.");
    } else {
      // The provider's class name is built only when level 100 can be logged.
      if (SMDLogger.canLog(100)) {
        SMDLogger.debug("SMDHelper is assigned with data provider " + 
          provider.getClass().getName());
      }
      
      if (s_provider != null) {
        SMDLogger.debug("SMDHelper is assigned with new data provider " +
          provider + ", old instance " + s_provider);
      } 
    }
    
    // The previous provider is returned so a caller can put it back. Passing null clears the
    // helper.
    ISMDHelperDataProvider old = s_provider;
    s_provider = provider;
    return old;
	}
  /**
   * Return true if SMD Server is in maintenance mode
   */
  public static boolean isMaintenanceMode(){
	  return s_provider.isMaintenanceMode();
  }
  
	/**
	 * Returns an ISMDAgentHandle representing the physical SMD Agent available 
	 * on the SMD Server.
	 *
	 * @param String serverName = the server name, unique identification of a 
	 * SMD Agent.
	 */
	public static ISMDAgentHandle getSMDAgent(String serverName) 
		throws SMDException
	{
		// Null arguments and an unset provider are reported as SMDException instead of reaching
		// the provider.
		if (serverName == null) {
			throw new SMDException(
        "[SMDHelper.getSMDAgent] the server name parameter is null.");				
		}
		
		if (s_provider == null) {
			throw new SMDException(
        "[SMDHelper.getSMDAgent] SMDHelper data provider is not properly set.");				
		}
		
		return s_provider.getSMDAgent(serverName);
	}	
	
  /**
   * Returns a reference to an implementation of IRemoteService available 
   * on a SMD Agent identified by the agentHandle. 
   *
   * @param ISMDAgentHandle agentHandle - The reference to the SMD Agent.
   * @param String remoteServiceName - The name of the required remote service.
   * @param Class remoteServiceClass - The class of the required remote service.
   * @return IRemoteService - the IRemoteService implementation.
   */
	public static IRemoteService getRemoteService(ISMDAgentHandle agentHandle,
                                                String remoteServiceName, 
                                                Class remoteServiceClass) throws SMDException 
  {
    // Only agentHandle and remoteServiceName are checked here, and remoteServiceClass goes to the
    // provider as given.
    if (agentHandle == null) {
      throw new SMDException("the parameter agentHandle is null.");
    }

    if (remoteServiceName == null) {
      throw new SMDException("the parameter service name is null.");
    }
    
    return s_provider.getRemoteService(agentHandle, remoteServiceName, 
      remoteServiceClass);
  }
  
  /**
   * Retrieves the optional Timeout parameter for an EJB.
   * 
   * @return The timeout value to be used, -1 if no timeout is specified.
   */
  public static long getTimeoutForJcoEJB(String ejbName) {
    // Returns -1 when the provider has no timeout configured for ejbName.
    return s_provider.getTimeoutForJcoEJB(ejbName);
  }
}
