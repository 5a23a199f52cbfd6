// Stand-in for the engine's P4 monitor view of one connection.
package com.sap.engine.services.rmi_p4.monitor;

/**
 * Holds connection fields fixed at construction; getDispId always returns 0.
 */
public class ConnectionObject {

  private final int conId;
  private final String host;
  private final int port;
  private final String type;
  private final boolean alive;

  public ConnectionObject(int conId, String host, int port, String type, boolean alive) {
    this.conId = conId;
    this.host = host;
    this.port = port;
    this.type = type;
    this.alive = alive;
  }

  public int getConId() {
    return conId;
  }

  /** One dispatcher per broker. */
  public int getDispId() {
    return 0;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getType() {
    return type;
  }

  public boolean isAlive() {
    return alive;
  }
}
