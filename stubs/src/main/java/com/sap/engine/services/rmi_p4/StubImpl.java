// Stand-in for the engine's P4 stub base class, which the project's generated *_Stub classes extend.
package com.sap.engine.services.rmi_p4;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.Arrays;

public abstract class StubImpl implements Remote, RemoteRef {

  /** True when the object lives in this JVM; calls then go to p4remote.delegate() directly. */
  public boolean isLocal;
  /** The local skeleton when isLocal; null if the object is gone. */
  public P4RemoteObject p4remote;
  public P4ObjectBroker broker;
  /** Reference data of the remote object. */
  public RemoteObjectInfo info;
  /** Calls within one JVM pass arguments by reference; nothing is replicated. */
  public boolean repliable;

  /** Operation signatures of this stub; the index is the number passed to p4_newCall. */
  public abstract String[] p4_getOperations();

  /** A call of operation number op; it carries the operation's signature, not the number. */
  public Call p4_newCall(int op) {
    return new Call(this, p4_getOperations()[op]);
  }

  /** Sends the call; a Throwable thrown on the other side is rethrown as is. */
  public void p4_invoke(Call call) throws Exception {
    call.invoke();
  }

  public void p4_done(Call call) {
  }

  public Object p4_replicate(Object o) {
    return o;
  }

  public ReplicateOutputStream p4_getReplicateOutput() {
    return new ReplicateOutputStream();
  }

  public ReplicateInputStream p4_getReplicateInput(ReplicateOutputStream out) {
    return new ReplicateInputStream();
  }

  public Object p4_replicateWithStreams(ReplicateInputStream in, ReplicateOutputStream out, Object o) {
    return o;
  }

  /** Calls the named public method of the target by reflection (local path fallback). */
  public Object p4_invokeReflect(Remote target, String name, Object[] args, Class[] types)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Method m = target.getClass().getMethod(name, types);
    return m.invoke(target, args);
  }

  public RemoteObjectInfo p4_getInfo() {
    return info;
  }

  /** The transport of the stub's connection; only plain sockets are used. */
  public String p4_getConnectionType() {
    return "None";
  }

  public ClassLoader p4_getClassLoader() {
    return getClass().getClassLoader();
  }

  /** The reference data, with connected telling whether the object can be reached now. */
  public RemoteObjectInfo getObjectInfo() {
    if (isLocal) {
      info.connected = p4remote != null && p4remote.getDelegate() != null;
    } else {
      info.connected = P4ObjectBroker.init().ping(info);
    }
    return info;
  }

  public boolean equals(Object o) {
    if (!(o instanceof StubImpl)) {
      return false;
    }
    RemoteObjectInfo other = ((StubImpl) o).info;
    return other.brokerId == info.brokerId && Arrays.equals(other.key, info.key);
  }

  public int hashCode() {
    return Arrays.hashCode(info.key) ^ (int) info.brokerId;
  }

  public String toString() {
    return getClass().getName() + "[" + info + (isLocal ? ", local" : "") + "]";
  }
}
