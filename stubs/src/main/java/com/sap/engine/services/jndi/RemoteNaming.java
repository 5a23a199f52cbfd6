// Stand-in part of the engine's naming: the operations on the naming tree that a remote InitialContext sends over P4.
package com.sap.engine.services.jndi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.NamingException;

/**
 * Paths are names relative to the root, components separated by '/'. A subcontext is returned
 * as a NamingServer.ContextRef.
 */
public interface RemoteNaming extends Remote {

  /** Checks the user (null = anonymous) and returns the session token for later calls. */
  String login(String user, String password) throws NamingException, RemoteException;

  /** Logs in as the user the chain's client certificate (the first) is assigned to: {user, session token}. */
  String[] loginByCertificate(X509Certificate[] chain) throws NamingException, RemoteException;

  Object lookup(String path) throws NamingException, RemoteException;

  void bind(String path, Object obj, boolean rebind) throws NamingException, RemoteException;

  void unbind(String path) throws NamingException, RemoteException;

  /** Entries {name, class name, object or null} of the context at path. */
  List list(String path, boolean withObjects) throws NamingException, RemoteException;

  void createSubcontext(String path) throws NamingException, RemoteException;

  void destroySubcontext(String path) throws NamingException, RemoteException;
}
