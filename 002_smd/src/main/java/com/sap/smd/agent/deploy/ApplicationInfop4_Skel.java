/*
 * Server-side dispatcher that maps a numeric call index to one of the three read methods of the
 * delegated ApplicationInfo and writes the result to the dispatch output stream. Indexes follow
 * the operations array: 0 runs getVersions, 1 getRunningVersion and 2 getName. The broker's
 * execution context state is applied for the delegate before the call and restored in finally,
 * even when the call throws.
 */
package com.sap.smd.agent.deploy;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class ApplicationInfop4_Skel extends P4RemoteObject implements Skeleton, Remote {

  public P4ObjectBroker broker = P4ObjectBroker.init();

  /**
   * The position in this array is the call number that dispatch switches on, so reordering it
   * changes which method an index runs.
   */
  private static final Operation[] operations = { new Operation("getVersions()"),
      new Operation("getRunningVersion()"), new Operation("getName()") };

  public Operation[] getOperations() {
    return operations;
  }

  private static final String[] _implements = { "com.sap.smd.api.deploy.IApplicationInfo" };

  public String[] getImplemntsObjects() {
    return _implements;
  }

  public void dispatch(Remote remote, Dispatch dispatch, int call) throws Exception {
    Object execContextState = null;
    try {
      execContextState = this.broker.applyExecContextState(this.delegate());
      // Fails with ClassCastException if the delegate is not an ApplicationInfo.
      ApplicationInfo app = (ApplicationInfo) this.delegate();
      // None of the three methods takes arguments, so nothing is read from this stream.
      dispatch.getInputStream();

      // An index outside 0 to 2 matches no case and writes no result.
      switch (call) {
      // getVersions
      case 0: {
        try {
          String[] result = app.getVersions();
          P4ObjectOutput outputStream = dispatch.getOutputStream();
          outputStream.writeObject(result);
          outputStream.flush();
        } catch (Exception e) {
          throw e;
        }
        break;
      }
      // getRunningVersion
      case 1: {
        try {
          String result = app.getRunningVersion();
          P4ObjectOutput outputStream = dispatch.getOutputStream();
          outputStream.writeObject(result);
          outputStream.flush();
        } catch (Exception e) {
          throw e;
        }
        break;
      }
      // getName
      case 2: {
        try {
          String result = app.getName();
          P4ObjectOutput outputStream = dispatch.getOutputStream();
          outputStream.writeObject(result);
          outputStream.flush();
        } catch (Exception e) {
          throw e;
        }
        break;
      }
      }
    } finally {
      this.broker.setExecContextState(execContextState);
    }
  }

}
