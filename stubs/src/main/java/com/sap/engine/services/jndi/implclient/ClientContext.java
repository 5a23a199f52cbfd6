// Stand-in for the engine naming's client context: a javax.naming.Context on one context of the naming tree, local or over P4.
package com.sap.engine.services.jndi.implclient;

import com.sap.engine.services.jndi.NamingServer;
import com.sap.engine.services.jndi.RemoteNaming;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class ClientContext implements Context {

  /** The naming service this context calls: the NamingServer itself, or its P4 stub. */
  public Object referenceFactory;
  /** This context's name in the tree ("" for the root). */
  public Object remoteReferenceHash;
  /** The thread's context class loader when the context was made. */
  public ClassLoader commonLoader;
  /** The user logged in, or null for anonymous. */
  public Object loginContext;

  private final RemoteNaming naming;
  private final String path;
  private final Hashtable env;

  public ClientContext(RemoteNaming naming, String path, Hashtable env, String user) {
    this.naming = naming;
    this.path = path;
    this.env = env;
    this.referenceFactory = naming;
    this.remoteReferenceHash = path;
    this.commonLoader = Thread.currentThread().getContextClassLoader();
    this.loginContext = user;
  }

  private String full(String name) {
    StringBuilder b = new StringBuilder(path);
    String[] parts = name.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() > 0) {
        if (b.length() > 0) {
          b.append('/');
        }
        b.append(parts[i]);
      }
    }
    return b.toString();
  }

  /** The components of a Name as a '/'-separated relative name. */
  private static String rel(Name name) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < name.size(); i++) {
      b.append('/').append(name.get(i));
    }
    return b.toString();
  }

  private Object toObject(Object o) {
    if (o instanceof NamingServer.ContextRef) {
      return new ClientContext(naming, ((NamingServer.ContextRef) o).path, env, (String) loginContext);
    }
    return o;
  }

  /**
   * The naming keeps a bound value, not the caller's object: a local bind of a serializable
   * object that is not Remote stores a copy, so a later change is seen only once it is bound
   * again (a remote bind is copied by the call itself).
   */
  private Object value(final Object o) throws NamingException {
    if (!(naming instanceof NamingServer) || !(o instanceof Serializable) || o instanceof Remote) {
      return o;
    }
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(b);
      out.writeObject(o);
      out.close();
      return new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())) {
        protected Class resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException {
          try {
            return Class.forName(d.getName(), false, o.getClass().getClassLoader());
          } catch (ClassNotFoundException e) {
            return super.resolveClass(d);
          }
        }
      }.readObject();
    } catch (Exception e) {
      NamingException n = new NamingException("Cannot bind " + o + " by value: " + e);
      n.setRootCause(e);
      throw n;
    }
  }

  private static NamingException failed(RemoteException e) {
    CommunicationException c = new CommunicationException("Naming call failed: " + e.getMessage());
    c.setRootCause(e);
    return c;
  }

  public Object lookup(String name) throws NamingException {
    try {
      return toObject(naming.lookup(full(name)));
    } catch (RemoteException e) {
      throw failed(e);
    }
  }

  public Object lookup(Name name) throws NamingException {
    return lookup(rel(name));
  }

  public void bind(String name, Object obj) throws NamingException {
    try {
      naming.bind(full(name), value(obj), false);
    } catch (RemoteException e) {
      throw failed(e);
    }
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(rel(name), obj);
  }

  public void rebind(String name, Object obj) throws NamingException {
    try {
      naming.bind(full(name), value(obj), true);
    } catch (RemoteException e) {
      throw failed(e);
    }
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(rel(name), obj);
  }

  public void unbind(String name) throws NamingException {
    try {
      naming.unbind(full(name));
    } catch (RemoteException e) {
      throw failed(e);
    }
  }

  public void unbind(Name name) throws NamingException {
    unbind(rel(name));
  }

  public void rename(String oldName, String newName) throws NamingException {
    throw new OperationNotSupportedException("rename");
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    throw new OperationNotSupportedException("rename");
  }

  public NamingEnumeration list(String name) throws NamingException {
    return entries(name, false);
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return entries(rel(name), false);
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return entries(name, true);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return entries(rel(name), true);
  }

  private NamingEnumeration entries(String name, boolean withObjects) throws NamingException {
    List l;
    try {
      l = naming.list(full(name), withObjects);
    } catch (RemoteException e) {
      throw failed(e);
    }
    final Iterator it = l.iterator();
    final boolean objects = withObjects;
    return new NamingEnumeration() {
      public boolean hasMore() {
        return it.hasNext();
      }

      public Object next() {
        Object[] e = (Object[]) it.next();
        if (objects) {
          return new Binding((String) e[0], (String) e[1], toObject(e[2]));
        }
        return new NameClassPair((String) e[0], (String) e[1]);
      }

      public boolean hasMoreElements() {
        return hasMore();
      }

      public Object nextElement() {
        if (!it.hasNext()) {
          throw new NoSuchElementException();
        }
        return next();
      }

      public void close() {
      }
    };
  }

  public void destroySubcontext(String name) throws NamingException {
    try {
      naming.destroySubcontext(full(name));
    } catch (RemoteException e) {
      throw failed(e);
    }
  }

  public void destroySubcontext(Name name) throws NamingException {
    destroySubcontext(rel(name));
  }

  public Context createSubcontext(String name) throws NamingException {
    String p = full(name);
    try {
      naming.createSubcontext(p);
    } catch (RemoteException e) {
      throw failed(e);
    }
    return new ClientContext(naming, p, env, (String) loginContext);
  }

  public Context createSubcontext(Name name) throws NamingException {
    return createSubcontext(rel(name));
  }

  /**
   * In JNDI, lookupLink does not follow a link named by the last component. This stub follows no
   * links in either method, so it returns the same bound value as lookup.
   */
  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookup(name);
  }

  public NameParser getNameParser(String name) throws NamingException {
    return new NameParser() {
      public Name parse(String n) throws NamingException {
        return new CompositeName(n);
      }
    };
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return getNameParser("");
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    return ((Name) prefix.clone()).addAll(name);
  }

  public String composeName(String name, String prefix) throws NamingException {
    return prefix.length() == 0 ? name : prefix + "/" + name;
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    return env.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    return env.remove(propName);
  }

  public Hashtable getEnvironment() throws NamingException {
    Hashtable h = (Hashtable) env.clone();
    h.remove(Context.SECURITY_CREDENTIALS);
    return h;
  }

  /** The connection belongs to the P4 broker, which keeps it for later calls. */
  public void close() throws NamingException {
  }

  public String getNameInNamespace() throws NamingException {
    return path;
  }

  public String toString() {
    return "ClientContext[" + (path.length() == 0 ? "/" : path) + (loginContext == null ? "" : ", user " + loginContext)
        + "]";
  }
}
