package com.sap.smd.api.event;

import com.sap.smd.SMDManager;
import com.sap.smd.server.util.SecurityUtil;

import java.util.ArrayList;

/**
 * Record of one agent connection failure: the cause code, an optional exception, the creating
 * thread's name and user, the server node ID and the creation time. Cause codes are grouped as
 * REGISTER_* (from 0), UNREGISTER_SERVER_* (from 100) and UNREGISTER_AGENT_* (from 200).
 */
public class AgentConnectionErrorContext
{
    /**
     * Every constructor leaves this non-null, and no setter replaces it.
     */
    private ArrayList mm_debugInfos = null;
    
    // registration
    
    /**
     * Error code for register agent method : agent sends back a P4 access denied.
     */
    public static final int REGISTER_ERROR_P4_ACCESS_DENIED = 0;
    
    /**
     * Error code for register agent method : the SLD GUID is set but got access denied. 
     */
    public static final int REGISTER_ERROR_SLD_GUID_ACCESS_DENIED = REGISTER_ERROR_P4_ACCESS_DENIED + 1;
    
    /**
     * Error code for trying to register an already-registered agent
     */
    public static final int REGISTER_ERROR_DUPLICATE_REGISTRATION = REGISTER_ERROR_SLD_GUID_ACCESS_DENIED + 1;

    /**
     * Error code for a registration that failed with an unknown cause
     */
    public static final int REGISTER_FAILED_WITH_UNKNOWN_CAUSE = REGISTER_ERROR_DUPLICATE_REGISTRATION + 2;

    
    // unregistration
    // server side, not agent

    /**
     * Error code for unregistration: ping timeout on server side
     */
    public static final int UNREGISTER_SERVER_PING_TIMEOUT = 100;

    /**
     * Error code for unregistration: agent is requesting a restart on server side
     */
    public static final int UNREGISTER_SERVER_REQUEST_AGT_RESTART = UNREGISTER_SERVER_PING_TIMEOUT + 1;

    /**
     * Error code for unregistration: agent restart asked because of its certificate
     */
    public static final int UNREGISTER_SERVER_CERTIFICATE_AGTRESTART_ASKED = UNREGISTER_SERVER_REQUEST_AGT_RESTART + 1;
    
    /**
     * Error code for unregistration: agent stubs not connected on server side
     */
    public static final int UNREGISTER_SERVER_AGT_STUBS_NOT_CONNECTED = UNREGISTER_SERVER_CERTIFICATE_AGTRESTART_ASKED + 1;
    
    /**
     * Error code for unregistration: agent ref not found in JNDI
     */
    public static final int UNREGISTER_SERVER_AGT_NOT_FOUND_JNDI = UNREGISTER_SERVER_AGT_STUBS_NOT_CONNECTED + 1;

    /**
     * Error code for unregistration: agent unregistered from JNDI cleanup
     */
    public static final int UNREGISTER_SERVER_AGT_JNDI_CLEANUP = UNREGISTER_SERVER_AGT_NOT_FOUND_JNDI + 1;
    
    /**
     * Error code for unregistration: agent server name assignment
     */
    public static final int UNREGISTER_SERVER_AGT_SERVERNAME_ASSIGN = UNREGISTER_SERVER_AGT_JNDI_CLEANUP + 1;
    
    /**
     * Error code for unregistration: agent ping failed on server side
     */
    public static final int UNREGISTER_SERVER_PING_FAILED = UNREGISTER_SERVER_AGT_SERVERNAME_ASSIGN + 1;
    
    /**
     * Error code for unregistration: an AgentHandle is invalid 
     */
    public static final int UNREGISTER_SERVER_AGT_HANDLE_INVALID = UNREGISTER_SERVER_PING_FAILED + 1;
    
    /**
     * Error code for unregistration: agent found but not with JNDI key 
     */
    public static final int UNREGISTER_SERVER_AGT_FOUND_NOT_WITH_JNDI_KEY = UNREGISTER_SERVER_AGT_HANDLE_INVALID + 1;

    
    // unregistration
    // agent side
    
    /**
     * Error code for unregistration: ping timeout on the agent side
     */
    public static final int UNREGISTER_AGENT_PING_TIMEOUT = 200;
    
    /**
     * Error code for unregistration: agent signals itself it is about to restart
     */
    public static final int UNREGISTER_AGENT_RESTART = UNREGISTER_AGENT_PING_TIMEOUT + 1;

    /**
     * Each constructor overwrites these defaults, because they all delegate to the four-argument
     * one.
     */
    private int 		mm_cause = -1;
    private Throwable 	mm_exception = null; 
    private String 		mm_threadUser = null;
    private String		mm_threadName = null;
    private int			mm_nodeID = -1;
    private SMDManager.AgentHandleEntry mm_agentEntry;
    private long		mm_timestamp = -1;
    
    /**
     * No exception and no debug info, so the list starts empty.
     */
    public AgentConnectionErrorContext(SMDManager.AgentHandleEntry aInfo, int cause)
    {
        this(aInfo, cause, (Throwable)null);
    }
    
    /* debug params : array of objects, each stored as a debug info entry */
    public AgentConnectionErrorContext(SMDManager.AgentHandleEntry aInfo, int cause, Object[] debugParams)
    {
        // The delegate has already made an empty list. A non-null debugParams replaces it with one
        // holding each element in order, so an empty array still gives an empty list.
        this(aInfo, cause, (Throwable)null, (ArrayList<ArrayList>) null);
        if (debugParams != null)
        {
            mm_debugInfos = new ArrayList<ArrayList>();
            for (int i = 0; i < debugParams.length; i++) 
                mm_debugInfos.add(debugParams[i]);
        }
    }
    
    public AgentConnectionErrorContext(SMDManager.AgentHandleEntry aInfo, int cause, Throwable t)
    {
        this(aInfo, cause, t, null);
    }
    
    /**
     * @param aInfo original agent info
     * @param cause 
     * @param t exception
     * @param debugInfos extra info
     */
    public AgentConnectionErrorContext(SMDManager.AgentHandleEntry aInfo, int cause, Throwable t, ArrayList debugInfos)
    {
        // These are taken when the context is built, so the time, thread and user belong to the
        // thread that creates it, not to a later reader.
        mm_timestamp = System.currentTimeMillis();
        mm_cause = cause;
        mm_threadName = Thread.currentThread().getName();
        mm_threadUser = SecurityUtil.getCurrentUser();
    	mm_nodeID = SMDManager.getInstance().getJ2eeCurrentServerNodeID();
 		mm_agentEntry = aInfo;
    	mm_exception = t;
    	// The caller's list is kept itself, not copied, so later changes made through either
    	// reference show in both.
    	this.mm_debugInfos = debugInfos;
    	if (this.mm_debugInfos == null)
    	    mm_debugInfos = new ArrayList<ArrayList>(5);
    }

    /**
     * @return Returns the agentFQN.
     */
    public String getAgentFQN()
    {
        // The agent getters dereference the entry and throw NullPointerException if the context
        // was built with a null entry.
        return mm_agentEntry.m_canonicalHostName;
    }

    public String getAgentServerName()
    {
        return mm_agentEntry.m_serverName;
    }
    
    public String getAgentID()
    {
        return mm_agentEntry.m_agentId;
    }
    
    
    /**
     * @return Returns the cause.
     */
    public int getCause()
    {
        return mm_cause;
    }
    /**
     * @return Returns the exception.
     */
    public Throwable getException()
    {
        return mm_exception;
    }
    
    /**
     * @return Returns the threadName.
     */
    public String getThreadName() {
        return mm_threadName;
    }
    
    /**
     * @return Returns the threadUser.
     */
    public String getThreadUser() {
        return mm_threadUser;
    }
    
    /**
     * Setters return this so that calls can be chained.
     */
    public AgentConnectionErrorContext setCause(int aCause) {
        mm_cause = aCause;
        return this;
    }
    
    public AgentConnectionErrorContext setException(Throwable t) {
        mm_exception = t;
        return this;
    }
    
    public AgentConnectionErrorContext setThreadName(String tstr) {
        mm_threadName = tstr;
        return this;
    }
    
    public AgentConnectionErrorContext setThreadUser(String tstr) {
        mm_threadUser = tstr;
        return this;
    }

    /**
	 * @return Returns the nodeID.
	 */
	public int getNodeID() {
		return mm_nodeID;
	}

	/**
	 * @return Returns the timestamp.
	 */
	public long getTimestamp() {
		return mm_timestamp;
	}

	/**
	 * @param nodeID The nodeID to set.
	 */
	public AgentConnectionErrorContext setNodeID(int nodeID) {
		this.mm_nodeID = nodeID;
		return this;
	}

	/**
	 * @param timestamp The timestamp to set.
	 */
	public AgentConnectionErrorContext setTimestamp(long timestamp) {
		this.mm_timestamp = timestamp;
		return this;
	}
	
	/**
	 * Uses the server name when it is set and falls back to the canonical host name when it is
	 * null.
	 */
	public String getAgentIdentifiant() 
	{
	    if (mm_agentEntry.m_serverName != null) {
	        return mm_agentEntry.m_serverName;
	    }
	    return mm_agentEntry.m_canonicalHostName;
	}

	public SMDManager.AgentHandleEntry getAgentEntry() {
	    return mm_agentEntry;
	}
	
    /**
     * Returns the live list, which is never null after construction. Adding to it changes this
     * context.
     */
    public ArrayList getDebugInfos() {
        return mm_debugInfos;
    }

}
