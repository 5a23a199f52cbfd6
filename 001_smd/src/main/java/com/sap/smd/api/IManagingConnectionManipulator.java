/*
 * Remote interface for inspecting and changing how an agent connects to its managing server. This
 * covers protocol, host and port, SSL libraries, configuration and SLD settings sent as remote
 * files, credentials, router route, authentication type and payload encryption keys. The constants
 * give protocol codes, keys for connection Properties and authentication type names. Interface
 * fields are implicitly public static final and are set once, when the interface is initialized.
 */
package com.sap.smd.api;

import com.sap.smd.api.io.IRemoteFile;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

public abstract interface IManagingConnectionManipulator extends Remote
{
  /**
   * Relative path ./lib/iaik, resolved against the JVM working directory when used; the separators
   * come from File.separator, so the path fits the host platform.
   */
  public final static File LIB_IAIK_FILE = new File(new StringBuffer().append(".").append(File.separator).
    append("lib").append(File.separator).append("iaik").toString());

  /**
   * File names of five jar libraries, with no directory part.
   */
  public final static String[] IAAK_LIBS = new String[] {"iaik_jce.jar", "iaik_jsse.jar", "iaik_smime.jar", "iaik_ssl.jar", "w3c_http.jar"};
  /**
   * Protocol codes are distinct ints; -1 marks an unrecognized protocol, and no constant uses 2.
   */
  public final static int PROTOCOL_UNKNOWN = -1;
  /**
   * Codes 0, 1 and 3 are the old-syntax variants; 4 through 12 are the newer forms.
   */
  public final static int P4_DISP_OLD_SYNTAX = 0;

  public final static int P4_DISP_SSL_OLD_SYNTAX = 1;

  public final static int MSG_SERV_OLD_SYNTAX = 3;

  public final static int P4_DISP_SSL = 4;

  public final static int P4_DISP = 5;

  public final static int MSG_SERV_P4 = 6;

  public final static int MSG_SERV_P4S = 7;

  public final static int MSG_SERV_P4HTTP = 8;

  public final static int MSG_SERV_SSL_P4 = 9;

  public final static int MSG_SERV_SSL_P4S = 10;

  public final static int MSG_SERV_SSL_P4HTTP = 11;

  public final static int P4_DISP_HTTP = 12;

  /**
   * Keys, e.g. "host" and "port", for connection settings held in Properties.
   */
  public final static String PROP_PROTOCOL = "protocol";

  public final static String PROP_HOSTNAME = "host";

  public final static String PROP_HOSTPORT = "port";

  public final static String PROP_USER = "user";

  public final static String PROP_PWD = "pwd";

  public final static String PROP_CREDENTIALS_UPDATE = "credentials.update";

  public final static String PROP_AGENT_NAME = "agent.name";

  public final static String PROP_AGENT_CAPTION = "agent.caption";

  public final static String PROP_GUID = "agent.registration.guid";

  public final static String PROP_ASSOCIATION_TIMESTAMP = "agent.association.timestamp";

  public final static String PROP_ASSOCIATION_DATE = "agent.association.date";

  /**
   * Authentication type names as String values.
   */
  public final static String AUTH_BASIC = "basic";

  public final static String AUTH_CERT = "certificate";

  public final static String AUTH_NONE = "none";

  public abstract int getProtocolType()
    throws RemoteException;

  public abstract String getHost()
    throws RemoteException;

  public abstract int getPort()
    throws RemoteException;

  public abstract boolean hasSSLLibraries()
    throws RemoteException;

  public abstract void installSSLLibrary(IRemoteFile file)
    throws java.rmi.RemoteException;

  public abstract void saveNewConfig(IRemoteFile file, boolean reconnect)
    throws java.rmi.RemoteException;


  /**
   * Like the two-argument form, with an extra Properties set of new values.
   */
  public abstract void saveNewConfig(IRemoteFile file, boolean reconnect, Properties pi_PropertiesNew)
          throws java.rmi.RemoteException;

  public abstract void saveSLDSettings(IRemoteFile file, boolean reconnect)
      throws java.rmi.RemoteException;

  public abstract ArrayList checkNewConfig(IRemoteFile file)
    throws java.rmi.RemoteException;

  public abstract boolean checkHostName(String hostname)
    throws java.rmi.RemoteException;

  public abstract Properties getSLDSettings()
      throws java.rmi.RemoteException;

  public abstract String getJ2EEUser()
    throws java.rmi.RemoteException;

  public abstract boolean isSAPRouterConfigured()
    throws java.rmi.RemoteException;

  public abstract String getSAPRoute()
    throws java.rmi.RemoteException;

  public abstract void saveClientCertificate(IRemoteFile file)
    throws java.rmi.RemoteException;

  public abstract void setAuthenticationType(String authType) throws java.rmi.RemoteException;
  
  public abstract String getAuthenticationType() throws java.rmi.RemoteException;

  public abstract void updateclasspathForSSL() throws RemoteException;

  public abstract void resetAgentSecretKey() throws RemoteException;

  public abstract void setEncryptionMode(boolean pi_ePayloadEncrypted) throws RemoteException;

  public abstract boolean getAgentSupportsEncryption() throws RemoteException;
  
  public abstract void storeAgentSecretKey(final IRemoteFile file, String keyStorePassword) throws RemoteException;
  
  public abstract boolean testEncryption(final String pi_sKeyStorePassword) throws RemoteException;
}
