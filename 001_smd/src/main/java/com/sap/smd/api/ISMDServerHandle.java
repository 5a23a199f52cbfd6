package com.sap.smd.api;

import com.sap.smd.ServerBusyException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract interface ISMDServerHandle
  extends Remote
{

  /**
   * Refusal is signalled by AccessDeniedException. ServerBusyException is a separate failure.
   */
  public abstract void registerAgent(ISMDAgentHandle paramISMDAgentHandle)
		  throws java.rmi.RemoteException, AccessDeniedException, ServerBusyException;

  public abstract void registerCandidate(ISMDAgentHandle pi_handle, String pi_sAgent)
	throws java.rmi.RemoteException, AccessDeniedException;

  public abstract void unRegisterAgent(ISMDAgentHandle paramISMDAgentHandle)
    throws java.rmi.RemoteException;

  /**
   * Unregisters by two strings instead of a handle.
   */
  public abstract void unRegisterAgent(String paramString1, String paramString2)
    throws java.rmi.RemoteException;

  /**
   * Declares only AccessDeniedException, which is itself a RemoteException.
   */
  public abstract void checkAuthorization()
	      throws AccessDeniedException;

  public abstract void ping()
    throws java.rmi.RemoteException;

  public abstract void ping(String paramString1, String paramString2)
    throws java.rmi.RemoteException;
}
