/*
 * Serves remote calls on a FilePacket: dispatch receives an operation index, runs the matching
 * getter on the delegate object and writes its result to the call's output stream. The broker's
 * execution context is applied for the call and restored afterwards.
 */
package com.sap.smd.api.io.server;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;

public class FilePacketp4_Skel extends P4RemoteObject implements Skeleton, java.rmi.Remote {
  public com.sap.engine.services.rmi_p4.P4ObjectBroker broker = P4ObjectBroker.init();

  public FilePacketp4_Skel() {
  }

  /**
   * Each entry's position is the operation index that dispatch switches on, so 0 is getAmountRead
   * and 1 is getBytes; reordering entries without also changing the switch cases would route calls
   * to the wrong method.
   */
  private static final java.rmi.server.Operation[] operations = { 
    new java.rmi.server.Operation("getAmountRead()"),//0
    new java.rmi.server.Operation("getBytes()")//1
  };

  public java.rmi.server.Operation[] getOperations() {
    return operations;
  }

 private static final String[] _implements = {
   "com.sap.smd.api.io.IFilePacket"
 };

  public String[] getImplemntsObjects() {
    return _implements;
  }

  public void dispatch(Remote remote, Dispatch dispatch, int method) throws Exception {
    Object oldContext = null;
    try {
      oldContext = broker.applyExecContextState(delegate());
      final FilePacket _this = (FilePacket)delegate();
      // No operation here takes arguments, so the input stream is fetched but never read. An index
      // other than 0 or 1 matches no case and returns with nothing written.
      dispatch.getInputStream();
      switch(method) {
        case 0://getAmountRead()
        {
          try {
            int _result = ((FilePacket)_this).getAmountRead();
            P4ObjectOutput _output = dispatch.getOutputStream();
            _output.writeInt(_result);
            _output.flush();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 1://getBytes()
        {
          try {
            byte[] _result = ((FilePacket)_this).getBytes();
            P4ObjectOutput _output = dispatch.getOutputStream();
            _output.writeObject(_result);
            _output.flush();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
      }
    } finally {
      broker.setExecContextState(oldContext);
    }
  }
}
