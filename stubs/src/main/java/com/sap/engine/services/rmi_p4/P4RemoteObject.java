// Stand-in for the engine's P4 exported-object base class, which the project's *p4_Skel skeletons extend.
package com.sap.engine.services.rmi_p4;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

public class P4RemoteObject implements RemoteRef {

  /** Reference data of this exported object, set by the broker on export. */
  public RemoteObjectInfo info;

  private volatile Remote delegate;

  public P4RemoteObject() {
  }

  void setDelegate(Remote impl) {
    delegate = impl;
  }

  /** The exported object; fails once the object was removed from its broker. */
  public Remote delegate() throws NoSuchObjectException {
    Remote d = delegate;
    if (d == null) {
      throw new NoSuchObjectException("P4 object " + (info == null ? "" : info.keyString()) + " is no longer exported");
    }
    return d;
  }

  /** The exported object, or null once it was removed. */
  public Remote getDelegate() {
    return delegate;
  }

  public RemoteObjectInfo getObjectInfo() {
    if (info != null) {
      info.connected = delegate != null;
    }
    return info;
  }

  public String toString() {
    return getClass().getName() + "[" + info + "]";
  }
}
