/*
 * Agent status that also records the id of the cluster node managing the agent, defaulting to -1
 * when unknown. encodeValue writes a status as "status;nodeId", and the String constructor splits
 * such text back into a status and a node id. isManagedLocally compares the stored node id with
 * the current server node id.
 */
package com.sap.smd.local;

import com.sap.smd.SMDManager;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.IAgentStatus;
import com.sap.smd.server.util.StringUtils;

/**
 * Server agent status that is based on the generic agent status API and
 * adds additional information about the cluster node managing the agent
 */
public class ServerAgentStatus extends AgentStatus
{
    private static final long serialVersionUID = -631948192368084873L;

    private Integer mm_managingNode;

    private static final char DELIMITER = ';';

    public ServerAgentStatus(String name)
    {
        // Default of -1 is kept when the text has no node part.
        mm_managingNode = new Integer(-1);
        // For example, "RUNNING;3" yields status RUNNING and node 3; tokens after the second are
        // ignored.
        String[] status_info = StringUtils.tokenize(name, DELIMITER);
        if(status_info.length >= 2)
        {
            String status = status_info[0];
            String nodeId = status_info[1];
            // A node part that is not an integer makes the Integer constructor throw
            // NumberFormatException.
            mm_managingNode = new Integer(nodeId);
            m_name = status;
        }
        else
        {
            // Text without a delimiter becomes the whole status, with node -1.
            m_name = name;
        }

    }

    public ServerAgentStatus(String name, int nodeId)
    {
        m_name = name;
        mm_managingNode = new Integer(nodeId);
    }

    public int getManagingNode()
    {
        return mm_managingNode.intValue();
    }

    public boolean isManagedLocally()
    {
        int localid = SMDManager.getInstance().getJ2eeCurrentServerNodeID();
        if(localid == this.getManagingNode())
        {
            return true;
        }
        return false;
    }

    /**
     * The node id written is always the current server's, not one taken from the given status.
     */
    public static String encodeValue(IAgentStatus status)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(status.getStatus());
        buffer.append(DELIMITER);
        buffer.append(SMDManager.getInstance().getJ2eeCurrentServerNodeID());
        return buffer.toString();
    }

    public static ServerAgentStatus create(IAgentStatus status)
    {
        int currentNodeID = SMDManager.getInstance().getJ2eeCurrentServerNodeID();
        ServerAgentStatus serverAgentstatus = new ServerAgentStatus(status.getStatus(), currentNodeID);
        return serverAgentstatus;
    }

    public String toHRString()
    {
        StringBuffer buffer = new StringBuffer();
		buffer.append("[ServerAgentStatus] Status: ").append(m_name);
		buffer.append("; Managing node: ").append(mm_managingNode);
		buffer.append("; Object reference: ").append(this);
		return buffer.toString();
    }
}
