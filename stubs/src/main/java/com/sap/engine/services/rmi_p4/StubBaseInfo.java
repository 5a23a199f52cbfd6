// Stand-in for the engine's P4 stub reference data type (a RemoteObjectInfo as held by stubs).
package com.sap.engine.services.rmi_p4;

public class StubBaseInfo extends RemoteObjectInfo {

  private static final long serialVersionUID = 1L;
}
