// Stand-in for the landscape directory client's HTTP transport: posts WBEMCall objects to the directory stand-in with basic authentication.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.wbem.exception.CIMException;
import com.tssap.dtr.client.lib.protocol.Connection;
import com.tssap.dtr.client.lib.protocol.URL;
import com.tssap.dtr.client.lib.protocol.session.SessionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class WBEMHttpRequestSender implements WBEMRequestSender {

  private static final int TIMEOUT_MS = 60000;

  private final URL mm_url;
  private final String mm_protocol;
  private final String mm_host;
  private final int mm_port;
  private final String mm_user;
  private final String mm_password;
  private Connection mm_connection;

  /** url is the server's base URL, http://host:port, as WBEMClientFactory.newHttpURL builds it. */
  public WBEMHttpRequestSender(URL url, String user, String password) throws CIMException {
    mm_url = url;
    java.net.URL parsed;
    try {
      parsed = new java.net.URL(url.toString());
    } catch (IOException e) {
      throw new CIMException("bad directory URL " + url, e);
    }
    mm_protocol = parsed.getProtocol();
    mm_host = parsed.getHost();
    mm_port = parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort();
    mm_user = user;
    mm_password = password;
  }

  /**
   * The HTTP client connection for this sender's server and user (callers read protocol, host,
   * port and credentials from it); the calls themselves go through HttpURLConnection.
   */
  public synchronized Connection getConnection() {
    if (mm_connection == null) {
      try {
        mm_connection = new Connection(mm_url.toString(), new SessionContext(mm_user, mm_password));
      } catch (Exception e) {
        throw new IllegalStateException("cannot open a connection to " + mm_url + ": " + e, e);
      }
    }
    return mm_connection;
  }

  private java.net.URL endpoint(String path) throws IOException {
    return new java.net.URL(mm_protocol, mm_host, mm_port, path);
  }

  /**
   * Each call is one POST of a Java-serialized WBEMCall, answered by a serialized Reply, whereas a
   * WBEM client speaks CIM-XML over HTTP as the DMTF operations standard sets it out; this sender
   * can therefore talk only to a server that reads WBEMCall objects.
   */
  public Object send(String operation, Object[] arguments) throws CIMException {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) endpoint(WBEMCall.CALL_PATH).openConnection();
      c.setConnectTimeout(TIMEOUT_MS);
      c.setReadTimeout(TIMEOUT_MS);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", WBEMCall.CONTENT_TYPE);
      String credentials = (mm_user == null ? "" : mm_user) + ":" + (mm_password == null ? "" : mm_password);
      c.setRequestProperty("Authorization", "Basic "
          + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(Charset.forName("UTF-8"))));
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      WBEMCall.write(new WBEMCall(operation, arguments), body);
      c.setFixedLengthStreamingMode(body.size());
      OutputStream out = c.getOutputStream();
      body.writeTo(out);
      out.close();
      int status = c.getResponseCode();
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new CIMException(CIMException.CIM_ERR_ACCESS_DENIED,
            "access denied for user '" + mm_user + "' at " + mm_url + " (HTTP " + status + ")");
      }
      if (status != HttpURLConnection.HTTP_OK) {
        throw new CIMException("directory call " + operation + " failed at " + mm_url + " (HTTP " + status + ")", null);
      }
      InputStream in = c.getInputStream();
      WBEMCall.Reply reply;
      try {
        reply = (WBEMCall.Reply) WBEMCall.read(in);
      } finally {
        in.close();
      }
      if (reply.getError() != null) {
        throw reply.getError();
      }
      return reply.getResult();
    } catch (CIMException e) {
      throw e;
    } catch (Exception e) {
      throw new CIMException("directory call " + operation + " to " + mm_url + " failed: " + e, e);
    } finally {
      if (c != null) {
        c.disconnect();
      }
    }
  }

  public void ping() throws CIMException {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) endpoint(WBEMCall.PING_PATH).openConnection();
      c.setConnectTimeout(TIMEOUT_MS);
      c.setReadTimeout(TIMEOUT_MS);
      c.getResponseCode();
    } catch (IOException e) {
      throw new CIMException("directory server " + mm_url + " not reachable: " + e, e);
    } finally {
      if (c != null) {
        c.disconnect();
      }
    }
  }

  public String toString() {
    return mm_protocol + "://" + mm_host + ":" + mm_port + " (user " + mm_user + ")";
  }
}
