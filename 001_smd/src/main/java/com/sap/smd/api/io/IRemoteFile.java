/*
 * Remote file handle read in chunks: read returns a remote packet and bulkRead a serialized one,
 * alongside buffer sizing, availability, a bulk-support check and close.
 */
package com.sap.smd.api.io;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteFile extends Remote{
  
  public String getName() throws java.rmi.RemoteException;
  public void setBufferSize(int size) throws RemoteException;
  
  public IFilePacket read()throws RemoteException;
  public BulkPacket bulkRead() throws RemoteException;
  public int available() throws RemoteException;
  public boolean bulkReadSupport() throws RemoteException;
  public void close() throws RemoteException;
}
