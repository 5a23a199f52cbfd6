package com.sap.smd.server.manager;

import java.io.Serializable;
import java.util.Properties;

/**
 * Simple container class to send the known agents and the host mapping around the cluster.
 */

class SMDRepositoryNotification implements Serializable {

	/**
	 * generated
	 */
	private static final long serialVersionUID = 5700408154470504778L;

	String mm_fromNodeId;
	Properties mm_knownAgents;
	Properties mm_hostMapping;

	SMDRepositoryNotification(String nodeId, Properties agentIds, Properties hostMapping){
		mm_fromNodeId = nodeId;
		mm_hostMapping = hostMapping;
		mm_knownAgents = agentIds;
	}
}
