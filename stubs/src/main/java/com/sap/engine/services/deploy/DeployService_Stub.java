// Stand-in part of the engine's deploy service: the P4 stub a remote client calls the deploy service (naming "deploy") through.
package com.sap.engine.services.deploy;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

public class DeployService_Stub extends StubImpl implements DeployService {

  private static final String[] operations = {
    "registerDeployCallback(com.sap.engine.services.deploy.DeployCallback,java.lang.String[])",
    "unregisterDeployCallback(com.sap.engine.services.deploy.DeployCallback,java.lang.String[])"
  };

  public String[] p4_getOperations() {
    return operations;
  }

  public void registerDeployCallback(DeployCallback callback, String[] servers) throws RemoteException {
    call(0, "registerDeployCallback", callback, servers);
  }

  public void unregisterDeployCallback(DeployCallback callback, String[] servers) throws RemoteException {
    call(1, "unregisterDeployCallback", callback, servers);
  }

  private void call(int op, String method, DeployCallback callback, String[] servers) throws RemoteException {
    Call call = null;
    try {
      if (isLocal) {
        if (p4remote == null) {
          throw new NoSuchObjectException("The deploy service is no longer exported");
        }
        p4_invokeReflect(p4remote.delegate(), method, new Object[] {callback, servers},
            new Class[] {DeployCallback.class, String[].class});
        return;
      }
      call = p4_newCall(op);
      P4ObjectOutput out = call.getOutputStream();
      out.writeObject(callback);
      out.writeObject(servers);
      p4_invoke(call);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof RemoteException) {
        throw (RemoteException) t;
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", t);
    } catch (RemoteException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
    } finally {
      if (call != null) {
        p4_done(call);
        call.releaseInputStream();
      }
    }
  }
}
