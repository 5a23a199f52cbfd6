/*
 * A RemoteException subclass carrying only a message.
 */
package com.sap.smd.api;

import java.rmi.RemoteException;

public class AccessDeniedException extends RemoteException
{
   static final long serialVersionUID = -1962646387500920587L;

  public AccessDeniedException(String s)
  {
    super(s);
  }
}
