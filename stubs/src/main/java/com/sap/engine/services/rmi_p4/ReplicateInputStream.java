// Stand-in for the engine's P4 replication stream (input side), opaque to the project's stubs.
package com.sap.engine.services.rmi_p4;

/** Paired with a ReplicateOutputStream; see there. */
public class ReplicateInputStream {

  ReplicateInputStream() {
  }
}
