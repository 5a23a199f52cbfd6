package com.sap.smd.util;

import com.sap.smd.agent.SMDAgent;
import com.sap.smd.log.SMDSystemLogger;

import java.rmi.RemoteException;

/**
 * Helper class that logs exceptions and converts them into RemoteExceptions.
 * 
 */
public class SMDAgentExceptionHelper
{

  /**
   * 
   * Logs the exception and throws it as a RemoteException.
   *
   * @param supplementaryInfo - supplementary information, used as the message of the new RemoteException.
   * @param t                 - the real exception, which was thrown within our code
   *
   * @throws RemoteException The same exception as passed in the parameter list in case of RemoteException otherwise new RemoteException created
   * 
   */
  public static void raiseRemoteException(String supplementaryInfo, Throwable t) throws RemoteException
  {
    // Never returns normally; it always throws.
    throw convertToRemoteException(supplementaryInfo, t);
  }

  /**
   * 
   * Logs the exception and converts it into a RemoteException.
   * An OutOfMemoryError is passed to the agent's OOM handling first.
   *
   * @param supplementaryInfo - supplementary information, used as the message of the new RemoteException.
   * @param t                 - the real exception, which was thrown within our code
   *
   * @return the same exception as passed in the parameter list in case of RemoteException otherwise new RemoteException created
   * 
   */
  public static RemoteException convertToRemoteException(String supplementaryInfo, Throwable t)
  {
    // An OutOfMemoryError goes to the agent's OOM handling first, but is still logged and wrapped
    // like any other throwable.
    if (t instanceof OutOfMemoryError)
    {
      SMDAgent.handleOOM((OutOfMemoryError)t);  
    }
    log(supplementaryInfo, t);
    if (t instanceof RemoteException)
    {
      // Returned unchanged so a RemoteException is not wrapped twice. In that case
      // supplementaryInfo is only logged.
      return (RemoteException)t; 
    }
    else
    {
      // The original throwable is kept as the cause.
      return new RemoteException(supplementaryInfo, t);
    }
  }

  /**
   * Simply log the exception
   * @param supplementaryInfo 
   * @param t
   */
  private static void log(String supplementaryInfo, Throwable t)
  {
    SMDSystemLogger.exception(supplementaryInfo, t);
  }

}
