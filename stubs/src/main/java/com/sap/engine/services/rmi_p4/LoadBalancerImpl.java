// Stand-in for the engine's P4 load balancer client, which asks a message server for the P4 access points of a cluster.
package com.sap.engine.services.rmi_p4;

import com.sap.engine.services.rmi_p4.log.P4Logger;

import java.util.HashSet;
import java.util.Properties;

public class LoadBalancerImpl {

  /**
   * The access points a message server at host:port reports for the protocol. This stand-in has
   * no message server (the engine is one node reached directly over P4), so there are none.
   */
  public HashSet getAllAccessPoints(String msType, String host, int port, String protocol, Properties settings) {
    P4Logger.trace("no message server at " + host + ":" + port + ": no " + protocol + " access points");
    return new HashSet();
  }
}
