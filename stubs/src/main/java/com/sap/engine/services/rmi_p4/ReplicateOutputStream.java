// Stand-in for the engine's P4 replication stream (output side), opaque to the project's stubs.
package com.sap.engine.services.rmi_p4;

/**
 * Stubs pass it to p4_replicateWithStreams on the local path. Calls within one JVM hand the
 * arguments over by reference, so it carries nothing.
 */
public class ReplicateOutputStream {

  ReplicateOutputStream() {
  }
}
