// Stand-in part of the engine's naming: the P4 skeleton through which the broker serves NamingServer.
package com.sap.engine.services.jndi;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;
import java.rmi.server.Operation;
import java.security.cert.X509Certificate;

public class NamingServerp4_Skel extends P4RemoteObject implements Skeleton, Remote {

  private static final Operation[] operations = {
    new Operation("login(java.lang.String,java.lang.String)"),
    new Operation("lookup(java.lang.String)"),
    new Operation("bind(java.lang.String,java.lang.Object,boolean)"),
    new Operation("unbind(java.lang.String)"),
    new Operation("list(java.lang.String,boolean)"),
    new Operation("createSubcontext(java.lang.String)"),
    new Operation("destroySubcontext(java.lang.String)"),
    new Operation("loginByCertificate(java.security.cert.X509Certificate[])")
  };

  private static final String[] _implements = {"com.sap.engine.services.jndi.RemoteNaming"};

  public Operation[] getOperations() {
    return operations;
  }

  public String[] getImplemntsObjects() {
    return _implements;
  }

  public void dispatch(Remote remote, Dispatch dispatch, int op) throws Exception {
    NamingServer s = (NamingServer) delegate();
    P4ObjectInput in = dispatch.getInputStream();
    Object result = null;
    switch (op) {
      case 0:
        result = s.login((String) in.readObject(), (String) in.readObject());
        break;
      case 1:
        result = s.lookup((String) in.readObject());
        break;
      case 2:
        s.bind((String) in.readObject(), in.readObject(), in.readBoolean());
        break;
      case 3:
        s.unbind((String) in.readObject());
        break;
      case 4:
        result = s.list((String) in.readObject(), in.readBoolean());
        break;
      case 5:
        s.createSubcontext((String) in.readObject());
        break;
      case 6:
        s.destroySubcontext((String) in.readObject());
        break;
      case 7:
        result = s.loginByCertificate((X509Certificate[]) in.readObject());
        break;
      default:
        return;
    }
    P4ObjectOutput out = dispatch.getOutputStream();
    out.writeObject(result);
    out.flush();
  }
}
