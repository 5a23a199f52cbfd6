// Stand-in part of the agent's runtime application: the P4 skeleton through which the broker serves
// FileTransferService (com.sap.smd.api.service.ISMDFileTransferService).
package com.sap.smd.agent.application.runtime;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.io.IRemoteFile;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class FileTransferServicep4_Skel extends P4RemoteObject implements Skeleton, Remote {

  private static final Operation[] operations = {
    new Operation("getFile(java.lang.String,java.lang.String)"),
    new Operation("sendFile(java.lang.String,com.sap.smd.api.io.IRemoteFile)"),
    new Operation("sendFile(java.lang.String,com.sap.smd.api.io.IRemoteFile,boolean)"),
    new Operation("deleteFile(java.lang.String,java.lang.String)")
  };

  private static final String[] _implements = {"com.sap.smd.api.service.ISMDFileTransferService"};

  public Operation[] getOperations() {
    return operations;
  }

  public String[] getImplemntsObjects() {
    return _implements;
  }

  public void dispatch(Remote remote, Dispatch dispatch, int op) throws Exception {
    FileTransferService s = (FileTransferService) delegate();
    P4ObjectInput in = dispatch.getInputStream();
    String key = (String) in.readObject();
    P4ObjectOutput out;
    switch (op) {
      case 0:
        Object file = s.getFile(key, (String) in.readObject());
        out = dispatch.getOutputStream();
        out.writeObject(file);
        break;
      case 1:
      case 2:
        IRemoteFile remoteFile = (IRemoteFile) P4ObjectBroker.init().narrow(in.readObject(), IRemoteFile.class);
        Object sent = op == 1 ? s.sendFile(key, remoteFile) : s.sendFile(key, remoteFile, in.readBoolean());
        out = dispatch.getOutputStream();
        out.writeObject(sent);
        break;
      case 3:
        boolean deleted = s.deleteFile(key, (String) in.readObject());
        out = dispatch.getOutputStream();
        out.writeBoolean(deleted);
        break;
      default:
        return;
    }
    out.flush();
  }
}
