package com.sap.smd.api.util;

import com.sap.smd.AgentNotAvailableException;
import com.sap.smd.SMDManager;
import com.sap.smd.ServiceNotAvailableException;
import com.sap.smd.ServiceNotFoundException;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDPluginName;
import com.sap.smd.server.manager.SMDPluginProperties;
import com.sap.smd.server.manager.SMDRepository;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * Server side data provider for SMDHelper, backed by the SMD Manager
 * and the SMD Repository.
 *
 */

public class ServerSideSMDHelper implements ISMDHelperDataProvider {
	
	/* Property prefix for the EJB timeouts */
	private static String RFC_EJB_TIMEOUT_PROP = "rfc.ejb.timeout."; 
	/**
	 * Plugin whose global properties hold the per-EJB timeouts, keyed by RFC_EJB_TIMEOUT_PROP plus
	 * the EJB name.
	 */
	private static final String GLOBAL_CONF_PLUGIN_NAME =
    "com.sap.smd.agent.application.global.configuration";
  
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
      throws SMDException{
		IRemoteService service = null;
		String serverName = null;
    // Argument problems surface as IllegalArgumentException, not SMDException.
    if (remoteServiceName ==null) 
      throw new IllegalArgumentException("The Remote Service Name can't be null!");
    if (remoteServiceClass==null) 
      throw new IllegalArgumentException("The Remote Service Class can't be null!");
		try{
	    // serverName is read first so every error message below can name the agent.
	    serverName= agentHandle.getServerName();	 
			// Each manager exception is translated into an SMDException with the original as its
			// cause.
			service = (IRemoteService) SMDManager.getInstance().getRemoteService(
				agentHandle, remoteServiceName, remoteServiceClass);
			if (service == null) {
				throw new SMDException ("The Remote Service '"+remoteServiceName+"' "+
					"hasn't been found on Smd Agent '"+serverName+"'!");	
			}
			
			return service;
			
		}catch(ServiceNotAvailableException sne){
			throw new SMDException ("The Remote Service '"+remoteServiceName+"' "+
			"isn't available on Smd Agent '"+serverName+"'!",sne);
				
		}catch(ServiceNotFoundException snff){
			throw new SMDException ("The Remote Service '"+remoteServiceName+"' "+
			"hasn't been found on Smd Agent '"+serverName+"'!",snff);	
			
		}catch(AgentNotAvailableException aex){
			throw new SMDException ("The SMD Agent '"+serverName+"' "+
			"hasn't been found!",aex);					
			
		}catch(SMDException smdE){
			// This also catches the not-found SMDException thrown above, so a null service reaches
			// the caller wrapped in this message.
			throw new SMDException ("The Remote Service '"+remoteServiceName+"' "+
				"can't be retrieved because of an unexpected error "+
				"on Smd Agent '"+serverName+"'!", smdE);
			
		}catch (RemoteException smdr) {
			throw new SMDException ("Unexpected error occurred while accessing the SMD Agent!", smdr); 
		}

	}
  
	/**
	 * @see ISMDHelperDataProvider
	 */
	public ISMDAgentHandle getSMDAgent(String serverName) 
		throws SMDException{
    ISMDAgentHandle agentHandle = null;
    // A missing agent, an agent without a server name and an agent not in STARTED status are all
    // rejected, so callers only receive started, named agents.
    agentHandle = SMDManager.getInstance().getSMDAgent(serverName);
    if (agentHandle == null){
      throw new SMDException("The SMD Agent '"+serverName+"' hasn't been found!", 
                                    new AgentNotAvailableException(serverName)); 
    }
    try{
      // A blank or whitespace-only server name counts as missing.
      if (agentHandle.getServerName() == null ||
        agentHandle.getServerName().trim().length()==0){
        throw new SMDException ("The SMD Agent '"+agentHandle.getCanonicalHostName()+
          "' has no Server Name associated to! Please, assign it one.");  
      }       
      // Status is compared by its string value against STARTED.
      if (!agentHandle.getAgentContext().getRuntimeStatus().getStatus().equals(AgentStatus.STARTED.getStatus())){
        throw new SMDException ("The SMD Agent '"+serverName+"' "+
	      "isn't started! Current status: "+agentHandle.getAgentContext().getRuntimeStatus().getStatus()+".");					                        												
      }       
    }catch (RemoteException smdr) {
      throw new SMDException("Unexpected error occurred while accessing the SMD Agent '"+serverName+"'!", smdr);
    }
    return agentHandle;
	}
    
    /**
     * Returns true if SMD Manager is in maintenance mode.
     */
    public boolean isMaintenanceMode(){
        return SMDManager.getInstance().isMaintenanceMode(true);
    }
    
  /**
   * Retrieves the Timeout parameter for an EJB. This optional parameter is read 
   * from the properties of the global configuration plugin.
   * 
   * @return The timeout value to be used, -1 if no timeout is specified.
   */
	public long getTimeoutForJcoEJB(String ejbName) {		
		SMDPluginProperties pluginProps = getGlobalConfPluginProperties();
		if (pluginProps != null) {
	  		Properties props = pluginProps.getAllProperties();
			// The key is the prefix plus ejbName, for example rfc.ejb.timeout.MyBean, and a null
			// ejbName gives rfc.ejb.timeout.null.
			String to = props.getProperty(RFC_EJB_TIMEOUT_PROP+ejbName);
		  	if (to != null) {
				// A non-numeric value throws NumberFormatException to the caller rather than
				// yielding -1.
				long timeout = Long.parseLong(to);
		  		return timeout;
		  	}
		}
		
		// Also returned when the global configuration properties can't be read.
		return -1;		
	}
  
  private static SMDPluginProperties getGlobalConfPluginProperties(){
    SMDPluginProperties pluginProperties = null;
		try {
			SMDPluginName pluginName = 
			  SMDRepository.getInstance().getSMDpluginFromName(GLOBAL_CONF_PLUGIN_NAME);
	  
			pluginProperties = 
        SMDRepository.getInstance().getGlobalPluginProperties(pluginName);
    } catch (SMDException smde){
      // The failure is logged and null is returned, which getTimeoutForJcoEJB treats as no
      // timeout.
      SMDLogger.exception("Could not get global conf plugin properties",
                                     smde);
    }
    return pluginProperties;
  }
	
} // ServerSideSMDHelper
