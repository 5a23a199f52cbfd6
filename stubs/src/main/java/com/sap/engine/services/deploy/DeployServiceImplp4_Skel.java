// Stand-in part of the engine's deploy service: the P4 skeleton through which the broker serves DeployServiceImpl (naming "deploy").
package com.sap.engine.services.deploy;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class DeployServiceImplp4_Skel extends P4RemoteObject implements Skeleton, Remote {

  private static final Operation[] operations = {
    new Operation("registerDeployCallback(com.sap.engine.services.deploy.DeployCallback,java.lang.String[])"),
    new Operation("unregisterDeployCallback(com.sap.engine.services.deploy.DeployCallback,java.lang.String[])")
  };

  private static final String[] _implements = {"com.sap.engine.services.deploy.DeployService"};

  public Operation[] getOperations() {
    return operations;
  }

  public String[] getImplemntsObjects() {
    return _implements;
  }

  public void dispatch(Remote remote, Dispatch dispatch, int op) throws Exception {
    DeployService s = (DeployService) delegate();
    P4ObjectInput in = dispatch.getInputStream();
    DeployCallback callback = (DeployCallback) P4ObjectBroker.init().narrow(in.readObject(), DeployCallback.class);
    String[] servers = (String[]) in.readObject();
    switch (op) {
      case 0:
        s.registerDeployCallback(callback, servers);
        break;
      case 1:
        s.unregisterDeployCallback(callback, servers);
        break;
      default:
        return;
    }
    P4ObjectOutput out = dispatch.getOutputStream();
    out.writeObject(null);
    out.flush();
  }
}
