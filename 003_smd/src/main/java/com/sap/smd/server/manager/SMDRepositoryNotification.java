package com.sap.smd.server.manager;

import java.io.Serializable;
import java.util.Properties;

/**
 * This class contains information that must be serialized from server node
 * when a agent is register or unregister
 * 
 */
class SMDRepositoryNotification implements Serializable{

	private static final long serialVersionUID = 5700408154470504778L;

	/** Cluster id of the syncronizer node */
	String mm_fromNodeId;

	/** Stored known agent list */
	Properties mm_knownAgents;

	/** Stored host mapping list */
	Properties mm_hostMapping;

	/**
	 * possible actions: merge the information, remove one entry from a list
	 * (one entry in the agent 'known' or host mapping), or remove all
	 * information (agent 'know' and hostmapping)
	 * 
	 */
	public static final short ACTION_MERGE = 0;

	// delete only
	public static final short ACTION_DELETE_ONE_KNOWAGENT = 1;

	public static final short ACTION_DELETE_ONE_HOSTMAPPING = 2;

	public static final short ACTION_DELETE_ALL = 3;

	/** default action is to store */
	private short action = ACTION_MERGE;

	/** entry given as input in action delete one */
	private String entryToRemove = null;

	SMDRepositoryNotification(String nodeId, Properties knownAgents, Properties hostMapping) {
		mm_fromNodeId = nodeId;
		mm_hostMapping = hostMapping;
		mm_knownAgents = knownAgents;
	}

	/**
	 * @return Returns the action.
	 */
	public short getAction() {
		return action;
	}

	/**
	 * @param action
	 *            The action to set.
	 */
	public void setAction(short action) {

		this.action = action;
	}

	/**
	 * @return Returns the entryToRemove.
	 */
	public String getEntryToRemove() {
		return entryToRemove;
	}

	/**
	 * @param entryToRemove
	 *            The entryToRemove to set.
	 */
	public void setEntryToRemove(String entryToRemove) {

		this.entryToRemove = entryToRemove;
	}
}
