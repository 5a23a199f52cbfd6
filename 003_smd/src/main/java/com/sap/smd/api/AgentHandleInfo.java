/*
 * Records an agent's identity at registration (host names, address, id and creation time) and
 * builds a lookup key from the agent id, "@" and that time in the yyyy.MM.dd-HH.mm.ss.SSS pattern;
 * callers may later attach an isolation cause and flag.
 */
package com.sap.smd.api;

import java.util.Date;

public class AgentHandleInfo implements java.io.Serializable
{
    public static final String NO_SERVERID_SUPPORT = "NOT_SUPPORTED";

    private static java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat ("yyyy.MM.dd-HH.mm.ss.SSS");

    public String id;

    public String hostAddress; // ip address


    public String hostName;


    public String canonicalHostName;


    public Date timeStamp;

    public String serverLookupKey;


    public AgentHandleInfo (ISMDAgentHandle handle, String _canonicalHostName,
                            String _hostName, String _hostAddress, String agentId, String servernodeInfo)
    {
        super ();
        canonicalHostName = _canonicalHostName;
        hostName = _hostName;
        id = agentId;
        hostAddress = _hostAddress;
        timeStamp = new Date ();

        String timestamp;
        // SimpleDateFormat keeps mutable state, so the shared static formatter is locked while it
        // formats.
        synchronized (formatter)
        {
            timestamp = formatter.format (timeStamp);
        }

        serverLookupKey = new StringBuffer ().append (agentId).append ("@").append (timestamp).toString ();
        this.serverNodeConnectionID = servernodeInfo;
    }

    private static final long serialVersionUID = -2872860504061139542L;

	/**
	 * Field initializers run before the constructor body, so the constructor's assignment of
	 * servernodeInfo replaces this default.
	 */
	public String serverNodeConnectionID = NO_SERVERID_SUPPORT;
	
	public RegistrationFailureReason isolationCause = null;
	
	public boolean isIntoIsolationZone = false;
}
