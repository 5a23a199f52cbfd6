/*
 * Receives remote calls for an AgentContext over the P4 protocol and turns each one into a direct
 * call on the local object. The broker passes dispatch an operation number. Dispatch reads any
 * arguments from the call's input stream, invokes the matching method on the delegate, and writes
 * the return value, if there is one, to the output stream. The operations array and the switch
 * cases share one numbering. The static Class fields cache the types needed when an argument has
 * to be narrowed rather than cast.
 */
package com.sap.smd.agent;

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

public class AgentContextp4_Skel extends P4RemoteObject implements Skeleton, Remote {
  /**
   * Broker used to apply and restore the execution context around each call, and to narrow
   * arguments that fail a plain cast.
   */
  public P4ObjectBroker broker = P4ObjectBroker.init();
  /**
   * The position in this array is the operation number that dispatch switches on, so entry 3 is
   * configure(Properties) and entry 16 is configure(IAgentConfiguration); the two overloads are
   * told apart only by this index. Adding or moving an entry needs the same change in the switch.
   */
  private static final Operation[] operations = {
    new Operation("shutdown()"),
    new Operation("getApplicationInfo()"),
    new Operation("startApplications()"),
    new Operation("configure(java.util.Properties)"),
    new Operation("getRuntimeStatus()"),
    new Operation("getApplications()"),
    new Operation("getApplicationInfos()"),
    new Operation("getConnectionSettings()"),
    new Operation("getService(java.lang.String)"),
    new Operation("offlineDeployApplicationConfiguration(com.sap.smd.api.io.IRemoteFile)"),
    new Operation("getExtendedPropertyInformation(java.lang.String)"),
    new Operation("reconnect()"),
    new Operation("stopApplications()"),
    new Operation("offlineDeployApplication(com.sap.smd.api.io.IRemoteFile)"),
    new Operation("getSupportedFeatures()"),
    new Operation("offlineRemoveApplication(java.lang.String,java.lang.String)"),
    new Operation("configure(com.sap.smd.api.IAgentConfiguration)"),
    new Operation("getExtendedInformation()")
  };
  public Operation[] getOperations() {
    return operations;
  }
  /**
   * Names the remote interface this skeleton serves; getImplemntsObjects returns this array as it
   * is.
   */
  private static final String[] _implements = {
    "com.sap.smd.api.IAgentContext"
  };
  public String[] getImplemntsObjects() {
    return _implements;
  }

  /**
   * The obj parameter is not used; the target is always delegate() cast to AgentContext, so a
   * delegate of another type fails with ClassCastException before any argument is read. An
   * opNumber with no matching case reads nothing, writes nothing and returns normally.
   */
  public void dispatch(Remote obj, Dispatch p4Call, int opNumber) throws Exception {
    Object contextState = null;
    try {
      // The state returned here is restored in the finally block, so the caller's context comes
      // back whether the method returns or throws.
      contextState = broker.applyExecContextState(delegate());
      AgentContext impl = (AgentContext)delegate();
      P4ObjectInput in = p4Call.getInputStream();
      Object arg;
      // Each case wraps its work in a try that rethrows any Exception unchanged, so failures from
      // reading, narrowing or the target method reach the broker as they were thrown.
      switch (opNumber) {
        // Void operations fetch the output stream but write no value to it.
        case 0: // shutdown()
          try {
            impl.shutdown();
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 1: // getApplicationInfo()
          try {
            IApplicationInfo[] objentVar = impl.getApplicationInfo();
            P4ObjectOutput out = p4Call.getOutputStream();
            // Object results are written with writeObject and then flushed, so an array such as
            // this one reaches the client as one serialized object.
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 2: // startApplications()
          try {
            impl.startApplications();
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 3: // configure(java.util.Properties)
          try {
            // Each argument is read as a plain Object and a direct cast is tried first. Only when
            // the cast throws ClassCastException does the broker narrow the object to the declared
            // type, using a Class that is loaded once and kept in a static field.
            arg = (java.lang.Object)in.readObject();
            java.util.Properties ___properties;
            try {
              ___properties = (java.util.Properties)arg;
            } catch(java.lang.ClassCastException ex) {
              // The conditional assignment fills propertiesClass the first time it is needed;
              // later calls reuse it.
              ___properties = (java.util.Properties)broker.narrow(arg, propertiesClass == null ? (propertiesClass = loadClass("java.util.Properties")) : propertiesClass);
            }
            impl.configure(___properties);
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 4: // getRuntimeStatus()
          try {
            IAgentStatus objentVar = impl.getRuntimeStatus();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 5: // getApplications()
          try {
            java.lang.String[] objentVar = impl.getApplications();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 6: // getApplicationInfos()
          try {
            ApplicationInfo[] objentVar = impl.getApplicationInfos();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 7: // getConnectionSettings()
          try {
            IManagingConnectionManipulator objentVar = impl.getConnectionSettings();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 8: // getService(java.lang.String)
          try {
            arg = (java.lang.Object)in.readObject();
            java.lang.String ___name;
            try {
              ___name = (java.lang.String)arg;
            } catch(java.lang.ClassCastException ex) {
              // stringClass is shared by cases 8, 10 and 15, so whichever case first narrows a
              // String loads it for the others.
              ___name = (java.lang.String)broker.narrow(arg, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            }
            IRemoteService objentVar = impl.getService(___name);
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 9: // offlineDeployApplicationConfiguration(com.sap.smd.api.io.IRemoteFile)
          try {
            arg = (java.lang.Object)in.readObject();
            IRemoteFile ___file;
            try {
              ___file = (IRemoteFile)arg;
            } catch(java.lang.ClassCastException ex) {
              // remoteFileClass serves both offline deploy operations, cases 9 and 13.
              ___file = (IRemoteFile)broker.narrow(arg, remoteFileClass == null ? (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass);
            }
            impl.offlineDeployApplicationConfiguration(___file);
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 10: // getExtendedPropertyInformation(java.lang.String)
          try {
            arg = (java.lang.Object)in.readObject();
            java.lang.String ___name;
            try {
              ___name = (java.lang.String)arg;
            } catch(java.lang.ClassCastException ex) {
              ___name = (java.lang.String)broker.narrow(arg, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            }
            java.io.Serializable objentVar = impl.getExtendedPropertyInformation(___name);
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 11: // reconnect()
          try {
            impl.reconnect();
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 12: // stopApplications()
          try {
            impl.stopApplications();
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 13: // offlineDeployApplication(com.sap.smd.api.io.IRemoteFile)
          try {
            arg = (java.lang.Object)in.readObject();
            IRemoteFile ___file;
            try {
              ___file = (IRemoteFile)arg;
            } catch(java.lang.ClassCastException ex) {
              ___file = (IRemoteFile)broker.narrow(arg, remoteFileClass == null ? (remoteFileClass = loadClass("com.sap.smd.api.io.IRemoteFile")) : remoteFileClass);
            }
            impl.offlineDeployApplication(___file);
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 14: // getSupportedFeatures()
          try {
            int objentVar = impl.getSupportedFeatures();
            P4ObjectOutput out = p4Call.getOutputStream();
            // The feature result is a primitive int and goes out with writeInt instead of
            // writeObject, so the client must read an int for this operation.
            out.writeInt(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 15: // offlineRemoveApplication(java.lang.String,java.lang.String)
          try {
            // Arguments are read in the order of the method signature, the name first and then the
            // second string; swapping the reads would swap the values passed to
            // offlineRemoveApplication.
            arg = (java.lang.Object)in.readObject();
            java.lang.String ___name;
            try {
              ___name = (java.lang.String)arg;
            } catch(java.lang.ClassCastException ex) {
              ___name = (java.lang.String)broker.narrow(arg, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            }
            arg = (java.lang.Object)in.readObject();
            java.lang.String ___bcName;
            try {
              ___bcName = (java.lang.String)arg;
            } catch(java.lang.ClassCastException ex) {
              ___bcName = (java.lang.String)broker.narrow(arg, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            }
            impl.offlineRemoveApplication(___name, ___bcName);
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 16: // configure(com.sap.smd.api.IAgentConfiguration)
          try {
            arg = (java.lang.Object)in.readObject();
            IAgentConfiguration ___AgentConfigurationBundle;
            try {
              // A null argument passes the direct cast, so narrow is reached only for a non-null
              // object of some other class.
              ___AgentConfigurationBundle = (IAgentConfiguration)arg;
            } catch(java.lang.ClassCastException ex) {
              ___AgentConfigurationBundle = (IAgentConfiguration)broker.narrow(arg, agentConfigurationClass == null ? (agentConfigurationClass = loadClass("com.sap.smd.api.IAgentConfiguration")) : agentConfigurationClass);
            }
            impl.configure(___AgentConfigurationBundle);
            P4ObjectOutput ___1 = p4Call.getOutputStream();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
        case 17: // getExtendedInformation()
          try {
            java.util.Properties objentVar = impl.getExtendedInformation();
            P4ObjectOutput out = p4Call.getOutputStream();
            out.writeObject(objentVar);
            out.flush();
          } catch (java.lang.Exception ex) {
            throw ex;
          }
          break;
      }
    } finally {
      // Runs even when the switch throws and resets the context to what applyExecContextState
      // returned. If applyExecContextState itself threw, contextState is still null and null is
      // passed.
      broker.setExecContextState(contextState);
    }
  }

  /**
   * Lazily loaded Class objects used for narrowing, one per argument type; they start as null and
   * are set by the first dispatch that needs them.
   */
  static Class propertiesClass;
  static Class stringClass;
  static Class remoteFileClass;
  static Class agentConfigurationClass;
  /**
   * Loads a class by name with Class.forName. A missing class becomes NoClassDefFoundError, which
   * is an Error, so it passes the catch blocks for Exception in dispatch; the finally block still
   * runs.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
