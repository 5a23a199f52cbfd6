package com.sap.smd.api.deploy;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote access to an application's Name, Versions, and Running Version.
 */
public interface IApplicationInfo extends Remote {
	/**
	 * Every method declares RemoteException, as a Remote interface requires.
	 */
	public String getName() throws RemoteException;
	public String getRunningVersion()throws RemoteException;
	public String[] getVersions()throws RemoteException;
}
