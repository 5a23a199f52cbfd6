/*
 * Declares a remote service of four operations, each taking a key string first: a path yields an
 * IRemoteFile or a boolean, and two overloads take an IRemoteFile, one with an extra flag, and
 * return a File.
 */
package com.sap.smd.api.service;

import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.plugin.IRemoteService;

import java.io.File;
import java.rmi.RemoteException;

public abstract interface ISMDFileTransferService extends IRemoteService{
	
	abstract public IRemoteFile getFile(String manuallyCreatedKey, String filePath) throws RemoteException;
	
	abstract public File sendFile(String manuallyCreatedKey, IRemoteFile fileObject) throws RemoteException;
	
	abstract public File sendFile(String manuallyCreatedKey, IRemoteFile fileObject, boolean executable) throws RemoteException;
	
	abstract public boolean deleteFile(String manuallyCreatedKey, String filePath) throws RemoteException;
}
