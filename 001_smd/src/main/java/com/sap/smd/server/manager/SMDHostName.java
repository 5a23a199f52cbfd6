package com.sap.smd.server.manager;

/**
 * This class contains the needed data of an installation to resolve
 * her representing host names.
 * 
 */

public class SMDHostName {

    /**
     * Every getter delegates to this record without a null check, so a null record makes each
     * getter throw NullPointerException.
     */
    protected SMDRepository.AgentInformation m_ai; 
    
    protected SMDHostName(SMDRepository.AgentInformation ai) {
        m_ai = ai;
    }
    
    public String getServerName() {
        return m_ai.getServerName();
    }

    /**
     * Returns the record's local host name.
     */
    public String getFullyQualifiedHostName() {
        return m_ai.getLocalHostName();
    }

    /**
     * @return The canonical host name of the agent information record.
     */
    public String getCanonicalHostName() {
        return m_ai.getCanonicalHostName();
    }

    /**
     * @return The short host name of the agent information record.
     */
    public String getShortHostName() {
        return m_ai.getShortHostName();
    }

    public String getIpAddress() {
        return m_ai.getIpAddress();
    }   
}
