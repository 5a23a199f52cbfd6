// Stand-in for the engine's P4 object broker: exports objects through their generated p4_Skel skeletons and carries calls between JVMs over loopback TCP with Java serialization.
package com.sap.engine.services.rmi_p4;

import com.sap.engine.services.rmi_p4.classload.ClassLoaderContext;
import com.sap.engine.services.rmi_p4.exception.P4BaseConnectionException;
import com.sap.engine.services.rmi_p4.log.P4Logger;
import com.sap.engine.services.rmi_p4.monitor.ConnectionObject;
import com.sap.engine.services.rmi_p4.monitor.MonitorObject;
import com.sap.engine.services.rmi_p4.monitor.P4MonitorInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One broker per JVM (init()/getBroker()). A broker that has exported objects listens on
 * 127.0.0.1 (setting "SocketPort", 0 or absent = any free port, opened on the first export) and
 * serves calls there, one thread per connection. Calls to other brokers go over pooled client
 * connections. A request names the object key and the operation's signature; the skeleton's
 * operation with that signature is dispatched. The reply is the skeleton's output or the
 * Throwable it threw. Objects exported only because they were sent (not with loadObject) are
 * counted: +1 for each reference sent, -1 when the receiving side's stubs of it are collected;
 * at 0 they are removed.
 */
public class P4ObjectBroker {

  /** Level the generated stubs log their exceptions with. */
  public static int debug = 0;

  static final int CALL = 1;
  static final int RESOLVE = 2;
  static final int PING = 3;
  static final int RELEASE = 4;
  static final int ADDREF = 5;
  static final byte OK = 0;
  static final byte THROWN = 1;

  private static final String HOST = "127.0.0.1";
  private static final int CONNECT_TIMEOUT = 10000;
  private static final int PING_TIMEOUT = 10000;

  private static volatile P4ObjectBroker current;
  private static final ThreadLocal callUser = new ThreadLocal();
  private static final SecureRandom random = new SecureRandom();

  /** The exported objects. */
  public final ObjectManager objManager = new ObjectManager();
  /** Objects published by name (setInitialObject), found by resolveInitialReference. */
  public final Hashtable initObjects = new Hashtable();

  private final long id = random.nextLong();
  private volatile int serverId;
  private volatile boolean closed;
  private final Object listenLock = new Object();
  private final Object exportLock = new Object();
  private ServerSocket serverSocket;
  private int keyCounter;
  private int connectionCounter;
  private final Map idle = new Hashtable(); // "host:port" -> LinkedList of client Connections
  private final List connections = new ArrayList(); // open connections, both kinds
  private final Map sessions = new Hashtable(); // token -> user, for calls served here
  private final Map userTokens = new Hashtable(); // user -> token
  private final Map endpointSessions = new Hashtable(); // "host:port" -> token, for calls made
  private final ReferenceQueue leases = new ReferenceQueue();
  private final Set leaseRefs = new HashSet(); // LeaseRefs not yet collected
  private Thread releaser;

  private P4ObjectBroker(Properties settings) {
    configure(settings);
  }

  /** The JVM's broker, created (without a port yet) when there is none or it was closed. */
  public static P4ObjectBroker init() {
    P4ObjectBroker b = current;
    if (b != null && !b.closed) {
      return b; // without the class lock, which callers such as the agent hold around remote calls
    }
    synchronized (P4ObjectBroker.class) {
      if (current == null || current.closed) {
        current = new P4ObjectBroker(new Properties());
      }
      return current;
    }
  }

  /**
   * The JVM's broker with these settings: "SocketPort" (listen there now; a bind failure throws
   * InitializingException naming the BindException) and "ServerId" (server node id in the
   * references). An open broker keeps its port if it already listens.
   */
  public static synchronized P4ObjectBroker init(Properties settings) {
    if (current == null || current.closed) {
      current = new P4ObjectBroker(settings == null ? new Properties() : settings);
    } else if (settings != null) {
      current.configure(settings);
    }
    return current;
  }

  /** The JVM's broker (possibly closed), or null before the first init. */
  public static P4ObjectBroker getBroker() {
    return current;
  }

  /** User of the P4 call the current thread serves (from the naming login), or null. */
  public static String getCurrentCallUser() {
    return (String) callUser.get();
  }

  private void configure(Properties settings) {
    Object sid = settings.get("ServerId");
    if (sid != null) {
      serverId = Integer.parseInt(sid.toString().trim());
    }
    Object port = settings.get("SocketPort");
    if (port != null) {
      int p;
      try {
        p = Integer.parseInt(port.toString().trim());
      } catch (NumberFormatException e) {
        throw new InitializingException("Invalid P4 port '" + port + "'", e);
      }
      synchronized (listenLock) {
        if (serverSocket == null) {
          listen(p);
        }
      }
    }
  }

  /** The port this broker listens on (opening any free one if it does not listen yet). */
  public int getPort() {
    synchronized (listenLock) {
      if (serverSocket == null) {
        listen(0);
      }
      return serverSocket.getLocalPort();
    }
  }

  private void listen(int port) {
    if (closed) {
      throw new P4RuntimeException("The P4 broker is closed");
    }
    final ServerSocket ss;
    try {
      ss = new ServerSocket();
      ss.setReuseAddress(true);
      ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
    } catch (IOException e) {
      throw new InitializingException("Cannot open the P4 port " + port + " on " + HOST + ": " + e, e);
    }
    serverSocket = ss;
    Thread t = new Thread(new Runnable() {
      public void run() {
        acceptLoop(ss);
      }
    }, "P4 server " + ss.getLocalPort());
    t.setDaemon(true);
    t.start();
    P4Logger.trace("broker " + Long.toHexString(id) + " listens on " + HOST + ":" + ss.getLocalPort());
  }

  /** Stops listening, closes all connections and forgets all exported objects. */
  public void close() {
    closed = true;
    synchronized (listenLock) {
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException e) {
          // closing anyway
        }
      }
    }
    Connection[] all;
    synchronized (connections) {
      all = (Connection[]) connections.toArray(new Connection[0]);
      connections.clear();
    }
    for (int i = 0; i < all.length; i++) {
      all[i].close();
    }
    idle.clear();
    objManager.clear();
    initObjects.clear();
    sessions.clear();
    userTokens.clear();
    endpointSessions.clear();
  }

  // ---- export and references

  /** Exports the object through its p4_Skel skeleton (once per object) and returns the skeleton. */
  public P4RemoteObject loadObject(Remote obj) {
    if (obj instanceof P4RemoteObject) {
      return (P4RemoteObject) obj;
    }
    ObjectEntry e = export(obj);
    e.pinned = true;
    return e.skeleton;
  }

  /** Publishes an exported object under a name, for resolveInitialReference. */
  public void setInitialObject(String name, P4RemoteObject obj) {
    initObjects.put(name, obj);
  }

  ObjectEntry export(Remote impl) {
    ObjectEntry e = objManager.find(impl);
    if (e != null) {
      return e;
    }
    P4RemoteObject skel = newSkeleton(impl); // outside the locks: its constructor calls init()
    synchronized (exportLock) {
      e = objManager.find(impl);
      if (e != null) {
        return e;
      }
      int port = getPort();
      String key = Long.toHexString(id) + "." + (++keyCounter);
      RemoteObjectInfo info = new RemoteObjectInfo();
      info.key = key.getBytes(StandardCharsets.UTF_8);
      info.host = HOST;
      info.port = port;
      info.brokerId = id;
      info.server_id = serverId;
      info.interfaces = ((Skeleton) skel).getImplemntsObjects();
      info.className = impl.getClass().getName();
      skel.info = info;
      skel.setDelegate(impl);
      e = new ObjectEntry(key, impl, skel);
      objManager.add(e);
      P4Logger.trace("exported " + info);
      return e;
    }
  }

  private static P4RemoteObject newSkeleton(Remote impl) {
    for (Class c = impl.getClass(); c != null; c = c.getSuperclass()) {
      Class sk = ClassLoaderContext.loadClass(c.getName() + "p4_Skel", c.getClassLoader());
      if (sk != null && P4RemoteObject.class.isAssignableFrom(sk) && Skeleton.class.isAssignableFrom(sk)) {
        try {
          return (P4RemoteObject) sk.newInstance();
        } catch (Exception e) {
          throw new P4RuntimeException("Cannot create the P4 skeleton " + sk.getName(), e);
        }
      }
    }
    throw new P4RuntimeException("No P4 skeleton (<class>p4_Skel) for " + impl.getClass().getName());
  }

  /** A stub of the first interface of the reference that has an <interface>_Stub class. */
  Object toStub(RemoteObjectInfo info) {
    for (int i = 0; i < info.interfaces.length; i++) {
      Class sc = stubClass(info.interfaces[i], Thread.currentThread().getContextClassLoader());
      if (sc == null) {
        sc = stubClass(info.interfaces[i], P4ObjectBroker.class.getClassLoader());
      }
      if (sc != null) {
        return makeStub(sc, info);
      }
    }
    return info; // no stub class here; narrow() can still make one
  }

  private static Class stubClass(String iface, ClassLoader loader) {
    Class sc = ClassLoaderContext.loadClass(iface + "_Stub", loader);
    return sc != null && StubImpl.class.isAssignableFrom(sc) ? sc : null;
  }

  private StubImpl makeStub(Class stubClass, RemoteObjectInfo info) {
    StubImpl s;
    try {
      s = (StubImpl) stubClass.newInstance();
    } catch (Exception e) {
      throw new P4RuntimeException("Cannot create the P4 stub " + stubClass.getName(), e);
    }
    s.info = info.copy();
    s.broker = this;
    if (info.brokerId == id) {
      ObjectEntry e = objManager.get(info.keyString());
      s.isLocal = true;
      s.p4remote = e == null ? null : e.skeleton;
    }
    return s;
  }

  /**
   * The object as an instance of c: itself if it is one, else a c_Stub for the object it refers
   * to (a stub, a RemoteObjectInfo, a skeleton, or a Remote object, which is exported).
   */
  public Object narrow(Object o, Class c) {
    if (o == null || c == null || c.isInstance(o)) {
      return o;
    }
    RemoteObjectInfo info = null;
    if (o instanceof StubImpl) {
      info = ((StubImpl) o).info;
    } else if (o instanceof RemoteObjectInfo) {
      info = (RemoteObjectInfo) o;
    } else if (o instanceof P4RemoteObject) {
      info = ((P4RemoteObject) o).info;
    } else if (o instanceof Remote) {
      info = export((Remote) o).skeleton.info;
    }
    if (info == null) {
      throw new ClassCastException(o.getClass().getName() + " cannot be narrowed to " + c.getName());
    }
    Class sc = stubClass(c.getName(), c.getClassLoader());
    if (sc == null || !c.isAssignableFrom(sc)) {
      throw new ClassCastException("No P4 stub " + c.getName() + "_Stub for " + info);
    }
    return makeStub(sc, info);
  }

  /** Asks the broker at host:port for the object published under name; null if there is none. */
  public Object resolveInitialReference(String transport, String name, String host, int port) throws RemoteException {
    byte[][] reply = request(host, port, RESOLVE, name, new byte[0], new byte[0], CONNECT_TIMEOUT);
    Object o = read(reply[1]);
    if (reply[0][0] == THROWN) {
      throw new RemoteException("Cannot resolve " + name + " at " + host + ":" + port, (Throwable) o);
    }
    return o;
  }

  /** Whether the referenced object is still exported by its broker. */
  boolean ping(RemoteObjectInfo info) {
    if (info.brokerId == id) {
      return objManager.get(info.keyString()) != null;
    }
    try {
      byte[][] reply = request(info.host, info.port, PING, "", info.key, new byte[0], PING_TIMEOUT);
      return reply[0][0] == OK && Boolean.TRUE.equals(read(reply[1]));
    } catch (RemoteException e) {
      return false;
    }
  }

  // ---- reference counting

  /** A reference to info is being sent to another broker. */
  void addReference(RemoteObjectInfo info) {
    if (info.brokerId == id) {
      ObjectEntry e = objManager.get(info.keyString());
      if (e != null) {
        count(e, 1);
      }
    } else {
      try {
        request(info.host, info.port, ADDREF, "", info.key, new byte[0], PING_TIMEOUT); // forwarded
      } catch (RemoteException e) {
        P4Logger.trace(e);
      }
    }
  }

  private void count(ObjectEntry e, int n) {
    synchronized (e) {
      e.links += n;
      if (e.links <= 0 && !e.pinned) {
        objManager.deleteObject(e.skeleton);
        P4Logger.trace("released " + e.skeleton.info);
      }
    }
  }

  private static final class LeaseRef extends PhantomReference {
    final RemoteObjectInfo info;

    LeaseRef(Object lease, ReferenceQueue q, RemoteObjectInfo info) {
      super(lease, q);
      this.info = info.copy();
      this.info.lease = null;
    }
  }

  /** Gives a reference received from another broker a lease; its stubs share it. */
  RemoteObjectInfo lease(RemoteObjectInfo info) {
    if (info.brokerId == id || closed) {
      return info;
    }
    info.lease = new Object();
    synchronized (leaseRefs) {
      leaseRefs.add(new LeaseRef(info.lease, leases, info));
      if (releaser == null) {
        releaser = new Thread(new Runnable() {
          public void run() {
            releaseLoop();
          }
        }, "P4 release " + Long.toHexString(id));
        releaser.setDaemon(true);
        releaser.start();
      }
    }
    return info;
  }

  private void releaseLoop() {
    while (!closed) {
      LeaseRef r;
      try {
        r = (LeaseRef) leases.remove(1000);
      } catch (InterruptedException e) {
        return;
      }
      if (r == null) {
        continue;
      }
      synchronized (leaseRefs) {
        leaseRefs.remove(r);
      }
      try {
        request(r.info.host, r.info.port, RELEASE, "", r.info.key, new byte[0], PING_TIMEOUT);
      } catch (RemoteException e) {
        P4Logger.trace("cannot release " + r.info + ": " + e);
      }
    }
  }

  // ---- sessions (naming login)

  /** Starts a session for a user who logged in here; calls carrying the token run as that user. */
  public synchronized String createSession(String user) {
    String token = (String) userTokens.get(user);
    if (token == null) {
      token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
      sessions.put(token, user);
      userTokens.put(user, token);
    }
    return token;
  }

  /** Calls this broker makes to host:port carry the token from now on. */
  public void setSession(String host, int port, String token) {
    endpointSessions.put(host + ":" + port, token);
  }

  // ---- client side

  byte[][] request(String host, int port, int type, String name, byte[] key, byte[] payload, long timeout)
      throws RemoteException {
    String endpoint = host + ":" + port;
    String token = (String) endpointSessions.get(endpoint);
    for (int attempt = 0;; attempt++) {
      Connection c = null;
      boolean reused = false;
      synchronized (idle) {
        LinkedList free = (LinkedList) idle.get(endpoint);
        if (free != null && !free.isEmpty()) {
          c = (Connection) free.removeFirst();
          reused = true;
        }
      }
      try {
        if (c == null) {
          c = connect(host, port);
        }
        c.socket.setSoTimeout((int) Math.min(Math.max(timeout, 0), Integer.MAX_VALUE));
        c.out.writeInt(type);
        c.out.writeLong(id);
        c.out.writeUTF(token == null ? "" : token);
        c.out.writeUTF(name);
        writeBytes(c.out, key);
        writeBytes(c.out, payload);
        c.out.flush();
        byte status = c.in.readByte();
        byte[] data = readBytes(c.in);
        synchronized (idle) {
          LinkedList free = (LinkedList) idle.get(endpoint);
          if (free == null) {
            free = new LinkedList();
            idle.put(endpoint, free);
          }
          free.addLast(c);
        }
        return new byte[][] {{status}, data};
      } catch (IOException e) {
        if (c != null) {
          drop(c);
        }
        if (reused && attempt == 0 && !(e instanceof SocketTimeoutException)) {
          continue; // a pooled connection the other side had closed: once more on a new one
        }
        throw new P4BaseConnectionException("P4 request to " + endpoint + " failed: " + e, e);
      }
    }
  }

  private Connection connect(String host, int port) throws IOException {
    InetAddress[] addresses = InetAddress.getAllByName(host);
    IOException last = null;
    for (int i = 0; i < addresses.length; i++) {
      Socket s = new Socket();
      try {
        s.connect(new InetSocketAddress(addresses[i], port), CONNECT_TIMEOUT);
        return track(new Connection(s, nextConnectionId(), "client", host, port));
      } catch (IOException e) {
        last = e;
        s.close();
      }
    }
    throw last;
  }

  private synchronized int nextConnectionId() {
    return ++connectionCounter;
  }

  private Connection track(Connection c) {
    synchronized (connections) {
      if (closed) {
        c.close();
      } else {
        connections.add(c);
      }
    }
    return c;
  }

  private void drop(Connection c) {
    c.close();
    synchronized (connections) {
      connections.remove(c);
    }
  }

  // ---- server side

  private void acceptLoop(ServerSocket ss) {
    while (!ss.isClosed()) {
      try {
        final Connection c = track(new Connection(ss.accept(), nextConnectionId(), "server",
            HOST, ss.getLocalPort()));
        Thread t = new Thread(new Runnable() {
          public void run() {
            serve(c);
          }
        }, "P4 connection " + c.id);
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!ss.isClosed()) {
          P4Logger.trace(e);
        }
      }
    }
  }

  private void serve(Connection c) {
    try {
      while (!c.isClosed()) {
        int type;
        try {
          type = c.in.readInt();
        } catch (EOFException e) {
          break;
        }
        long caller = c.in.readLong();
        String token = c.in.readUTF();
        String name = c.in.readUTF();
        byte[] key = readBytes(c.in);
        byte[] payload = readBytes(c.in);
        byte[][] reply = handle(type, caller, token, name, new String(key, StandardCharsets.UTF_8), payload);
        c.out.writeByte(reply[0][0]);
        writeBytes(c.out, reply[1]);
        c.out.flush();
      }
    } catch (IOException e) {
      if (!closed) {
        P4Logger.trace(e);
      }
    } finally {
      drop(c);
    }
  }

  private byte[][] handle(int type, long caller, String token, String name, String key, byte[] payload) {
    Thread thread = Thread.currentThread();
    ClassLoader oldLoader = thread.getContextClassLoader();
    try {
      if (type == RESOLVE) {
        return new byte[][] {{OK}, write(initObjects.get(name), caller)};
      }
      if (type == PING) {
        return new byte[][] {{OK}, write(Boolean.valueOf(objManager.get(key) != null), caller)};
      }
      ObjectEntry e = objManager.get(key);
      if (type == ADDREF || type == RELEASE) {
        if (e != null) {
          count(e, type == ADDREF ? 1 : -1);
        }
        return new byte[][] {{OK}, write(null, caller)};
      }
      if (e == null) {
        throw new NoSuchObjectException("No P4 object " + key + " in the broker at " + HOST + ":" + getPort());
      }
      Skeleton skel = (Skeleton) e.skeleton;
      Operation[] ops = skel.getOperations();
      int op = -1;
      for (int i = 0; i < ops.length && op < 0; i++) {
        if (ops[i].getOperation().equals(name)) {
          op = i;
        }
      }
      if (op < 0) {
        throw new P4RuntimeException("Operation " + name + " is not in " + skel.getClass().getName());
      }
      e.count(name);
      ClassLoader l = e.impl.getClass().getClassLoader();
      if (l != null) {
        thread.setContextClassLoader(l);
      }
      callUser.set(token.length() == 0 ? null : sessions.get(token));
      Dispatch d = new Dispatch(this, payload, caller);
      skel.dispatch(e.impl, d, op);
      return new byte[][] {{OK}, d.result()};
    } catch (Throwable t) {
      P4Logger.trace("call " + name + " on " + key + " threw " + t);
      return new byte[][] {{THROWN}, writeThrowable(t, caller)};
    } finally {
      callUser.remove();
      thread.setContextClassLoader(oldLoader);
    }
  }

  private byte[] write(Object o, long destination) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    P4ObjectOutput out = new P4ObjectOutput(b, this, destination);
    out.writeObject(o);
    out.flush();
    return b.toByteArray();
  }

  private byte[] writeThrowable(Throwable t, long destination) {
    try {
      return write(t, destination);
    } catch (Throwable notSerializable) {
      P4RuntimeException r = new P4RuntimeException(t.toString() + " (not serializable: " + notSerializable + ")");
      r.setStackTrace(t.getStackTrace());
      try {
        return write(r, destination);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private Object read(byte[] data) throws RemoteException {
    try {
      return new P4ObjectInput(new ByteArrayInputStream(data), this).readObject();
    } catch (Exception e) {
      throw new java.rmi.UnmarshalException("Cannot read a P4 reply", e);
    }
  }

  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b.length);
    out.write(b);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0) {
      throw new IOException("Bad P4 frame length " + n);
    }
    byte[] b = new byte[n];
    in.readFully(b);
    return b;
  }

  // ---- project-facing helpers

  /** The exception for a P4 error key; callers cast it to P4RuntimeException. */
  public Exception getException(int type, String key, Throwable cause) {
    String text;
    if ("p4_0011".equals(key)) {
      text = "Unexpected exception in a P4 call";
    } else if ("p4_0020".equals(key)) {
      text = "The remote object is not available";
    } else if ("p4_0022".equals(key)) {
      text = "No such method in the remote object";
    } else if ("p4_0024".equals(key)) {
      text = "The method of the remote object cannot be accessed";
    } else if ("p4_0026".equals(key)) {
      text = "The remote method threw an undeclared exception";
    } else {
      text = "P4 error";
    }
    return new P4RuntimeException(key + ": " + text + (cause == null ? "" : ": " + cause), cause);
  }

  public void log(String message, int level) {
    P4Logger.trace(message);
  }

  public void log(Throwable t, int level) {
    P4Logger.trace(t);
  }

  /** Runs the call with the class loader of the called object; returns what to restore. */
  public Object applyExecContextState(Remote target) {
    Thread t = Thread.currentThread();
    ClassLoader[] old = {t.getContextClassLoader()};
    ClassLoader l = target == null ? null : target.getClass().getClassLoader();
    if (l != null) {
      t.setContextClassLoader(l);
    }
    return old;
  }

  /** Restores what applyExecContextState returned; null (nothing applied) does nothing. */
  public void setExecContextState(Object state) {
    if (state instanceof ClassLoader[]) {
      Thread.currentThread().setContextClassLoader(((ClassLoader[]) state)[0]);
    }
  }

  public P4MonitorInterface getMonitor() {
    return new P4MonitorInterface() {
      public String getORBHost() {
        return HOST;
      }

      public int getORBPort() {
        synchronized (listenLock) {
          return serverSocket == null ? -1 : serverSocket.getLocalPort();
        }
      }

      public boolean isClient() {
        return getORBPort() < 0;
      }

      public boolean isClient2() {
        return isClient();
      }

      public ConnectionObject[] listConnections() {
        Connection[] all;
        synchronized (connections) {
          all = (Connection[]) connections.toArray(new Connection[0]);
        }
        ConnectionObject[] r = new ConnectionObject[all.length];
        for (int i = 0; i < all.length; i++) {
          r[i] = new ConnectionObject(all[i].id, all[i].host, all[i].port, all[i].type, all[i].isAlive());
        }
        return r;
      }

      public MonitorObject[] listRemoteObjects() {
        ObjectEntry[] all = objManager.getEntries();
        MonitorObject[] r = new MonitorObject[all.length];
        for (int i = 0; i < all.length; i++) {
          RemoteObjectInfo info = all[i].skeleton.info;
          List stats = new ArrayList();
          synchronized (all[i]) {
            stats.addAll(all[i].connectionStatistics.entrySet());
          }
          r[i] = new MonitorObject(info.toString(), String.valueOf(all[i].impl), i, all[i].links,
              info.interfaces, stats.toArray());
        }
        return r;
      }
    };
  }

  public String toString() {
    return "P4ObjectBroker " + Long.toHexString(id) + (closed ? " (closed)" : "");
  }
}
