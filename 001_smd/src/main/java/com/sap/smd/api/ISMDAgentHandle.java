/*
 * Remote handle through which an agent reports its identity, host names and address, version and
 * instance number, and hands out the IAgentContext that controls it.
 */
package com.sap.smd.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface ISMDAgentHandle extends Remote
{
    public static final String REMOTE_AGENT_LOOKUP_NAME = "com.sap.smd.agent.remote.handle";

    public String getServerName() throws RemoteException;

    public String getHostName() throws RemoteException;

    public IAgentContext getAgentContext() throws RemoteException;

    public String getHostAddress() throws RemoteException;

    public String getCanonicalHostName() throws RemoteException;

    public String getId() throws RemoteException;

    public String getHost() throws RemoteException;

    public String getVersion() throws RemoteException;

    public String getInstanceNumber() throws RemoteException;
}
