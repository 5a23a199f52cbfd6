// Stand-in for the engine's P4 server-side call: the arguments a skeleton reads and the result it writes.
package com.sap.engine.services.rmi_p4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Dispatch {

  private final P4ObjectBroker broker;
  private final byte[] args;
  private final long caller;
  private P4ObjectInput in;
  private ByteArrayOutputStream buffer;
  private P4ObjectOutput out;

  Dispatch(P4ObjectBroker broker, byte[] args, long caller) {
    this.broker = broker;
    this.args = args;
    this.caller = caller;
  }

  public P4ObjectInput getInputStream() throws IOException {
    if (in == null) {
      in = new P4ObjectInput(new ByteArrayInputStream(args), broker);
    }
    return in;
  }

  public P4ObjectOutput getOutputStream() throws IOException {
    if (out == null) {
      buffer = new ByteArrayOutputStream();
      out = new P4ObjectOutput(buffer, broker, caller);
    }
    return out;
  }

  byte[] result() throws IOException {
    getOutputStream().flush();
    return buffer.toByteArray();
  }
}
