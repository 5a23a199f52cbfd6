// Stand-in for the engine's P4 monitor view of one exported object.
package com.sap.engine.services.rmi_p4.monitor;

public class MonitorObject {

  private final String info;
  private final String remote;
  private final int number;
  private final int links;
  private final String[] interfaces;
  private final Object[] stats;

  public MonitorObject(String info, String remote, int number, int links, String[] interfaces, Object[] stats) {
    this.info = info;
    this.remote = remote;
    this.number = number;
    this.links = links;
    this.interfaces = interfaces;
    this.stats = stats;
  }

  public String getRemote() {
    return remote;
  }

  public int getNumber() {
    return number;
  }

  public int getLinks() {
    return links;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  /** Calls served, one "signature=count" entry per operation. */
  public Object[] getStats() {
    return stats;
  }

  public String toString() {
    return info;
  }
}
