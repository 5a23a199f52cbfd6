// Stand-in for the engine's P4 connection: one loopback TCP socket carrying requests and replies.
package com.sap.engine.services.rmi_p4;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connection {

  public final Socket socket;
  final int id;
  /** "client" for calls this side makes, "server" for calls it serves. */
  final String type;
  final String host;
  final int port;
  final DataInputStream in;
  final DataOutputStream out;
  private volatile boolean closed;

  Connection(Socket socket, int id, String type, String host, int port) throws IOException {
    this.socket = socket;
    this.id = id;
    this.type = type;
    this.host = host;
    this.port = port;
    socket.setTcpNoDelay(true);
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public boolean isAlive() {
    return !closed && socket.isConnected() && !socket.isClosed();
  }

  public boolean isClosed() {
    return closed;
  }

  public String getConnectionProfile() {
    return type + " connection " + id + " to " + host + ":" + port;
  }

  void close() {
    closed = true;
    try {
      socket.close();
    } catch (IOException e) {
      // already gone
    }
  }

  public String toString() {
    return getConnectionProfile();
  }
}
