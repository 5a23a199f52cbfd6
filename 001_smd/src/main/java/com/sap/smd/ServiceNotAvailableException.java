package com.sap.smd;

import java.rmi.RemoteException;

/**
 * Thrown when a service of an agent is known but cannot be used now (for example the agent is not started).
 * Extends RemoteException, so it fits remote method signatures.
 */
public class ServiceNotAvailableException extends RemoteException
{
  static final long serialVersionUID = 1L;

  public ServiceNotAvailableException(String s)
  {
    super(s);
  }
}
