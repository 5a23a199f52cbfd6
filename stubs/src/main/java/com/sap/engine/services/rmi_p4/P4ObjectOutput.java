// Stand-in for the engine's P4 marshalling stream: Java serialization in which remote objects travel as references.
package com.sap.engine.services.rmi_p4;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;

public class P4ObjectOutput extends ObjectOutputStream {

  private final P4ObjectBroker broker;
  private final long destination; // id of the broker that will read the stream

  P4ObjectOutput(OutputStream out, P4ObjectBroker broker, long destination) throws IOException {
    super(out);
    this.broker = broker;
    this.destination = destination;
    enableReplaceObject(true);
  }

  /**
   * A stub or skeleton is written as its reference data; any other Remote is exported through
   * its skeleton first.
   */
  protected Object replaceObject(Object obj) throws IOException {
    RemoteObjectInfo info;
    if (obj instanceof StubImpl) {
      info = ((StubImpl) obj).info;
    } else if (obj instanceof P4RemoteObject) {
      info = ((P4RemoteObject) obj).info;
    } else if (obj instanceof Remote) {
      try {
        info = broker.export((Remote) obj).skeleton.info;
      } catch (RuntimeException e) {
        throw new java.rmi.MarshalException("Cannot send remote object " + obj.getClass().getName(), e);
      }
    } else {
      return obj;
    }
    if (info.brokerId != destination) {
      broker.addReference(info); // the reader will hold it until its stubs are collected
    }
    return info.copy();
  }
}
