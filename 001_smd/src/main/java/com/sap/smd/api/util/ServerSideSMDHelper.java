/*
 * Implements the agent and remote-service provider with the SMDManager singleton. getSMDAgent
 * accepts an agent only if one exists for the name, its server name is not blank, and its runtime
 * status equals STARTED. getRemoteService checks its arguments, looks the service up on the given
 * agent and maps each failure to an SMDException. The message names the service and the agent's
 * server name.
 */
package com.sap.smd.api.util;

import com.sap.smd.AgentNotAvailableException;
import com.sap.smd.SMDManager;
import com.sap.smd.ServiceNotAvailableException;
import com.sap.smd.ServiceNotFoundException;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.SMDException;

import java.rmi.RemoteException;

public class ServerSideSMDHelper implements ISMDHelperDataProvider {

    public IRemoteService getRemoteService(ISMDAgentHandle agentHandle,
                                           String          remoteServiceName,
                                           Class           remoteServiceClass)
            throws SMDException{
        // Declared outside the try so the catch messages can use it; it is still null there if
        // getServerName itself throws.
        String serverName = null;
       
        //The Remote Service Name can't be null
        if(remoteServiceName == null){
            // Null arguments are thrown as unchecked IllegalArgumentException, not as
            // SMDException.
            throw new IllegalArgumentException("The Remote Service Name can't be null!");
        }

        //The Remote Service Class can't be null
        if(remoteServiceClass == null){
            throw new IllegalArgumentException("The Remote Service Class can't be null!");
        }

        try{
            serverName = agentHandle.getServerName();
            IRemoteService remoteService = (IRemoteService)
                    SMDManager.getInstance().getRemoteService(agentHandle, remoteServiceName, remoteServiceClass);

            if(remoteService == null){
                // This SMDException is caught by the SMDException clause below and wrapped again.
                // Callers then see the unexpected-error message, with this not-found message as
                // the cause.
                throw new SMDException("The Remote Service '" + remoteServiceName +  "' " +
                                       "hasn't been found on Smd Agent '" + serverName + "'!");
            }
            return remoteService;
        }catch(ServiceNotAvailableException snae){
            throw new SMDException("The Remote Service '" + remoteServiceName +  "' " +
                                   "isn't available on Smd Agent '" + serverName + "'!",  snae);
        }catch(ServiceNotFoundException snfe){
            throw new SMDException("The Remote Service '" + remoteServiceName +  "' " +
                                   "hasn't been found on Smd Agent '" + serverName + "'!", snfe);
        }catch(AgentNotAvailableException anae){
            throw new SMDException("The SMD Agent '" + serverName + "' " +
                                   "hasn't been found!", anae);
        }catch(SMDException smde){
            // Also wraps any SMDException raised by SMDManager.getRemoteService.
            throw new SMDException("The Remote Service '" + remoteServiceName +  "' " +
                                   "can't be retrieved because of an unexpected error " +
                                   "on Smd Agent '" + serverName + "'!", smde);
        }catch(RemoteException re){
            // A RemoteException from the remote handle calls gets a generic message without the
            // agent name.
            throw new SMDException("Unexpected error occurred while accessing the SMD Agent!", re);
        }
        
    }

    public ISMDAgentHandle getSMDAgent(String serverName) throws SMDException {
        ISMDAgentHandle agentHandle = null;

        // A null handle means the manager knows no agent by this name; it is reported with an
        // AgentNotAvailableException as cause.
        agentHandle = SMDManager.getInstance().getSMDAgent(serverName);

        if(agentHandle == null){
            throw new SMDException("The SMD Agent '" + serverName + "' hasn't been found!",
                                   new AgentNotAvailableException(serverName));
        }

        try {
            // Trimming rejects blank names too, for example "  ". The message uses the canonical
            // host name because there is no server name to show.
            if(agentHandle.getServerName() == null ||
               agentHandle.getServerName().trim().length() == 0){
               throw new SMDException("The SMD Agent '" + agentHandle.getCanonicalHostName() +
                                      "' has no Server Name associated to! Please, assign it one.");
            }
            // Statuses are compared as values of getStatus; any status other than STARTED is
            // rejected. The message reads the status again to report it.
            if(!agentHandle.getAgentContext().getRuntimeStatus().getStatus().
               equals(AgentStatus.STARTED.getStatus())){
               throw new SMDException("The SMD Agent '" + serverName + "' " +
                                      "isn't started! Current status: " +
                                      agentHandle.getAgentContext().getRuntimeStatus().getStatus() + ".");
            }
            
            return agentHandle;
        } catch (RemoteException re) {
            // Remote calls on the handle can fail with RemoteException, which is wrapped with the
            // requested server name.
            throw new SMDException("Unexpected error occurred while accessing the SMD Agent '" + serverName + "'!", re);
        }
    }

    public boolean isMaintenanceMode() {
        return SMDManager.getInstance().isMaintenanceMode(true);
    }

}
