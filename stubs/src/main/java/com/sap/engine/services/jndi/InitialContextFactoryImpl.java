// Stand-in for the engine naming's InitialContext factory: the local naming tree, or the one of the engine at PROVIDER_URL over P4.
package com.sap.engine.services.jndi;

import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.services.jndi.implclient.ClientContext;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Without Context.PROVIDER_URL the context is on this JVM's NamingServer. With it (host:port, an
 * optional scheme:// before it and anything after a '/', ';' or ',' are ignored) the naming
 * service published by the P4 broker at host:port is used. SECURITY_PRINCIPAL and
 * SECURITY_CREDENTIALS log in at once: a wrong password fails here with a NoPermissionException
 * whose root cause is a BaseLoginException. Without SECURITY_PRINCIPAL, a CallbackHandler under
 * {@value #CALLBACK_HANDLER} is asked (HttpGetterCallback CERTIFICATE) for the client certificate
 * chain, which is sent at login: the engine logs in the user that certificate is assigned to, and
 * an unknown certificate fails as a wrong password does; a handler that gives no chain leaves the
 * login anonymous. Other keys ("Replicate", "domain", transport settings) are kept in the
 * environment and change nothing.
 */
public class InitialContextFactoryImpl implements InitialContextFactory {

  /** The environment key of the client's login CallbackHandler. */
  public static final String CALLBACK_HANDLER = "sap.security.callback.handler";

  public Context getInitialContext(Hashtable environment) throws NamingException {
    Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
    Object url = env.get(Context.PROVIDER_URL);
    Object user = env.get(Context.SECURITY_PRINCIPAL);
    Object password = env.get(Context.SECURITY_CREDENTIALS);
    String u = user == null ? null : user.toString();
    String p = password == null ? null : password instanceof char[] ? new String((char[]) password) : password.toString();

    X509Certificate[] chain = u == null ? clientCertificate(env.get(CALLBACK_HANDLER)) : null;

    RemoteNaming naming = url == null ? NamingServer.getInstance() : connect(url.toString());
    try {
      String token;
      if (chain != null) {
        String[] login = naming.loginByCertificate(chain);
        u = login[0];
        token = login[1];
      } else {
        token = naming.login(u, p);
      }
      if (naming instanceof StubImpl && token.length() > 0) {
        StubImpl stub = (StubImpl) naming;
        P4ObjectBroker.init().setSession(stub.info.host, stub.info.port, token);
      }
    } catch (RemoteException e) {
      throw failed("Cannot log in at " + url, e);
    }
    return new ClientContext(naming, "", env, u);
  }

  /** The chain the handler gives for an HttpGetterCallback CERTIFICATE; null without one. */
  private static X509Certificate[] clientCertificate(Object handler) throws NamingException {
    if (!(handler instanceof CallbackHandler)) {
      return null;
    }
    HttpGetterCallback callback = new HttpGetterCallback(HttpGetterCallback.CERTIFICATE, "client certificate");
    try {
      ((CallbackHandler) handler).handle(new Callback[] {callback});
    } catch (IOException | UnsupportedCallbackException e) {
      ConfigurationException c = new ConfigurationException("The login callback handler failed: " + e);
      c.setRootCause(e);
      throw c;
    }
    Object value = callback.getValue();
    return value instanceof X509Certificate[] && ((X509Certificate[]) value).length > 0 ? (X509Certificate[]) value : null;
  }

  private static RemoteNaming connect(String url) throws NamingException {
    String u = url.trim();
    int scheme = u.indexOf("://");
    if (scheme >= 0) {
      u = u.substring(scheme + 3);
    }
    for (int i = 0; i < u.length(); i++) {
      char c = u.charAt(i);
      if (c == '/' || c == ';' || c == ',') {
        u = u.substring(0, i);
        break;
      }
    }
    int colon = u.lastIndexOf(':');
    int port = -1;
    if (colon > 0) {
      try {
        port = Integer.parseInt(u.substring(colon + 1).trim());
      } catch (NumberFormatException e) {
        port = -1;
      }
    }
    if (port <= 0 || port > 65535) {
      throw new ConfigurationException("Provider URL '" + url + "' is not host:port");
    }
    String host = u.substring(0, colon).trim();
    Object o;
    try {
      o = P4ObjectBroker.init().resolveInitialReference("None", NamingServer.INITIAL_NAME, host, port);
    } catch (RemoteException e) {
      throw failed("Cannot reach the naming service at " + host + ":" + port, e);
    }
    if (o == null) {
      throw new ServiceUnavailableException("No naming service at " + host + ":" + port);
    }
    return (RemoteNaming) P4ObjectBroker.init().narrow(o, RemoteNaming.class);
  }

  private static NamingException failed(String message, RemoteException e) {
    CommunicationException c = new CommunicationException(message + ": " + e.getMessage());
    c.setRootCause(e);
    return c;
  }
}
