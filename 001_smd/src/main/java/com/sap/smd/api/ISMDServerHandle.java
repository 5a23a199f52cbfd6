/*
 * Remote server handle that agents use to register or be registered as candidates, to unregister
 * by handle or by host name and id, to check authorization and to ping.
 */
package com.sap.smd.api;

import com.sap.smd.ServerBusyException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface ISMDServerHandle
  extends Remote
{

  /**
   * AccessDeniedException extends RemoteException, so a caller catching both must catch
   * AccessDeniedException first; otherwise its catch is unreachable and will not compile.
   */
  public abstract void registerAgent(ISMDAgentHandle handle)
		  throws java.rmi.RemoteException, AccessDeniedException, ServerBusyException;

  public abstract void registerCandidate(ISMDAgentHandle pi_handle, String pi_sAgent)
	throws java.rmi.RemoteException, AccessDeniedException;

  public abstract void unRegisterAgent(ISMDAgentHandle handle)
    throws java.rmi.RemoteException;

  public abstract void unRegisterAgent(String hostname, String agentId)
    throws java.rmi.RemoteException;

  public abstract void checkAuthorization()
	      throws AccessDeniedException;

  public abstract void ping()
    throws java.rmi.RemoteException;

  public abstract void ping(String agentLookupname, String agentID)
    throws java.rmi.RemoteException;
}
