package com.sap.smd.server.manager;

import com.sap.smd.api.ISMDAgentHandle;

import java.rmi.RemoteException;

public class SMDInternalNameResolver extends SMDHostName {

    public SMDInternalNameResolver(SMDRepository.AgentInformation ai) {
        super(ai);
    }
    
    /**
     * The former agent name is the canonical host name of the record.
     */
    public String getFormerAgentName() {
        return m_ai.getCanonicalHostName(); 
    }

    /**
     * Key to the configuration management: the server name if available, otherwise the canonical host name.
     */
    public String getInternalKeyToConfiguration() {
        // A non-null server name always wins, even if it is empty. The canonical host name is used
        // only when it is null.
        if (m_ai.getServerName() != null) {
            return m_ai.getServerName();
        }
        return m_ai.getCanonicalHostName();
    }
    
    /**
     * Applies the same rule through the remote handle. Each getter is a remote call, and the
     * server name is fetched twice.
     */
    public static String getInternalKeyToConfiguration(ISMDAgentHandle handle) throws RemoteException {
        // If the server name is available, we use it instead of the canonical host name.
        if (handle.getServerName() != null) {
            return handle.getServerName();
        }
        return handle.getCanonicalHostName();
    }   
}
