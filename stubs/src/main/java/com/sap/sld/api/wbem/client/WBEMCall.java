// Stand-in wire format between the landscape directory client and the directory stand-in: one serialized call, one serialized reply.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.wbem.exception.CIMException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A POST to CALL_PATH carries a serialized WBEMCall (user and password as HTTP basic
 * authentication); the answer (HTTP 200) is a serialized Reply holding the result or the
 * CIMException. A wrong user or password is answered with HTTP 401. Only classes of java.lang,
 * java.util and the directory client are read back.
 */
public class WBEMCall implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String CALL_PATH = "/cim/call";
  public static final String PING_PATH = "/cim/ping";
  public static final String CONTENT_TYPE = "application/x-java-serialized-object";

  /** Operation name for the server information (state, namespace, model version). */
  public static final String OP_SERVER_INFO = "serverInfo";

  private final String mm_operation;
  private final Object[] mm_arguments;

  public WBEMCall(String operation, Object[] arguments) {
    mm_operation = operation;
    mm_arguments = arguments == null ? new Object[0] : arguments;
  }

  public String getOperation() {
    return mm_operation;
  }

  public Object[] getArguments() {
    return mm_arguments;
  }

  /** The answer to a call. */
  public static class Reply implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object mm_result;
    private final CIMException mm_error;

    public Reply(Object result, CIMException error) {
      mm_result = result;
      mm_error = error;
    }

    public Object getResult() {
      return mm_result;
    }

    public CIMException getError() {
      return mm_error;
    }
  }

  public static void write(Object o, OutputStream out) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(o);
    oos.flush();
  }

  public static Object read(InputStream in) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = new ObjectInputStream(in) {
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String n = desc.getName();
        while (n.startsWith("[")) {
          n = n.substring(1);
        }
        if (n.length() > 1 && n.startsWith("L") && n.endsWith(";")) {
          n = n.substring(1, n.length() - 1);
        }
        if (n.length() > 1 && !n.startsWith("java.lang.") && !n.startsWith("java.util.")
            && !n.startsWith("com.sap.sld.api.")) {
          throw new InvalidClassException(desc.getName(), "not accepted on the directory wire");
        }
        return super.resolveClass(desc);
      }
    };
    return ois.readObject();
  }
}
