// Stand-in part of the engine's deploy service: the P4 stub through which it calls a deploy callback registered from another JVM.
package com.sap.engine.services.deploy;

import com.sap.engine.services.deploy.container.ProgressEvent;
import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;

public class DeployCallback_Stub extends StubImpl implements DeployCallback {

  private static final String[] operations = {
    "processApplicationEvent(com.sap.engine.services.deploy.DeployEvent)",
    "processLibraryEvent(com.sap.engine.services.deploy.DeployEvent)",
    "processServiceEvent(com.sap.engine.services.deploy.DeployEvent)",
    "processInterfaceEvent(com.sap.engine.services.deploy.DeployEvent)",
    "processReferenceEvent(com.sap.engine.services.deploy.DeployEvent)",
    "processStandaloneModuleEvent(com.sap.engine.services.deploy.DeployEvent)",
    "processContainerEvent(com.sap.engine.services.deploy.container.ProgressEvent)",
    "callbackLost(java.lang.String)",
    "serverAdded(java.lang.String)"
  };

  public String[] p4_getOperations() {
    return operations;
  }

  public void processApplicationEvent(DeployEvent event) {
    call(0, "processApplicationEvent", DeployEvent.class, event);
  }

  public void processLibraryEvent(DeployEvent event) {
    call(1, "processLibraryEvent", DeployEvent.class, event);
  }

  public void processServiceEvent(DeployEvent event) {
    call(2, "processServiceEvent", DeployEvent.class, event);
  }

  public void processInterfaceEvent(DeployEvent event) {
    call(3, "processInterfaceEvent", DeployEvent.class, event);
  }

  public void processReferenceEvent(DeployEvent event) {
    call(4, "processReferenceEvent", DeployEvent.class, event);
  }

  public void processStandaloneModuleEvent(DeployEvent event) {
    call(5, "processStandaloneModuleEvent", DeployEvent.class, event);
  }

  public void processContainerEvent(ProgressEvent event) {
    call(6, "processContainerEvent", ProgressEvent.class, event);
  }

  public void callbackLost(String callbackId) {
    call(7, "callbackLost", String.class, callbackId);
  }

  public void serverAdded(String serverName) {
    call(8, "serverAdded", String.class, serverName);
  }

  private void call(int op, String method, Class type, Object arg) {
    Call call = null;
    try {
      if (isLocal) {
        if (p4remote == null) {
          throw new NoSuchObjectException("The deploy callback is no longer exported");
        }
        p4_invokeReflect(p4remote.delegate(), method, new Object[] {arg}, new Class[] {type});
        return;
      }
      call = p4_newCall(op);
      call.getOutputStream().writeObject(arg);
      p4_invoke(call);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", t);
    } catch (RuntimeException e) {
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
