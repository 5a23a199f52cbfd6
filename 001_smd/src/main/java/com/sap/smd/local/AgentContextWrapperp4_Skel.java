/*
 * Receives remote calls for the agent context by operation number and runs each on the
 * AgentContextWrapper delegate. For each call, dispatch saves and applies the broker's execution
 * context, reads any arguments from the P4 input stream, calls the matching method, and writes any
 * return value to the output stream. It restores the saved context in a finally block. An argument
 * that cannot be cast directly is converted with broker.narrow to a Class that is looked up by
 * name once and then kept in a static field.
 */
package com.sap.smd.local;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.smd.api.IAgentConfiguration;
import com.sap.smd.api.IAgentStatus;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.api.deploy.ApplicationInfo;
import com.sap.smd.api.deploy.IApplicationInfo;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.plugin.IRemoteService;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.server.Operation;
import java.util.Properties;

public class AgentContextWrapperp4_Skel extends P4RemoteObject implements Skeleton, Remote {

  /**
   * Broker used for two things: saving and restoring the per-call execution context state, and
   * narrowing arguments that do not cast directly.
   */
  public P4ObjectBroker broker = P4ObjectBroker.init();

  /**
   * The array order is the call contract: dispatch treats opnum as an index into this array. Index
   * 3 is configure(Properties) and index 16 is configure(IAgentConfiguration), which tells the two
   * overloads apart on the wire. Inserting or reordering entries would shift the meaning of every
   * case in dispatch.
   */
  private static final Operation[] operations = { new Operation("shutdown()"),
      new Operation("getApplicationInfo()"),
      new Operation("startApplications()"),
      new Operation("configure(java.util.Properties)"),
      new Operation("getRuntimeStatus()"),
      new Operation("getApplications()"), new Operation("getApplicationInfos()"),
      new Operation("getConnectionSettings()"),
      new Operation("getService(java.lang.String)"),
      new Operation(
          "offlineDeployApplicationConfiguration(com.sap.smd.api.io.IRemoteFile)"),
      new Operation(
          "getExtendedPropertyInformation(java.lang.String)"),
      new Operation("reconnect()"), new Operation("stopApplications()"),
      new Operation(
          "offlineDeployApplication(com.sap.smd.api.io.IRemoteFile)"),
      new Operation("getSupportedFeatures()"),
      new Operation(
          "offlineRemoveApplication(java.lang.String,java.lang.String)"),
      new Operation(
          "configure(com.sap.smd.api.IAgentConfiguration)"),
      new Operation("getExtendedInformation()")

  };

  /**
   * Returns the static array itself, so a caller that writes into it changes the operation table
   * seen by every instance.
   */
  public Operation[] getOperations() {
    return operations;
  }

  /**
   * Names the remote interface the delegate is exposed as; getImplemntsObjects hands out this same
   * static array.
   */
  private static final String[] _implements = { "com.sap.smd.api.IAgentContext" };

  /**
   * Class objects used as narrowing targets. Each stays null until the first argument of that type
   * needs narrowing, is then set through classForName, and is reused afterwards.
   */
  static Class classProperties;
  static Class classString;
  static Class classRemoteFile;
  static Class classAgentConfiguration;

  public String[] getImplemntsObjects() {
    return _implements;
  }

  /**
   * Selects the operation by opnum, which must match the index in operations. An opnum with no
   * case reads and writes nothing, and only applies and restores the context state.
   */
  public void dispatch(Remote remote, Dispatch dispatcher, int opnum)
      throws Exception {

    Object s = null;
    try {
      // The value returned here is kept in s so the finally block can put it back. The context is
      // reset even when the target method or a stream call throws.
      s = broker.applyExecContextState(delegate());

      // Casting the delegate happens before the switch. A delegate of another type fails here with
      // ClassCastException, and the finally block still runs.
      AgentContextWrapper target = (AgentContextWrapper) delegate();

      // The input stream is fetched once for every operation, including operations that read no
      // arguments.
      P4ObjectInput in = ((Dispatch) dispatcher).getInputStream();

      switch (opnum) {

        // In void operations such as this one, the output stream is obtained but nothing is
        // written to it or flushed.
        case 0:
          try {
            target.shutdown();
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            // The exception is rethrown unchanged. The caller of dispatch receives it after the
            // finally block has restored the context state.
            throw e;
          }
          break;

        case 1:
          try {

            // Each non-void case writes the result as one object and flushes, so the caller reads
            // exactly one value per call.
            IApplicationInfo[] result = target.getApplicationInfo();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 2:
          try {
            target.startApplications();
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 3:
          try {

            // Arguments are read in the order the signature declares them. When the plain cast
            // fails, broker.narrow converts the raw object to the target class.
            Object rawArgument = in.readObject();
            Properties argument;
            try {
              argument = (Properties) rawArgument;
            } catch (ClassCastException e) {
              // The ternary resolves the Class only on the first narrowing and reuses the cached
              // field after that.
              argument = (Properties) broker.narrow(
                  rawArgument,
                  (classProperties == null) ? (classProperties = classForName("java.util.Properties"))
                      : classProperties);
            }
            target.configure(argument);
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 4:
          try {

            IAgentStatus result = target.getRuntimeStatus();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 5:
          try {

            String[] result = target.getApplications();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 6:
          try {

            ApplicationInfo[] result = target.getApplicationInfos();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 7:
          try {

            IManagingConnectionManipulator result = target.getConnectionSettings();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 8:
          try {

            Object rawArgument = in.readObject();
            String argument;
            try {
              argument = (String) rawArgument;
            } catch (ClassCastException e) {
              argument = (String) broker.narrow(rawArgument,
                  (classString == null) ? (classString = classForName("java.lang.String"))
                      : classString);
            }

            // The String argument is narrowed the same way as in case 3, then the service found by
            // name is written back as an object.
            IRemoteService result = target.getService(argument);
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 9:
          try {

            Object rawArgument = in.readObject();
            IRemoteFile argument;
            try {
              argument = (IRemoteFile) rawArgument;
            } catch (ClassCastException e) {
              argument = (IRemoteFile) broker.narrow(rawArgument,
                  (classRemoteFile == null) ? (classRemoteFile = classForName("com.sap.smd.api.io.IRemoteFile"))
                      : classRemoteFile);
            }
            target.offlineDeployApplicationConfiguration(argument);
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 10:
          try {

            Object rawArgument = in.readObject();
            String argument;
            try {
              argument = (String) rawArgument;
            } catch (ClassCastException e) {
              argument = (String) broker.narrow(rawArgument,
                  (classString == null) ? (classString = classForName("java.lang.String"))
                      : classString);
            }

            // Looks up extended information for the given key and writes the Serializable result
            // back as an object.
            Serializable result = target.getExtendedPropertyInformation(argument);
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 11:
          try {
            target.reconnect();
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 12:
          try {
            target.stopApplications();
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 13:
          try {

            Object rawArgument = in.readObject();
            IRemoteFile argument;
            try {
              argument = (IRemoteFile) rawArgument;
            } catch (ClassCastException e) {
              argument = (IRemoteFile) broker.narrow(rawArgument,
                  (classRemoteFile == null) ? (classRemoteFile = classForName("com.sap.smd.api.io.IRemoteFile"))
                      : classRemoteFile);
            }
            target.offlineDeployApplication(argument);
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 14:
          try {

            // This is the only result sent as a primitive with writeInt, so the caller must read
            // an int here rather than an object.
            int result = target.getSupportedFeatures();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeInt(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 15:
          try {

            Object rawArgument = in.readObject();
            String argument;
            try {
              argument = (String) rawArgument;
            } catch (ClassCastException e) {
              argument = (String) broker.narrow(rawArgument,
                  (classString == null) ? (classString = classForName("java.lang.String"))
                      : classString);
            }
            // The second String is read only after the first, matching the (String,String)
            // parameter order. Swapping the reads would swap the two arguments passed to
            // offlineRemoveApplication.
            Object rawSecondArgument = in.readObject();
            String secondArgument;
            try {
              secondArgument = (String) rawSecondArgument;
            } catch (ClassCastException e) {
              secondArgument = (String) broker.narrow(rawSecondArgument,
                  (classString == null) ? (classString = classForName("java.lang.String"))
                      : classString);
            }
            target.offlineRemoveApplication(argument, secondArgument);
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 16:
          try {

            Object rawArgument = in.readObject();
            IAgentConfiguration argument;
            try {
              argument = (IAgentConfiguration) rawArgument;
            } catch (ClassCastException e) {
              argument = (IAgentConfiguration) broker
                  .narrow(
                      rawArgument,
                      (classAgentConfiguration == null) ? (classAgentConfiguration = classForName("com.sap.smd.api.IAgentConfiguration"))
                          : classAgentConfiguration);
            }
            // Calls the configure overload that takes IAgentConfiguration. Operation 3 reaches the
            // Properties overload instead.
            target.configure(argument);
            ((Dispatch) dispatcher).getOutputStream();

          } catch (Exception e) {
            throw e;
          }
          break;

        case 17:
          try {

            Properties result = target.getExtendedInformation();
            P4ObjectOutput out = ((Dispatch) dispatcher).getOutputStream();
            out.writeObject(result);
            out.flush();

          } catch (Exception e) {
            throw e;
          }
          break;

      }

    } finally {

      // Restores the state saved before the call, whether the switch finished normally or threw.
      broker.setExecContextState(s);

    }

  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError. As an Error it is not
   * caught by the catch (Exception) blocks and leaves dispatch directly.
   */
  static Class classForName(String v) {
    try {
      return Class.forName(v);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
