// Stand-in for the engine's P4 object table entry.
package com.sap.engine.services.rmi_p4;

import java.lang.ref.WeakReference;
import java.rmi.Remote;
import java.util.Hashtable;

public class ObjectEntry {

  /** A WeakReference to the P4RemoteObject (the skeleton). */
  public Object reference;
  /** References held by other brokers: +1 for each one sent, -1 for each one they released. */
  public int links;
  /** Exported with loadObject: stays until deleteObject or close, whatever the links. */
  boolean pinned;
  /** Calls served, per operation signature. */
  public Hashtable connectionStatistics = new Hashtable();

  final String key;
  final Remote impl;
  final P4RemoteObject skeleton; // held strongly: remote sides may still call it

  ObjectEntry(String key, Remote impl, P4RemoteObject skeleton) {
    this.key = key;
    this.impl = impl;
    this.skeleton = skeleton;
    this.reference = new WeakReference(skeleton);
  }

  public boolean isValid() {
    return skeleton.getDelegate() != null;
  }

  synchronized void count(String signature) {
    Integer n = (Integer) connectionStatistics.get(signature);
    connectionStatistics.put(signature, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
  }
}
