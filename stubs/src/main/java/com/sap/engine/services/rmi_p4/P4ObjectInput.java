// Stand-in for the engine's P4 unmarshalling stream: Java serialization in which remote references arrive as stubs.
package com.sap.engine.services.rmi_p4;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class P4ObjectInput extends ObjectInputStream {

  private final P4ObjectBroker broker;

  P4ObjectInput(InputStream in, P4ObjectBroker broker) throws IOException {
    super(in);
    this.broker = broker;
    enableResolveObject(true);
  }

  /** Classes are looked up through the thread's context class loader first. */
  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    ClassLoader l = Thread.currentThread().getContextClassLoader();
    if (l != null) {
      try {
        return Class.forName(desc.getName(), false, l);
      } catch (ClassNotFoundException e) {
        // try the default below
      }
    }
    return super.resolveClass(desc);
  }

  /** A remote reference becomes a stub of its interface. */
  protected Object resolveObject(Object obj) throws IOException {
    if (obj instanceof RemoteObjectInfo) {
      return broker.toStub(broker.lease((RemoteObjectInfo) obj));
    }
    return obj;
  }
}
