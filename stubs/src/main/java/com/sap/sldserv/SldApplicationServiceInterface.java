// Stand-in for the engine's landscape directory service interface (bound in naming as "applsld"), which hands out its connected client.
package com.sap.sldserv;

public interface SldApplicationServiceInterface {

  /** The service's connected client, a com.sap.sld.api.wbem.client.WBEMClient. */
  Object getWbemClient();
}
