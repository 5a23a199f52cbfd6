/*
 * Looks up a named remote service; lookup may throw RemoteException.
 */
package com.sap.smd.agent.sp;

import com.sap.smd.plugin.IRemoteService;

import java.rmi.RemoteException;

public interface IPluginServiceProvider {

	public IRemoteService getService(String serviceName) throws RemoteException;

}
