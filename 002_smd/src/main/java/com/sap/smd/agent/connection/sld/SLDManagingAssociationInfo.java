package com.sap.smd.agent.connection.sld;

/**
 * link information about the pseudo connection between the MSG server
 * and the SMD agent. These define the association between the 
 * msg server and the SMD, this is not mandatory in case of SMD 
 * it holds the merge data of the 2 classes:
 *          - SAP_KeyBindingSLDPseudoAssocAgentToManagingMessagingSystem
 *          - SAP_Role of the associated Managing Messaging System
 *          
 * assocation between the smd agent and the msg server
 *
 */
public class SLDManagingAssociationInfo {
    
    /**
     * The pseudo-association port is kept as text, while the message server HTTP port below is
     * converted to an int.
     */
    private String mm_port_BY_PSEUDO_ASSOC;
    private String mm_hostname_BY_PSEUDO_ASSOC;
    private String mm_com_protocol_BY_PSEUDO_ASSOC;
    /**
     * The constructor always overwrites this -1.
     */
    private int mm_operationalStatus = -1; 
    
    private int mm_httpport_msgsrv_BY_ASSOC;
    private String mm_hostname_msgsrv_BY_ASSOC;
    
    /**
     * for each managing association between the SMD agent and the msg server, there will be
     * a particular SLD guid.
     */
    private String mm_sldAssociationGuid = null;

    public SLDManagingAssociationInfo(String hostname_msg_serv_BY_ASSOC, 
            String httpport_msg_port_BY_ASSOC, 
            String sldAssociationGuid,
            int operationalStatus,
            String com_protocol_BY_PSEUDO_ASSOC,
            String hostname_BY_PSEUDO_ASSOC,
            String port_BY_PSEUDO_ASSOC) {
        
        this.mm_hostname_msgsrv_BY_ASSOC = hostname_msg_serv_BY_ASSOC;
        /**
         * stays 0 when no port is given
         */
        if(httpport_msg_port_BY_ASSOC != null) {
            // A non-numeric port throws NumberFormatException out of the constructor, so no object
            // is created.
            this.mm_httpport_msgsrv_BY_ASSOC = Integer.parseInt(httpport_msg_port_BY_ASSOC);
        }
        this.mm_sldAssociationGuid = sldAssociationGuid;
        
        // The status is stored unchanged, with no range check.
        mm_operationalStatus = operationalStatus;
        
        mm_com_protocol_BY_PSEUDO_ASSOC = com_protocol_BY_PSEUDO_ASSOC;
        mm_hostname_BY_PSEUDO_ASSOC = hostname_BY_PSEUDO_ASSOC;
        mm_port_BY_PSEUDO_ASSOC = port_BY_PSEUDO_ASSOC;
    }

    public String getHostname_msgsrv_BY_ASSOC() {
        return mm_hostname_msgsrv_BY_ASSOC;
    }

    public int getHttpport_msgsrv_BY_ASSOC() {
        return mm_httpport_msgsrv_BY_ASSOC;
    }

    public String getSldAssociationGuid() {
        return mm_sldAssociationGuid;
    }

    public int getOperationalStatus() {
        return mm_operationalStatus;
    }

    public String getCom_protocol_BY_PSEUDO_ASSOC() {
        return mm_com_protocol_BY_PSEUDO_ASSOC;
    }

    public String getHostname_BY_PSEUDO_ASSOC() {
        return mm_hostname_BY_PSEUDO_ASSOC;
    }

    public String getPort_BY_PSEUDO_ASSOC() {
        return mm_port_BY_PSEUDO_ASSOC;
    }
}
