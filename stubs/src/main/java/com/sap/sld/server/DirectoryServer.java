// Stand-in for the landscape directory server: an HTTP server on loopback taking data-supplier posts and answering the WBEM client's calls from its store.
package com.sap.sld.server;

import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.client.WBEMCall;
import com.sap.sld.api.wbem.exception.CIMException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.w3c.dom.Document;

/**
 * Paths: POST /sld/ds takes a data-supplier document (DataSupplierImport); POST /cim/call takes
 * a WBEMCall; GET /cim/ping answers anyone. The first two need HTTP basic authentication by one
 * of the configured users, else 401.
 * <p>
 * Settings, as key=value arguments or system properties "sld.server.KEY":
 * <ul>
 * <li>port: TCP port on 127.0.0.1 (0 or missing: any free port; the port is printed)</li>
 * <li>users: user:password[,user:password...], or @file of user=password lines (required)</li>
 * <li>data: the store file (default cimstore-127.0.0.1-PORT.ser in the working directory)</li>
 * <li>model: the CIM model version reported to clients (default 1.5.26; empty: no model loaded)</li>
 * <li>arrays: property names stored as arrays from data-supplier posts (default OperationalStatus,Roles)</li>
 * <li>import: data-supplier XML files (comma separated) applied at start, e.g. a managing system</li>
 * </ul>
 * Runs until the process ends.
 */
public class DirectoryServer {

  public static final String DS_PATH = "/sld/ds";
  public static final String NAMESPACE = "default";

  private final int mm_requestedPort;
  private final File mm_dataFile;
  private final Map<String, String> mm_users;
  private final String mm_modelVersion;
  private final List<ElementName> mm_arrayProperties;

  private HttpServer mm_http;
  private ExecutorService mm_executor;
  private InstanceStore mm_store;
  private DataSupplierImport mm_import;

  /** dataFile null: named after host and port, in the working directory. */
  public DirectoryServer(int port, File dataFile, Map<String, String> users, String modelVersion,
      List<ElementName> arrayProperties) {
    mm_requestedPort = port;
    mm_dataFile = dataFile;
    mm_users = new HashMap<String, String>(users);
    mm_modelVersion = modelVersion == null ? "" : modelVersion.trim();
    mm_arrayProperties = new ArrayList<ElementName>(arrayProperties);
  }

  public synchronized void start() throws IOException {
    // The server binds only to the loopback address, so only processes on this host can reach it,
    // whereas a directory server answers over the network.
    InetAddress loopback = InetAddress.getLoopbackAddress();
    mm_http = HttpServer.create(new InetSocketAddress(loopback, mm_requestedPort), 50);
    File data = mm_dataFile != null ? mm_dataFile
        : new File("cimstore-" + loopback.getHostAddress() + "-" + getPort() + ".ser");
    mm_store = new InstanceStore(data);
    mm_import = new DataSupplierImport(mm_store, mm_arrayProperties);
    mm_http.createContext(DS_PATH, new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        handleDataSupplier(ex);
      }
    });
    mm_http.createContext(WBEMCall.CALL_PATH, new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        handleCall(ex);
      }
    });
    mm_http.createContext(WBEMCall.PING_PATH, new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().close();
        answer(ex, 200, "directory stand-in up\n");
      }
    });
    mm_executor = Executors.newFixedThreadPool(4);
    mm_http.setExecutor(mm_executor);
    mm_http.start();
    log("listening on http://" + loopback.getHostAddress() + ":" + getPort() + ", store " + data.getAbsolutePath()
        + " (" + mm_store.size() + " instances), model " + (mm_modelVersion.length() == 0 ? "none" : mm_modelVersion));
  }

  public synchronized void stop() {
    if (mm_http != null) {
      mm_http.stop(0);
      mm_executor.shutdownNow();
      mm_http = null;
    }
  }

  public int getPort() {
    return mm_http.getAddress().getPort();
  }

  public InstanceStore getStore() {
    return mm_store;
  }

  /** Applies a data-supplier XML file to the store; returns the number of instances written. */
  public int importFile(File xml) throws Exception {
    InputStream in = new FileInputStream(xml);
    try {
      Document doc = DataSupplierImport.parse(in);
      synchronized (mm_store) {
        int n = mm_import.apply(doc);
        mm_store.saveIfChanged();
        return n;
      }
    } finally {
      in.close();
    }
  }

  // ---- HTTP ----

  private static void log(String line) {
    System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [directory] " + line);
  }

  private static void answer(HttpExchange ex, int status, String text) throws IOException {
    byte[] b = text.getBytes(Charset.forName("UTF-8"));
    ex.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    OutputStream out = ex.getResponseBody();
    out.write(b);
    out.close();
  }

  /** The authenticated user, or null after answering 401. */
  private String authenticate(HttpExchange ex) throws IOException {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      try {
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), Charset.forName("UTF-8"));
        int colon = pair.indexOf(':');
        if (colon > 0) {
          String user = pair.substring(0, colon);
          String expected = mm_users.get(user);
          if (expected != null && expected.equals(pair.substring(colon + 1))) {
            return user;
          }
          log(ex.getRequestURI().getPath() + ": wrong password or unknown user '" + user + "'");
        }
      } catch (IllegalArgumentException e) {
        // not base64: refused below
      }
    }
    drain(ex);
    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"directory\"");
    answer(ex, 401, "authentication required\n");
    return null;
  }

  private static void drain(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    byte[] buf = new byte[4096];
    while (in.read(buf) >= 0) {
      // discard
    }
    in.close();
  }

  private static byte[] body(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
    if (enc != null && enc.trim().equalsIgnoreCase("gzip")) {
      in = new GZIPInputStream(in);
    } else if (enc != null && enc.trim().equalsIgnoreCase("deflate")) {
      in = new InflaterInputStream(in);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) >= 0;) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  private static boolean exactPath(HttpExchange ex, String path) {
    String p = ex.getRequestURI().getPath();
    return p.equals(path) || p.equals(path + "/");
  }

  private void handleDataSupplier(HttpExchange ex) throws IOException {
    try {
      if (!exactPath(ex, DS_PATH)) {
        drain(ex);
        answer(ex, 404, "no such path\n");
        return;
      }
      if (!"POST".equals(ex.getRequestMethod())) {
        drain(ex);
        answer(ex, 405, "POST a data-supplier document\n");
        return;
      }
      String user = authenticate(ex);
      if (user == null) {
        return;
      }
      byte[] xml = body(ex);
      Document doc;
      try {
        doc = DataSupplierImport.parse(new java.io.ByteArrayInputStream(xml));
      } catch (Exception e) {
        log("data supplier post from " + user + " is not well-formed XML: " + e);
        answer(ex, 400, "not well-formed XML: " + e.getMessage() + "\n");
        return;
      }
      int n;
      synchronized (mm_store) {
        try {
          n = mm_import.apply(doc);
        } finally {
          mm_store.saveIfChanged();
        }
      }
      log("data supplier post from " + user + ": " + n + " instances written ("
          + doc.getDocumentElement().getAttribute("supplier_name") + ")");
      answer(ex, 200, "OK " + n + " instances\n");
    } catch (CIMException e) {
      log("data supplier post refused: " + e.getMessage());
      answer(ex, 400, e.getMessage() + "\n");
    } catch (Exception e) {
      log("data supplier post failed: " + e);
      answer(ex, 500, e + "\n");
    }
  }

  private void handleCall(HttpExchange ex) throws IOException {
    try {
      if (!exactPath(ex, WBEMCall.CALL_PATH) || !"POST".equals(ex.getRequestMethod())) {
        drain(ex);
        answer(ex, 404, "POST calls to " + WBEMCall.CALL_PATH + "\n");
        return;
      }
      if (authenticate(ex) == null) {
        return;
      }
      WBEMCall call;
      try {
        call = (WBEMCall) WBEMCall.read(new java.io.ByteArrayInputStream(body(ex)));
      } catch (Exception e) {
        answer(ex, 400, "not a call: " + e + "\n");
        return;
      }
      WBEMCall.Reply reply;
      synchronized (mm_store) {
        try {
          reply = new WBEMCall.Reply(dispatch(call.getOperation(), call.getArguments()), null);
        } catch (CIMException e) {
          reply = new WBEMCall.Reply(null, e);
        } catch (RuntimeException e) {
          reply = new WBEMCall.Reply(null, new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER,
              "bad call " + call.getOperation() + ": " + e));
        } finally {
          mm_store.saveIfChanged();
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      WBEMCall.write(reply, out);
      ex.getResponseHeaders().set("Content-Type", WBEMCall.CONTENT_TYPE);
      ex.sendResponseHeaders(200, out.size());
      OutputStream o = ex.getResponseBody();
      out.writeTo(o);
      o.close();
    } catch (Exception e) {
      log("call failed: " + e);
      answer(ex, 500, e + "\n");
    }
  }

  private Object dispatch(String op, Object[] a) throws CIMException {
    InstanceStore s = mm_store;
    // State is always "started" and the namespace always "default", whatever the store holds,
    // while a directory server reports its actual state and namespace. Only the model version
    // follows the setting, and an empty one makes the level-5 check in WBEMClientUtil fail.
    if (WBEMCall.OP_SERVER_INFO.equals(op)) {
      Properties info = new Properties();
      info.setProperty("state", "started");
      info.setProperty("namespace", NAMESPACE);
      info.setProperty("modelVersion", mm_modelVersion);
      return info;
    } else if ("exists".equals(op)) {
      return Boolean.valueOf(s.exists((CIMReference) a[0]));
    } else if ("getInstance".equals(op)) {
      return s.getInstance((CIMReference) a[0], ((Boolean) a[1]).booleanValue(), (ElementName[]) a[2]);
    } else if ("enumerateInstances".equals(op)) {
      return s.enumerateInstances((ElementName) a[0], ((Boolean) a[1]).booleanValue(), (ElementName[]) a[2]);
    } else if ("associators".equals(op)) {
      return s.associators((CIMReference) a[0], (ElementName) a[1], (ElementName) a[2], (ElementName) a[3],
          (ElementName) a[4], ((Boolean) a[5]).booleanValue(), (ElementName[]) a[6]);
    } else if ("references".equals(op)) {
      return s.references((CIMReference) a[0], (ElementName) a[1], (ElementName) a[2],
          ((Boolean) a[3]).booleanValue(), (ElementName[]) a[4]);
    } else if ("createInstance".equals(op)) {
      return s.createInstance((CIMInstance) a[0], "WBEM");
    } else if ("modifyInstance".equals(op)) {
      s.modifyInstance((CIMReference) a[0], (CIMInstance) a[1], (ElementName[]) a[2]);
      return null;
    } else if ("setProperty".equals(op)) {
      s.setProperty((CIMReference) a[0], (ElementName) a[1], (String) a[2]);
      return null;
    } else if ("deleteInstance".equals(op)) {
      s.deleteInstance((CIMReference) a[0]);
      return null;
    }
    throw new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "operation " + op + " not supported");
  }

  // ---- main ----

  private static String setting(Map<String, String> args, String key, String dflt) {
    String v = args.get(key);
    if (v == null) {
      v = System.getProperty("sld.server." + key);
    }
    return v == null ? dflt : v;
  }

  static Map<String, String> parseUsers(String spec) throws IOException {
    Map<String, String> users = new HashMap<String, String>();
    if (spec.startsWith("@")) {
      Properties p = new Properties();
      InputStream in = new FileInputStream(spec.substring(1));
      try {
        p.load(in);
      } finally {
        in.close();
      }
      for (String u : p.stringPropertyNames()) {
        users.put(u, p.getProperty(u));
      }
    } else {
      for (String pair : spec.split(",")) {
        int colon = pair.indexOf(':');
        if (colon > 0) {
          users.put(pair.substring(0, colon).trim(), pair.substring(colon + 1));
        }
      }
    }
    return users;
  }

  public static void main(String[] argv) throws Exception {
    Map<String, String> args = new HashMap<String, String>();
    for (String a : argv) {
      int eq = a.indexOf('=');
      if (eq <= 0) {
        System.err.println("usage: DirectoryServer port=N users=user:pwd[,user:pwd]|@file [data=FILE] "
            + "[model=1.5.26] [arrays=OperationalStatus,Roles] [import=a.xml,b.xml]"
            + " (or system properties sld.server.KEY)");
        System.exit(2);
      }
      args.put(a.substring(0, eq), a.substring(eq + 1));
    }
    Map<String, String> users = parseUsers(setting(args, "users", ""));
    if (users.isEmpty()) {
      System.err.println("no users: give users=user:password[,...] or -Dsld.server.users=...");
      System.exit(2);
    }
    List<ElementName> arrays = new ArrayList<ElementName>();
    for (String n : setting(args, "arrays", "OperationalStatus,Roles").split(",")) {
      if (n.trim().length() > 0) {
        arrays.add(new ElementName(n.trim()));
      }
    }
    String data = setting(args, "data", null);
    final DirectoryServer server = new DirectoryServer(Integer.parseInt(setting(args, "port", "0").trim()),
        data == null ? null : new File(data), users, setting(args, "model", "1.5.26"), arrays);
    server.start();
    for (String f : setting(args, "import", "").split(",")) {
      if (f.trim().length() > 0) {
        log("imported " + f.trim() + ": " + server.importFile(new File(f.trim())) + " instances");
      }
    }
    Runtime.getRuntime().addShutdownHook(new Thread("directory-stop") {
      public void run() {
        server.stop();
      }
    });
  }
}
