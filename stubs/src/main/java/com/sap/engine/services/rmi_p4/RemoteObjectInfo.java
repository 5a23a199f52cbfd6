// Stand-in for the engine's P4 remote object reference data: what travels over the wire in place of a remote object.
package com.sap.engine.services.rmi_p4;

import java.io.Serializable;

public class RemoteObjectInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The object's key in the object table of the broker that exported it. */
  public byte[] key;
  /** Whether the object could be reached when this info was last checked. */
  public boolean connected = true;
  /** The server node id of the exporting broker (setting "ServerId"). */
  public int server_id;
  /** Where the exporting broker listens. */
  public String host;
  public int port;
  /** Identifies the exporting broker, so that a reference coming home takes the local path. */
  public long brokerId;
  /** The interfaces the skeleton names (getImplemntsObjects). */
  public String[] interfaces = new String[0];
  /** Class of the exported object, for monitoring. */
  public String className;
  /** Held by every stub of a reference received from another broker; when it is collected, the
   * exporting broker is told that this side no longer uses the object. */
  transient Object lease;

  RemoteObjectInfo copy() {
    RemoteObjectInfo c = new RemoteObjectInfo();
    c.key = key;
    c.connected = connected;
    c.server_id = server_id;
    c.host = host;
    c.port = port;
    c.brokerId = brokerId;
    c.interfaces = interfaces;
    c.className = className;
    c.lease = lease;
    return c;
  }

  String keyString() {
    return key == null ? "" : new String(key, java.nio.charset.StandardCharsets.UTF_8);
  }

  public String toString() {
    return "P4 object " + keyString() + " (" + className + ") at " + host + ":" + port + " server " + server_id
        + (connected ? "" : " [not connected]");
  }
}
