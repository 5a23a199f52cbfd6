/*
 * Handles cluster messages under SERVER_NAME_ASSIGNMENT_KEY that assign a new server name to an
 * agent. It looks the agent up by id, applies the name, and answers with an SMDMessage whose
 * content is true on success or false otherwise. receive calls receiveAndWait and drops the
 * answer.
 */
package com.sap.smd.local;

import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.ISMDMessageWithAnswerListener;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.util.SMDMessage;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * ServerNameChangeListener receives messages regarding server name change. 
 *
 */

public class ServerNameChangeListener implements ISMDMessageWithAnswerListener {
	
	/**
	 * Used only for the agent lookup; the name is applied through SMDManager.getInstance().
	 */
	private final SMDManager smdManager;
	public static final String SERVER_NAME_ASSIGNMENT_KEY = "com.sap.smd.server.server.name.cluster.assignment";
	
	public ServerNameChangeListener(SMDManager smdManager) {
		this.smdManager = smdManager;
	}
	
	public String getKey() {
		return SERVER_NAME_ASSIGNMENT_KEY;
	}

	public void receive(Serializable aMsg) {
		receiveAndWait(aMsg);
	}

	public SMDMessage receiveAndWait(Serializable aMsg) {
		// A message of any other Serializable type causes a ClassCastException here, and nothing
		// in this method catches it.
		ServerNameChangeMessage msg = (ServerNameChangeMessage)aMsg;
		// Acknowledgement starts with null content, and every return path below sets it to true or
		// false first.
		SMDMessage ackMsg= new SMDMessage(SERVER_NAME_ASSIGNMENT_KEY, null);
		ISMDAgentHandle smdAgent = smdManager.getSMDAgent(msg.agentHandleId);
		if(smdAgent == null)
		{
			SMDLogger.error("[SMDManager.ServerNameChangeListener.receive] Cannot find agent with ID : " + msg.agentHandleId);
			//send negative acknowledgement
			ackMsg.setContent(new Boolean(false));
			return ackMsg;
		}
		try
		{
			// Only RemoteException, IllegalStateException and SMDException are turned into a false
			// answer; any other exception propagates to the sender.
			SMDManager.getInstance().applyServerName(smdAgent, msg.newServerName);
			ackMsg.setContent(new Boolean(true));
			return ackMsg;
		}
		catch (RemoteException e)
		{
			SMDLogger.exception("[SMDManager.ServerNameChangeListener.receive]Error occured when applying new server name for agent with ID : "+ msg.agentHandleId ,e);
			ackMsg.setContent(new Boolean(false));
			return ackMsg;
		}
		catch (IllegalStateException e)
		{
			SMDLogger.exception("[SMDManager.ServerNameChangeListener.receive]Error occured when applying new server name for agent with ID : "+ msg.agentHandleId ,e);
			ackMsg.setContent(new Boolean(false));
			return ackMsg;
		} 
        catch (SMDException e)
        {
            SMDLogger.exception("[SMDManager.ServerNameChangeListener.receive]Error occured when applying new server name for agent with ID : "+ msg.agentHandleId ,e);
            ackMsg.setContent(new Boolean(false));
            return ackMsg;
        }
	}

}
