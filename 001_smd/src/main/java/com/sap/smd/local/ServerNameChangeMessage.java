package com.sap.smd.local;

import java.io.Serializable;

/**
 * ServerNameChangeMessage
 * class representing message used for exchanging server name change information between cluster nodes
 *
 */

public class ServerNameChangeMessage implements Serializable {
	/**
	 * Instances travel between cluster nodes, so this id must stay the same on all nodes for
	 * deserialisation to succeed.
	 */
	private static final long serialVersionUID = 6396122305892938927L;
	public String agentHandleId;
	public String agentHandleFQN;
	public String newServerName;
}
