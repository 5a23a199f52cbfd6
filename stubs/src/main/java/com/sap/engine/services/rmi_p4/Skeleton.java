// Stand-in for the engine's P4 skeleton interface, implemented by the project's generated *p4_Skel classes.
package com.sap.engine.services.rmi_p4;

import java.rmi.Remote;
import java.rmi.server.Operation;

public interface Skeleton {

  /** Operation signatures; the index of a signature is the number passed to dispatch. */
  Operation[] getOperations();

  /** Names of the remote interfaces of the exported object (sic). */
  String[] getImplemntsObjects();

  /** Reads the arguments from the dispatch, calls the delegate and writes the result. */
  void dispatch(Remote remote, Dispatch dispatch, int operation) throws Exception;
}
