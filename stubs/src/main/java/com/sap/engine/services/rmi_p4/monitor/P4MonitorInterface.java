// Stand-in for the engine's P4 monitor interface: the broker's connections and exported objects.
package com.sap.engine.services.rmi_p4.monitor;

public interface P4MonitorInterface {

  String getORBHost();

  int getORBPort();

  /** True when the broker does not listen for calls. */
  boolean isClient();

  boolean isClient2();

  ConnectionObject[] listConnections();

  MonitorObject[] listRemoteObjects();
}
