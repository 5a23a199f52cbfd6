/*
 * Remote control interface for one agent. It covers configuring the agent, starting and stopping
 * its applications, shutting it down, and deploying or removing applications from remote files. It
 * also answers queries on status, installed applications, services, supported features, connection
 * settings and extra information. Every method declares RemoteException, so each call can fail in
 * transport.
 */
package com.sap.smd.api;

import com.sap.smd.ServiceNotAvailableException;
import com.sap.smd.ServiceNotFoundException;
import com.sap.smd.api.deploy.ApplicationInfo;
import com.sap.smd.api.deploy.IApplicationInfo;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.plugin.IRemoteService;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public abstract interface IAgentContext extends Remote
{
  /**
   * Two configure forms take either a remote configuration object or a plain Properties set.
   */
  public abstract void configure(IAgentConfiguration configuration)
    throws RemoteException;

  public abstract void configure(Properties configurationProperties)
    throws RemoteException;

  public abstract void startApplications()
    throws RemoteException;

  public abstract void stopApplications()
    throws RemoteException;

  public abstract void shutdown()
    throws RemoteException;

  public abstract void offlineDeployApplication(IRemoteFile remreadfile)
    throws RemoteException;

  public abstract void offlineRemoveApplication(String name, String version)
    throws RemoteException;

  public abstract void offlineDeployApplicationConfiguration(IRemoteFile reader)
    throws RemoteException;

  public abstract IAgentStatus getRuntimeStatus()
    throws RemoteException;

  public abstract String[] getApplications()
    throws RemoteException;

  /**
   * Returns interface-typed entries, while getApplicationInfos returns the concrete
   * ApplicationInfo class.
   */
  public abstract IApplicationInfo[] getApplicationInfo()
    throws RemoteException;

  public abstract ApplicationInfo[] getApplicationInfos()
    throws RemoteException;

  /**
   * Besides transport errors, the lookup can fail because the service is not found or not
   * available.
   */
  public abstract IRemoteService getService(String serviceName)
    throws RemoteException, ServiceNotFoundException, ServiceNotAvailableException;

  public abstract void reconnect()
    throws RemoteException;

  public abstract int getSupportedFeatures()
    throws RemoteException;

  public abstract IManagingConnectionManipulator getConnectionSettings()
    throws RemoteException;
  
  public abstract Properties getExtendedInformation() throws RemoteException;

  public abstract Serializable getExtendedPropertyInformation(String pi_sPropertyName) throws RemoteException;
}
