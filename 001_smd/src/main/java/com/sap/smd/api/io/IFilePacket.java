/*
 * Remote view of one read chunk: its bytes and how many were read.
 */
package com.sap.smd.api.io;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IFilePacket extends Remote{
  public byte[] getBytes() throws RemoteException;    
  public int getAmountRead() throws RemoteException;
}
