/*
 * Describes one running agent to remote callers: its host names, address, identifier, instance,
 * server name and version. The constructor builds the AgentContext and reads the server name from
 * runtime properties. It then resolves the host data through init, and init builds the identifier
 * through computeAgentID. Each getter except isInvalidate first checks the invalid flag, so after
 * invalidate all of those getters throw RemoteException.
 */
package com.sap.smd.agent;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.agent.connection.SMDConnector;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.util.StringUtils;
import com.sap.smd.util.SMDAgentVersionHelper;
import com.sap.smd.util.profile.JstartupHostNameResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

public class AgentHandle implements ISMDAgentHandle {
	protected IAgentContext mm_agentContext;

	private String mm_serverName;
	private String mm_instanceNumber;
	private String mm_agentId;
	
	private String mm_canonicalHostName;
	private String mm_hostAddress;
	private String mm_hostName;

	/**
	 * Set by invalidate and never cleared in this class; ensureRemoteAbility checks it.
	 */
	boolean mm_isInvalid = false;
    
    public AgentHandle(final SMDAgent agent, SMDConnector connector) throws RemoteException, UnknownHostException {
        this.mm_agentContext = new AgentContext(agent, connector);
        this.mm_serverName = SMDAgent.getRuntimeProperties().getProperty("sap.solution.manager.server.name");

        this.init();
    }
    
    public IAgentContext getAgentContext() throws RemoteException {
        this.ensureRemoteAbility();
        return mm_agentContext;
    }

    public String getHostName() throws RemoteException {
        this.ensureRemoteAbility();
        return this.mm_hostName;
    }

    public String getHostAddress() throws RemoteException {
        this.ensureRemoteAbility();
        return this.mm_hostAddress;
    }

    public String getCanonicalHostName() throws RemoteException {
        this.ensureRemoteAbility();
        return this.mm_canonicalHostName;
    }

    /**
     * If the fully qualified name cannot be resolved, the error is logged and the process exits,
     * so agentAddress is not null past the catch.
     */
    private void init() throws UnknownHostException {
        InetAddress agentAddress = null;
        try {
            agentAddress = JstartupHostNameResolver.getAgentFQN();
        } catch (UnknownHostException e) {
            SMDSystemLogger.exception("Cannot determine a valid hostname for the Agent. Exiting", e);
            System.exit(-11112);
        }
        
        this.mm_canonicalHostName = agentAddress.getCanonicalHostName();
        this.mm_hostAddress = agentAddress.getHostAddress();
        
        // hostName keeps only the text before the first dot; if that piece is null or empty, the
        // canonical name is used instead.
        String calculatedName = agentAddress.getHostName();
        // chop domain part
        this.mm_hostName = StringUtils.tokenize(calculatedName, '.')[0];  
        
        if (this.mm_hostName == null || this.mm_hostName.length() == 0) {
          this.mm_hostName = this.mm_canonicalHostName;
        }
        
        this.computeAgentID();
    }

    /**
     * The id joins the canonical host, system name and instance with underscores, so h1, ABC and
     * SMDA97 give h1_ABC_SMDA97. A missing instance becomes ??, and a missing system name becomes
     * the current time in milliseconds, so such an id changes on each start.
     */
    private void computeAgentID() {
        this.mm_instanceNumber = JStartupFramework.getParam("INSTANCE_NAME");
        if (this.mm_instanceNumber == null) {
          this.mm_instanceNumber = "??";
        }
    
        String systemName = JStartupFramework.getParam("SAPSYSTEMNAME");
        if (systemName == null) {
          systemName = "" + System.currentTimeMillis();
        }
        this.mm_agentId = this.mm_canonicalHostName + "_" + systemName + "_"
                + this.mm_instanceNumber;
    }

    public String getId() throws RemoteException {
        this.ensureRemoteAbility();
        return this.mm_agentId;
    }

    public String getHost() throws RemoteException {
        this.ensureRemoteAbility();
        // getCanonicalHostName repeats the validity check, so getHost and getCanonicalHostName
        // always give the same value.
        return getCanonicalHostName();
    }

    /**
     * The version is read from the jar file on every call; on IOException the error is logged and
     * NOT_AVAILABLE is returned.
     */
    public String getVersion() throws RemoteException {
        this.ensureRemoteAbility();
        String agentVersion = "NOT_AVAILABLE";
        try {
          agentVersion = SMDAgentVersionHelper.getAgentVersionFromJarFile();
        } catch (IOException e) {
          SMDSystemLogger.exception(
              "Cannot determine agent version.", e);
          agentVersion = "NOT_AVAILABLE";
        }
        return agentVersion;    }

    public void invalidate() {
        this.mm_isInvalid = true;
    }

    public boolean isInvalidate() {
        return this.mm_isInvalid;
    }
    /**
     * Called first by each getter; the message names the canonical host so the caller can tell
     * which agent's handle has expired.
     */
    void ensureRemoteAbility() throws RemoteException {
        if (this.mm_isInvalid) {
            throw new RemoteException("Invalid expired agent handle: "
                    + mm_canonicalHostName);
        }
    }

    public String getServerName() throws RemoteException {
        this.ensureRemoteAbility();
        return mm_serverName;    
    }

    public String getInstanceNumber() throws RemoteException {
        this.ensureRemoteAbility();return mm_instanceNumber;    }

    /**
     * Package-private setter that skips the validity check, so it also works on an invalidated
     * handle.
     */
    void resetServerName(String servername) {
        this.mm_serverName = servername;
    }
}
