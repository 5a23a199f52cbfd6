// Stand-in for the engine naming's InitialContext factory: the local naming tree, or the one of the engine at PROVIDER_URL over P4.
package com.sap.engine.services.jndi;

import com.sap.engine.services.jndi.implclient.ClientContext;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.StubImpl;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.spi.InitialContextFactory;

/**
 * Without Context.PROVIDER_URL the context is on this JVM's NamingServer. With it (host:port, an
 * optional scheme:// before it and anything after a '/', ';' or ',' are ignored) the naming
 * service published by the P4 broker at host:port is used. SECURITY_PRINCIPAL and
 * SECURITY_CREDENTIALS log in at once: a wrong password fails here with a NoPermissionException
 * whose root cause is a BaseLoginException. Other keys ("Replicate", "domain", transport
 * settings) are kept in the environment and change nothing.
 */
public class InitialContextFactoryImpl implements InitialContextFactory {

  public Context getInitialContext(Hashtable environment) throws NamingException {
    Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
    Object url = env.get(Context.PROVIDER_URL);
    Object user = env.get(Context.SECURITY_PRINCIPAL);
    Object password = env.get(Context.SECURITY_CREDENTIALS);
    String u = user == null ? null : user.toString();
    String p = password == null ? null : password instanceof char[] ? new String((char[]) password) : password.toString();

    RemoteNaming naming = url == null ? NamingServer.getInstance() : connect(url.toString());
    try {
      String token = naming.login(u, p);
      if (naming instanceof StubImpl && token.length() > 0) {
        StubImpl stub = (StubImpl) naming;
        P4ObjectBroker.init().setSession(stub.info.host, stub.info.port, token);
      }
    } catch (RemoteException e) {
      throw failed("Cannot log in at " + url, e);
    }
    return new ClientContext(naming, "", env, u);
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
