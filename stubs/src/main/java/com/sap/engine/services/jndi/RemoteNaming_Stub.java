// Stand-in part of the engine's naming: the P4 stub a remote InitialContext calls the NamingServer through.
package com.sap.engine.services.jndi;

import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.NamingException;

public class RemoteNaming_Stub extends StubImpl implements RemoteNaming {

  private static final String[] operations = {
    "login(java.lang.String,java.lang.String)",
    "lookup(java.lang.String)",
    "bind(java.lang.String,java.lang.Object,boolean)",
    "unbind(java.lang.String)",
    "list(java.lang.String,boolean)",
    "createSubcontext(java.lang.String)",
    "destroySubcontext(java.lang.String)",
    "loginByCertificate(java.security.cert.X509Certificate[])"
  };

  public String[] p4_getOperations() {
    return operations;
  }

  public String login(String user, String password) throws NamingException, RemoteException {
    return (String) call(0, "login", new Class[] {String.class, String.class}, new Object[] {user, password});
  }

  public Object lookup(String path) throws NamingException, RemoteException {
    return call(1, "lookup", new Class[] {String.class}, new Object[] {path});
  }

  public void bind(String path, Object obj, boolean rebind) throws NamingException, RemoteException {
    call(2, "bind", new Class[] {String.class, Object.class, boolean.class},
        new Object[] {path, obj, Boolean.valueOf(rebind)});
  }

  public void unbind(String path) throws NamingException, RemoteException {
    call(3, "unbind", new Class[] {String.class}, new Object[] {path});
  }

  public List list(String path, boolean withObjects) throws NamingException, RemoteException {
    return (List) call(4, "list", new Class[] {String.class, boolean.class},
        new Object[] {path, Boolean.valueOf(withObjects)});
  }

  public void createSubcontext(String path) throws NamingException, RemoteException {
    call(5, "createSubcontext", new Class[] {String.class}, new Object[] {path});
  }

  public void destroySubcontext(String path) throws NamingException, RemoteException {
    call(6, "destroySubcontext", new Class[] {String.class}, new Object[] {path});
  }

  public String[] loginByCertificate(X509Certificate[] chain) throws NamingException, RemoteException {
    return (String[]) call(7, "loginByCertificate", new Class[] {X509Certificate[].class}, new Object[] {chain});
  }

  private Object call(int op, String method, Class[] types, Object[] args) throws NamingException, RemoteException {
    Call call = null;
    try {
      if (isLocal) {
        if (p4remote == null) {
          throw new NoSuchObjectException("The naming service is no longer exported");
        }
        return p4_invokeReflect(p4remote.delegate(), method, args, types);
      }
      call = p4_newCall(op);
      P4ObjectOutput out = call.getOutputStream();
      for (int i = 0; i < args.length; i++) {
        if (types[i] == boolean.class) {
          out.writeBoolean(((Boolean) args[i]).booleanValue());
        } else {
          out.writeObject(args[i]);
        }
      }
      p4_invoke(call);
      return call.getResultStream().readObject();
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof NamingException) {
        throw (NamingException) t;
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0026", t);
    } catch (NamingException | RemoteException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw (P4RuntimeException) P4ObjectBroker.init().getException(1, "p4_0011", e);
    } finally {
      if (call != null) {
        p4_done(call);
        call.releaseInputStream();
      }
    }
  }
}
