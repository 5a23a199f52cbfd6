// Stand-in for the engine's naming service: the tree of contexts, hosted by the engine in the server JVM and served over P4.
package com.sap.engine.services.jndi;

import com.sap.engine.services.jndi.persistent.exceptions.NoPermissionException;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.security.exceptions.BaseLoginException;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * The engine creates one, with a port and its user check; it then serves the tree to remote
 * InitialContexts (PROVIDER_URL host:port) over the P4 broker on 127.0.0.1, and a local
 * new InitialContext() in the same JVM reaches the same tree. Objects bound locally are kept as
 * they are (the client context hands over serializable values as copies); Remote objects bound
 * remotely are kept as P4 stubs.
 */
public class NamingServer implements RemoteNaming {

  /** Checks a user's password and finds the user of a client certificate; supplied by the engine. */
  public interface UserCheck {
    boolean check(String user, String password);

    /** The user the certificate is assigned to, or null (the default: no certificate logins). */
    default String userOf(X509Certificate certificate) {
      return null;
    }
  }

  /** A subcontext, as lookup and list return it; the client context turns it into a Context. */
  public static final class ContextRef implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String path;

    ContextRef(String path) {
      this.path = path;
    }
  }

  /** The name the naming service is published under in the P4 broker. */
  public static final String INITIAL_NAME = "jndi";

  private static NamingServer instance;

  private final Node root = new Node();
  private final UserCheck users;
  private P4ObjectBroker broker;

  /** A tree reached only from this JVM; users == null accepts every login. */
  public NamingServer(UserCheck users) {
    this.users = users;
    register(this);
  }

  /** A tree also served over P4 on 127.0.0.1:port (0 = any free port, see getPort()). */
  public NamingServer(int port, UserCheck users) {
    this(port, 0, users);
  }

  /**
   * As above; serverId is the node id that references to objects of this JVM carry. Throws the
   * broker's InitializingException when the port cannot be opened.
   */
  public NamingServer(int port, int serverId, UserCheck users) {
    this.users = users;
    Properties p = new Properties();
    p.setProperty("SocketPort", String.valueOf(port));
    p.setProperty("ServerId", String.valueOf(serverId));
    broker = P4ObjectBroker.init(p);
    broker.setInitialObject(INITIAL_NAME, broker.loadObject(this));
    register(this);
  }

  private static synchronized void register(NamingServer s) {
    instance = s;
    if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
    }
  }

  /** The JVM's naming server; a local one accepting every login is made if the engine made none. */
  public static synchronized NamingServer getInstance() {
    if (instance == null) {
      new NamingServer(null);
    }
    return instance;
  }

  /** The P4 port remote InitialContexts use; -1 for a local-only tree. */
  public int getPort() {
    return broker == null ? -1 : broker.getPort();
  }

  /** Stops serving over P4 (closes the JVM's broker). The tree stays for local use. */
  public void close() {
    if (broker != null) {
      broker.close();
    }
  }

  // ---- RemoteNaming

  public String login(String user, String password) throws NamingException {
    if (user == null) {
      return "";
    }
    if (users != null && !users.check(user, password)) {
      throw new NoPermissionException("Login of user " + user + " failed",
          new BaseLoginException("Wrong user name or password for user " + user,
              BaseLoginException.WRONG_USERNAME_PASSWORD_COMBINATION));
    }
    return broker == null ? "" : broker.createSession(user);
  }

  /** Without a user check (a tree that accepts every login) a certificate logs in anonymously. */
  public String[] loginByCertificate(X509Certificate[] chain) throws NamingException {
    if (users == null) {
      return new String[] {null, ""};
    }
    X509Certificate cert = chain == null || chain.length == 0 ? null : chain[0];
    String user = cert == null ? null : users.userOf(cert);
    if (user == null) {
      throw new NoPermissionException("Login with a client certificate failed",
          new BaseLoginException("No user is mapped to the certificate "
              + (cert == null ? "(none)" : cert.getSubjectX500Principal().getName()),
              BaseLoginException.NO_USER_MAPPED_TO_THIS_CERTIFICATE));
    }
    return new String[] {user, broker == null ? "" : broker.createSession(user)};
  }

  public Object lookup(String path) throws NamingException {
    List c = split(path);
    synchronized (root) {
      if (c.isEmpty()) {
        return new ContextRef("");
      }
      Node p = parent(c, path);
      String last = (String) c.get(c.size() - 1);
      if (!p.containsKey(last)) {
        throw notFound(path);
      }
      Object o = p.get(last);
      return o instanceof Node ? new ContextRef(join(c)) : o;
    }
  }

  public void bind(String path, Object obj, boolean rebind) throws NamingException {
    List c = nonEmpty(path);
    synchronized (root) {
      Node p = parent(c, path);
      String last = (String) c.get(c.size() - 1);
      if (p.containsKey(last) && (!rebind || p.get(last) instanceof Node)) {
        throw new NameAlreadyBoundException(path + " is already bound");
      }
      p.put(last, obj);
    }
  }

  public void unbind(String path) throws NamingException {
    List c = nonEmpty(path);
    synchronized (root) {
      Node p = parent(c, path);
      String last = (String) c.get(c.size() - 1);
      Object o = p.get(last);
      if (o instanceof Node && !((Node) o).isEmpty()) {
        throw new ContextNotEmptyException(path + " is a context that is not empty");
      }
      p.remove(last);
    }
  }

  public List list(String path, boolean withObjects) throws NamingException {
    List c = split(path);
    synchronized (root) {
      Node n = root;
      for (int i = 0; i < c.size(); i++) {
        Object o = n.get(c.get(i));
        if (o == null) {
          throw notFound(path);
        }
        if (!(o instanceof Node)) {
          throw new NotContextException(path + " is not a context");
        }
        n = (Node) o;
      }
      List r = new ArrayList();
      for (Iterator it = n.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String name = (String) e.getKey();
        Object o = e.getValue();
        String cls = o instanceof Node ? Context.class.getName() : o == null ? null : o.getClass().getName();
        Object value = null;
        if (withObjects) {
          value = o instanceof Node ? new ContextRef(c.isEmpty() ? name : join(c) + "/" + name) : o;
        }
        r.add(new Object[] {name, cls, value});
      }
      return r;
    }
  }

  public void createSubcontext(String path) throws NamingException {
    List c = nonEmpty(path);
    synchronized (root) {
      Node p = parent(c, path);
      String last = (String) c.get(c.size() - 1);
      if (p.containsKey(last)) {
        throw new NameAlreadyBoundException(path + " is already bound");
      }
      p.put(last, new Node());
    }
  }

  public void destroySubcontext(String path) throws NamingException {
    List c = nonEmpty(path);
    synchronized (root) {
      Node p = parent(c, path);
      String last = (String) c.get(c.size() - 1);
      if (!p.containsKey(last)) {
        return;
      }
      Object o = p.get(last);
      if (!(o instanceof Node)) {
        throw new NotContextException(path + " is not a context");
      }
      if (!((Node) o).isEmpty()) {
        throw new ContextNotEmptyException(path + " is not empty");
      }
      p.remove(last);
    }
  }

  // ---- tree

  private static final class Node extends LinkedHashMap {
    private static final long serialVersionUID = 1L;
  }

  /** The context that holds the last component; every component before it must be a context. */
  private Node parent(List c, String path) throws NamingException {
    Node n = root;
    for (int i = 0; i < c.size() - 1; i++) {
      Object o = n.get(c.get(i));
      if (o == null) {
        throw notFound(path);
      }
      if (!(o instanceof Node)) {
        throw new NotContextException(c.get(i) + " in " + path + " is not a context");
      }
      n = (Node) o;
    }
    return n;
  }

  private static NameNotFoundException notFound(String path) {
    return new NameNotFoundException("Object not found in lookup of " + path);
  }

  static List split(String path) {
    List r = new ArrayList();
    String[] parts = path == null ? new String[0] : path.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() > 0) {
        r.add(parts[i]);
      }
    }
    return r;
  }

  private static List nonEmpty(String path) throws InvalidNameException {
    List c = split(path);
    if (c.isEmpty()) {
      throw new InvalidNameException("Empty name");
    }
    return c;
  }

  private static String join(List c) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < c.size(); i++) {
      if (i > 0) {
        b.append('/');
      }
      b.append(c.get(i));
    }
    return b.toString();
  }
}
