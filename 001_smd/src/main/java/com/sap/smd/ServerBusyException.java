package com.sap.smd;

import java.rmi.RemoteException;

/**
 * Thrown by the server when it cannot take an agent registration now (too many concurrent registrations); the agent tries again later.
 * Extends RemoteException, so it fits remote method signatures.
 */
public class ServerBusyException extends RemoteException
{
  static final long serialVersionUID = 1L;

  public ServerBusyException(String s)
  {
    super(s);
  }
}
