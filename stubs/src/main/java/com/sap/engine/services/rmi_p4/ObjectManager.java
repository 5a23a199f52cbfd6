// Stand-in for the engine's P4 object table: the objects a broker has exported.
package com.sap.engine.services.rmi_p4;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class ObjectManager {

  private final Map byKey = new HashMap();
  private final Map byImpl = new IdentityHashMap();

  public synchronized ObjectEntry[] getEntries() {
    return (ObjectEntry[]) new ArrayList(byKey.values()).toArray(new ObjectEntry[0]);
  }

  public synchronized int getObjectCount() {
    return byKey.size();
  }

  /** Removes the object from the table; its stubs then fail with NoSuchObjectException. */
  public synchronized void deleteObject(P4RemoteObject obj) {
    if (obj == null || obj.info == null) {
      return;
    }
    ObjectEntry e = (ObjectEntry) byKey.remove(obj.info.keyString());
    if (e != null) {
      byImpl.remove(e.impl);
    }
    obj.setDelegate(null);
  }

  synchronized ObjectEntry get(String key) {
    return (ObjectEntry) byKey.get(key);
  }

  synchronized ObjectEntry find(Remote impl) {
    return (ObjectEntry) byImpl.get(impl);
  }

  synchronized void add(ObjectEntry e) {
    byKey.put(e.key, e);
    byImpl.put(e.impl, e);
  }

  synchronized void clear() {
    ObjectEntry[] all = getEntries();
    for (int i = 0; i < all.length; i++) {
      all[i].skeleton.setDelegate(null);
    }
    byKey.clear();
    byImpl.clear();
  }
}
