// Stand-in for the engine's P4 client call: the arguments a stub writes, sent to the object's broker, and the result read back.
package com.sap.engine.services.rmi_p4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Call {

  /** Read timeout of a remote call in ms; 0 waits without limit. */
  public static long TIMEOUT = 0;

  private final StubImpl stub;
  private final String signature;
  private final P4ObjectBroker broker;
  private ByteArrayOutputStream args;
  private P4ObjectOutput out;
  private P4ObjectInput result;

  Call(StubImpl stub, String signature) {
    this.stub = stub;
    this.signature = signature;
    this.broker = P4ObjectBroker.init();
  }

  /** The stream the stub writes the arguments to, in parameter order. */
  public P4ObjectOutput getOutputStream() throws IOException {
    if (out == null) {
      args = new ByteArrayOutputStream();
      out = new P4ObjectOutput(args, broker, stub.info.brokerId);
    }
    return out;
  }

  /** The stream the stub reads the result from, after p4_invoke. */
  public P4ObjectInput getResultStream() throws IOException {
    if (result == null) {
      throw new IOException("P4 call " + signature + " has no result");
    }
    return result;
  }

  public void releaseInputStream() {
    result = null;
  }

  /** Sends the call and waits for the reply; a Throwable thrown on the other side is rethrown as is. */
  void invoke() throws Exception {
    getOutputStream().flush();
    byte[][] reply = broker.request(stub.info.host, stub.info.port, P4ObjectBroker.CALL, signature,
        stub.info.key, args.toByteArray(), TIMEOUT);
    P4ObjectInput in = new P4ObjectInput(new ByteArrayInputStream(reply[1]), broker);
    if (reply[0][0] == P4ObjectBroker.OK) {
      result = in;
      return;
    }
    Throwable t;
    try {
      t = (Throwable) in.readObject();
    } catch (ClassNotFoundException e) {
      throw new java.rmi.UnmarshalException("Cannot read the exception thrown by " + signature, e);
    }
    if (t instanceof Exception) {
      throw (Exception) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    throw new P4RuntimeException("Remote call " + signature + " failed", t);
  }
}
