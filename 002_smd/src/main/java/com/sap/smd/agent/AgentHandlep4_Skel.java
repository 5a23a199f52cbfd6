/*
 * Receives remote calls for an AgentHandle over the P4 protocol and runs the matching getter on
 * the local object. The broker passes an operation number equal to the method's position in the
 * operations array. Dispatch calls that method on the delegate and writes its result to the call's
 * output stream. None of the nine operations takes arguments, and each one returns an object, so
 * every case follows the same steps: call, writeObject, flush.
 */
package com.sap.smd.agent;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.IAgentContext;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class AgentHandlep4_Skel extends P4RemoteObject implements Skeleton, Remote {
  public P4ObjectBroker broker = P4ObjectBroker.init();
  /**
   * The order here defines the operation numbers used by the switch, so index 0 is
   * getCanonicalHostName and index 8 is getHostName. Changing the order without changing the
   * switch would route calls to the wrong getter.
   */
  private static final Operation[] operations = {
    new Operation("getCanonicalHostName()"),
    new Operation("getHost()"),
    new Operation("getAgentContext()"),
    new Operation("getHostAddress()"),
    new Operation("getInstanceNumber()"),
    new Operation("getId()"),
    new Operation("getVersion()"),
    new Operation("getServerName()"),
    new Operation("getHostName()")
  };
  public Operation[] getOperations() {
    return operations;
  }
  private static final String[] _implements = {
    "com.sap.smd.api.ISMDAgentHandle"
  };
  public String[] getImplemntsObjects() {
    return _implements;
  }

  /**
   * obj is ignored; the call always goes to delegate(), which must be an AgentHandle. An unknown
   * opNumber falls through the switch without writing a reply.
   */
  public void dispatch(Remote obj, Dispatch p4Call, int opNumber) throws Exception {
    Object contextState = null;
    try {
      // Applied before the call and undone in the finally block, also when a getter throws.
      contextState = broker.applyExecContextState(delegate());
      AgentHandle impl = (AgentHandle)delegate();
      // The input stream is fetched but nothing is read from it, since no operation carries
      // arguments.
      p4Call.getInputStream();
      switch (opNumber) {
        case 0: // getCanonicalHostName()
          try {
            // On an invalidated handle each getter throws RemoteException, which the catch
            // rethrows to the broker unchanged.
            java.lang.String objentVar = impl.getCanonicalHostName();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 1: // getHost()
          try {
            java.lang.String objentVar = impl.getHost();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 2: // getAgentContext()
          try {
            // The agent context object itself is passed to writeObject, the same way as the string
            // results.
            IAgentContext objentVar = impl.getAgentContext();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 3: // getHostAddress()
          try {
            java.lang.String objentVar = impl.getHostAddress();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 4: // getInstanceNumber()
          try {
            java.lang.String objentVar = impl.getInstanceNumber();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 5: // getId()
          try {
            java.lang.String objentVar = impl.getId();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 6: // getVersion()
          try {
            java.lang.String objentVar = impl.getVersion();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 7: // getServerName()
          try {
            java.lang.String objentVar = impl.getServerName();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 8: // getHostName()
          try {
            java.lang.String objentVar = impl.getHostName();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
      }
    } finally {
      broker.setExecContextState(contextState);
    }
  }
}
