package com.sap.smd.api;

import com.sap.smd.ServerBusyException;

import java.rmi.RemoteException;

/**
 * RMI remote interface: every method can fail with RemoteException on transport problems, not only
 * on server-side errors.
 */
public interface ISMDServerHandle extends java.rmi.Remote
{

	/**
	 * Registers an agent.
	 *
	 * @param handle the agent handle
	 * @throws RemoteException
	 * @throws ServerBusyException
	 * @throws AccessDeniedException
	 */
	void registerAgent (ISMDAgentHandle handle) throws RemoteException, AccessDeniedException, ServerBusyException;

	/**
	 * Registers a candidate for the specified service name.
	 * 
	 * @param handle
	 * @param serviceName the specified service type
	 * @throws RemoteException
	 * @throws AccessDeniedException
	 */
	void registerCandidate (ISMDAgentHandle handle, String serviceName) throws RemoteException, AccessDeniedException;

    /** Unregisters the agent with the given id on the given host.
        @param hostname - the host name of the agent
        @param agentId - the agent id */
    void unRegisterAgent (String hostname, String agentId) throws RemoteException;

    /** Unregisters the agent of the given handle.
            @param handle - the agent handle */
    void unRegisterAgent (ISMDAgentHandle handle) throws RemoteException;

    /** Simple RMI availability check. */
    void ping () throws java.rmi.RemoteException;

    void ping (String externalAlias, String securityFlags) throws java.rmi.RemoteException;

    /** Checks the authorization of the caller. */
    void checkAuthorization () throws com.sap.smd.api.AccessDeniedException;

	/**
	 * Info and reason are Serializable, not Remote, so the server receives copies; later changes
	 * on either side are not shared.
	 */
	void parkAgent (ISMDAgentHandle agentHandle, AgentHandleInfo info, RegistrationFailureReason reason) throws java.rmi.RemoteException;

	/**
	 * Counterpart of parkAgent; only the handle is passed, so the handle alone has to identify the
	 * parked agent.
	 */
	void unparkAgent (ISMDAgentHandle agentDHandle) throws java.rmi.RemoteException;
}
