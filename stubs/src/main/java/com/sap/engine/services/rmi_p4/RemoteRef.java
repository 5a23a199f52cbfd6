// Stand-in for the engine's P4 remote reference interface: anything that knows the reference data of a remote object.
package com.sap.engine.services.rmi_p4;

public interface RemoteRef {

  RemoteObjectInfo getObjectInfo();
}
