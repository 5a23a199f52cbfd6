/*
 * Serves remote calls on a RemoteFile object: dispatch maps an operation index to one of its seven
 * methods, reads any argument from the call's input stream and writes the result to the output
 * stream. The broker's execution context state, taken from the delegate, is applied before the
 * call. The previous state is restored in the finally block, even when the method throws.
 */
package com.sap.smd.api.io.server;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.io.BulkPacket;
import com.sap.smd.api.io.IFilePacket;

import java.rmi.Remote;

public class RemoteFilep4_Skel extends P4RemoteObject implements Skeleton, java.rmi.Remote {
  public com.sap.engine.services.rmi_p4.P4ObjectBroker broker = P4ObjectBroker.init();

  public RemoteFilep4_Skel() {
  }

  /**
   * Each entry's position is the index that dispatch switches on, so this order and the case
   * labels below must stay in step.
   */
  private static final java.rmi.server.Operation[] operations = { 
    new java.rmi.server.Operation("bulkReadSupport()"),//0
    new java.rmi.server.Operation("bulkRead()"),//1
    new java.rmi.server.Operation("available()"),//2
    new java.rmi.server.Operation("read()"),//3
    new java.rmi.server.Operation("setBufferSize(int)"),//4
    new java.rmi.server.Operation("close()"),//5
    new java.rmi.server.Operation("getName()")//6
  };

  public java.rmi.server.Operation[] getOperations() {
    return operations;
  }

 private static final String[] _implements = {
   "com.sap.smd.api.io.IRemoteFile"
 };

  public String[] getImplemntsObjects() {
    return _implements;
  }

  public void dispatch(Remote remote, Dispatch dispatch, int method) throws Exception {
    Object oldContext = null;
    try {
      // The previous state is kept so that the finally block can put it back; if applying it
      // fails, oldContext stays null and that null is what gets restored.
      oldContext = broker.applyExecContextState(delegate());
      final RemoteFile _this = (RemoteFile)delegate();
      // This stream is read only by setBufferSize, the single operation that takes an argument.
      P4ObjectInput _objectInput = dispatch.getInputStream();
      switch(method) {
        case 0://bulkReadSupport()
        {
          try {
            boolean _result = ((RemoteFile)_this).bulkReadSupport();
            P4ObjectOutput _output = dispatch.getOutputStream();
            _output.writeBoolean(_result);
            _output.flush();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 1://bulkRead()
        {
          try {
            BulkPacket _result = ((RemoteFile)_this).bulkRead();
            P4ObjectOutput _output = dispatch.getOutputStream();
            // The BulkPacket is written as an object carrying its whole byte array of the current
            // buffer size, even when amountRead is smaller or -1.
            _output.writeObject(_result);
            _output.flush();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 2://available()
        {
          try {
            int _result = ((RemoteFile)_this).available();
            P4ObjectOutput _output = dispatch.getOutputStream();
            _output.writeInt(_result);
            _output.flush();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 3://read()
        {
          try {
            IFilePacket _result = ((RemoteFile)_this).read();
            P4ObjectOutput _output = dispatch.getOutputStream();
            _output.writeObject(_result);
            _output.flush();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 4://setBufferSize(int)
        {
          try {
            // RemoteFile clamps this value: 0, a negative number or anything above 200000 becomes
            // 200000, so 500000 yields 200000 while 4096 is kept.
            int _arg0 = _objectInput.readInt();
            ((RemoteFile)_this).setBufferSize(_arg0);
            // For setBufferSize and close the output stream is only fetched; nothing is written to
            // it or flushed.
            P4ObjectOutput _output = dispatch.getOutputStream();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 5://close()
        {
          try {
            ((RemoteFile)_this).close();
            P4ObjectOutput _output = dispatch.getOutputStream();
            return;
          } catch(Exception error) {
            throw error;
          }
        }
        case 6://getName()
        {
          try {
            String _result = ((RemoteFile)_this).getName();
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
