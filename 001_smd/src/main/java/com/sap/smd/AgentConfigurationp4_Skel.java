/*
 * Serves remote calls to an AgentConfiguration through the P4 broker. dispatch maps an operation
 * number to a getter, and each number equals that operation's index in the operations table: 0
 * returns the values, 1 returns one property and 2 returns the names. For each call it applies the
 * delegate's execution context, reads any argument from the dispatch input stream, then writes and
 * flushes the result. The earlier context is restored in finally, even when a call throws. An
 * unknown number writes no reply.
 */
package com.sap.smd;

import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;
import java.rmi.server.Operation;

public class AgentConfigurationp4_Skel extends P4RemoteObject implements Skeleton, Remote{
  public P4ObjectBroker broker =  P4ObjectBroker.init();

  private static final Operation[] operations = {
      new Operation("getPropertyValues()"),
      new Operation("getProperty(java.lang.String)"),
      new Operation("getPropertyNames()")
    };

  public Operation[] getOperations()
  {
    return operations;
  }

  /**
   * Names the interface this remote object exposes to callers; getImplemntsObjects hands it out.
   */
  private static final  String _implements[] = { "com.sap.smd.api.IAgentConfiguration" };

  public String[] getImplemntsObjects() {
      return _implements;
  }

  public void dispatch(Remote __remote, Dispatch __dispatch, int opnum) throws Exception {

    Object previousContext = null;
    try {
          // The returned state is kept so that finally can put it back after the call.
          previousContext = broker.applyExecContextState(delegate());
          AgentConfiguration _server = (AgentConfiguration)delegate();
          P4ObjectInput __stream = __dispatch.getInputStream();

    switch (opnum) {
          case 0:
          try {
          String result[];
          result = _server.getPropertyValues();
          P4ObjectOutput __s = __dispatch.getOutputStream();
          __s.writeObject(result);
          __s.flush();
        }catch(Exception e){
          throw e;
        }
          return;

          case 1:
          try {
          Object javalangStringObjInput =__stream.readObject();

          String arg0;
          try{
          arg0 = (String)javalangStringObjInput;
          }catch(ClassCastException e){
          // A non-String argument is passed through broker.narrow; the Class lookup is cached in
          // the static field after its first use.
          arg0 = ( String)broker.narrow(javalangStringObjInput, class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String);
          }

          String result;
          result = _server.getProperty(arg0);
          P4ObjectOutput __s = __dispatch.getOutputStream();
          __s.writeObject(result);
          __s.flush();
        }catch(Exception e){
          throw e;
        }
          return;

          case 2:
          try {
          String result[];
          result = _server.getPropertyNames();
          P4ObjectOutput __s = __dispatch.getOutputStream();
          __s.writeObject(result);
          __s.flush();
        }catch(Exception e){
          throw e;
        }
          return;

          default:
          break;
    }

    } finally {
      broker.setExecContextState(previousContext);
    }
  }
static Class class$java$lang$String;

/**
 * A ClassNotFoundException is rethrown as NoClassDefFoundError, so callers need not declare it.
 */
static Class class$(String s) {
	try {
		return Class.forName(s);
	} catch (ClassNotFoundException classnotfoundexception) {
		throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	} 
}

}
