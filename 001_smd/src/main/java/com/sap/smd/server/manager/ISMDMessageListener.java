/*
 * Declares a listener that has a key and receives serializable requests.
 */
package com.sap.smd.server.manager;

import java.io.Serializable;

public interface ISMDMessageListener {
  
  public String getKey();
  public void receive(Serializable request);
  
}
