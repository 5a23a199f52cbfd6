package com.sap.smd;

import java.rmi.RemoteException;

/**
 * Thrown when an agent has no service under the requested name.
 * Extends RemoteException, so it fits remote method signatures.
 */
public class ServiceNotFoundException extends RemoteException
{
  static final long serialVersionUID = 1L;

  public ServiceNotFoundException(String s)
  {
    super(s);
  }
}
