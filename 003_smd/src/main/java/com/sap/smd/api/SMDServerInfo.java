/*
 * Serializable snapshot of a server node: a feature bit set from ServerFeature, a status code,
 * node id, version, host and a cluster flag. The full constructor fills every field; otherwise the
 * defaults below stand for unknown values, and afterwards only status and version can be changed.
 * The static getServerStatus turns a status code, such as one from the instance getter, into
 * readable text.
 */
package com.sap.smd.api;

public class SMDServerInfo implements java.io.Serializable
{

	public static final int SERVER_STATUS_STARTING = -1;
	public static final int SERVER_STATUS_RUNNING = 0;
	public static final int SERVER_STATUS_MAINTENANCE_MODE = 1;
	public static final int SERVER_STATUS_START_FAILED = 2;
	
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("SMDServerInfo [")
		 .append("mm_serverFeature=").append(mm_serverFeature)
		 .append(", mm_serverStatus=").append(mm_serverStatus)
		 .append(", mm_serverNodeID=").append(mm_serverNodeID)
		 .append(", mm_serverVersion=").append(mm_serverVersion)
		 .append(", mm_serverHost=").append(mm_serverHost)
		 .append(", mm_isCluster=").append(mm_isCluster)
		 .append("]");
		return b.toString();
	}
	
	/**
	 * Starts as NO_FEATURE (0), so ServerFeature.checkFeatureSupported returns false for every
	 * needed feature until a feature value is supplied.
	 */
	private int mm_serverFeature = ServerFeature.NO_FEATURE;
	
	/**
	 * -1 is SERVER_STATUS_STARTING, so a default instance reports "Starting".
	 */
	private int mm_serverStatus = SERVER_STATUS_STARTING; 
	private int mm_serverNodeID = -1;
	private String mm_serverVersion = "n.a.";
	private String mm_serverHost = "n.a.";
	private boolean mm_isCluster = false;
    
    public boolean isCluster() {
		return mm_isCluster;
	}
	
	public SMDServerInfo() {
	}
    
	public SMDServerInfo(int serverFeature, int serverStatus, int serverNodeID, String serverVersion, String serverHost, boolean isCluster) {
		mm_serverFeature = serverFeature;
		mm_serverStatus  = serverStatus;
		mm_serverNodeID  = serverNodeID;
		mm_serverVersion = serverVersion;
		mm_serverHost = serverHost;
		mm_isCluster = isCluster;
	}
	
	public int getServerFeature() {
		return mm_serverFeature;
	}

	public int getServerStatus() {
		return mm_serverStatus;
	}
	
	/**
	 * Maps the four known codes to text; any other value, for example 5, falls through the switch
	 * and yields "Unknown".
	 */
	public static String getServerStatus(int status) {
		switch (status) {
		case SERVER_STATUS_STARTING :
			return "Starting";
		case SERVER_STATUS_RUNNING :
			return "Running";
		case SERVER_STATUS_MAINTENANCE_MODE:
			return "Into Maintenance mode";
		case SERVER_STATUS_START_FAILED:	
			return "Start failed";
		}
		return "Unknown";
	}

	public int getServerNodeID() {
		return mm_serverNodeID;
	}
	
	public void setServerStatus(int serverStatus) {
		mm_serverStatus = serverStatus;
	}

	public String getServerVersion() {
		return mm_serverVersion;
	}
	
	public void setServerVersion(String serverVersion) {
		mm_serverVersion = serverVersion;
	}

	public String getServerHost() {
		return mm_serverHost;
	}

	private static final long serialVersionUID = 5467377432124560762L;
}
