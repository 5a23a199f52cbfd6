package com.sap.smd.agent.connection;

import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.sld.SLDConfigurationLoader;
import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.api.encryption.EncryptionUtils;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.api.io.RemoteInputStream;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.util.FileSystemUtils;
import com.sap.smd.util.AgentCertificateManager;
import com.sap.smd.util.SMDAgentInstanceProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

/**
 * Reads and changes the settings of the agent's connection to the managing system. Exported to the
 * server through ManagingConnectionManipulatorp4_Skel (AgentContext.getConnectionSettings).
 * <p>
 * The connection is the JNDI provider URL smd.agent.connection.url of the runtime properties, mapped
 * to a protocol code of IManagingConnectionManipulator and a host and port:
 * <ul>
 * <li>0 host:port</li>
 * <li>3 ms://host:port</li>
 * <li>4 p4s://host:port, 5 p4://host:port, 12 p4http://host:port</li>
 * <li>6 ms://host:port/P4, 7 ms://host:port/P4S, 8 ms://host:port/P4HTTP</li>
 * <li>9 mshttps://host:port/P4, 10 mshttps://host:port/P4S, 11 mshttps://host:port/P4HTTP</li>
 * </ul>
 * The credentials are kept in the agent secure store. A change is written to the runtime
 * properties (SMDAgent.updateAgentConfigurationRuntime) and the secure store; with reconnect true the
 * connector reconnects at once, otherwise the runtime file monitor finds the newer files and
 * reconnects within a minute.
 */
public class ManagingConnectionManipulator implements IManagingConnectionManipulator {

  public static final String PROP_CONNECTION_URL = "smd.agent.connection.url";
  public static final String PROP_REQUIRES_AUTH = "smdserver.connection.requiresAuthentication";
  public static final String PROP_SAPROUTER = "smd.agent.connection.saprouter";
  public static final String PROP_ENCRYPTION_SUPPORTED = "smd.agent.encryption.supported";

  public static final String SEC_USER = "smd/agent/User";
  public static final String SEC_PASSWORD = "smd/agent/Password";
  public static final String SEC_SECRET_KEY = "smd/agent/secretkey";
  public static final String SEC_CRYPTO_ALGO = "smd/agent/crypto/algo";

  /** The key of the Base64 client certificate in the file of saveClientCertificate. */
  private static final String FILE_CERTIFICATE_KEY = "-cert-";
  private static final String AGENT_CERTIFICATE_ALIAS = "SMDAgentCertificate";

  /** Protocol code, scheme and access type, in the order the URL is recognized. */
  private static final Object[][] URL_SYNTAX = new Object[][] {
    {new Integer(P4_DISP_SSL), "p4s://", ""},
    {new Integer(P4_DISP_HTTP), "p4http://", ""},
    {new Integer(P4_DISP), "p4://", ""},
    {new Integer(MSG_SERV_SSL_P4HTTP), "mshttps://", "/P4HTTP"},
    {new Integer(MSG_SERV_SSL_P4S), "mshttps://", "/P4S"},
    {new Integer(MSG_SERV_SSL_P4), "mshttps://", "/P4"},
    {new Integer(MSG_SERV_P4HTTP), "ms://", "/P4HTTP"},
    {new Integer(MSG_SERV_P4S), "ms://", "/P4S"},
    {new Integer(MSG_SERV_P4), "ms://", "/P4"},
    {new Integer(MSG_SERV_OLD_SYNTAX), "ms://", ""},
    {new Integer(P4_DISP_OLD_SYNTAX), "", ""},
  };

  public ManagingConnectionManipulator() {
  }

  //============================================================================
  //  Connection URL
  //============================================================================

  /**
   * Builds the JNDI provider URL of a connection.
   *
   * @param host the host of the dispatcher or message server
   * @param port its port
   * @param protocolType a protocol code of IManagingConnectionManipulator
   * @return the URL, or null for a code without URL syntax (1, 2 and unknown codes)
   */
  public static String buildConnectionURL(String host, String port, int protocolType) {
    Object[] syntax = getSyntax(protocolType);
    if (syntax == null) {
      return null;
    }
    return syntax[1] + host + ":" + port + syntax[2];
  }

  /**
   * @return the provider URL of the runtime properties (smd.agent.connection.url), or null
   */
  public static String getCurrentURLConnection() {
    return SMDAgent.getRuntimeProperties().getProperty(PROP_CONNECTION_URL);
  }

  /**
   * @return true when every IAIK library is in the agent's lib/iaik folder
   */
  public static boolean hasSSLLibrariesInstallIntoAgent() {
    for (int i = 0; i < IAAK_LIBS.length; i++) {
      if (!new File(LIB_IAIK_FILE, IAAK_LIBS[i]).isFile()) {
        return false;
      }
    }
    return true;
  }

  public String getConnectionURL() {
    return getCurrentURLConnection();
  }

  public int getProtocolType() throws RemoteException {
    String url = getConnectionURL();
    if (url == null) {
      return PROTOCOL_UNKNOWN;
    }
    Object[] syntax = parse(url);
    return syntax == null ? PROTOCOL_UNKNOWN : ((Integer) syntax[0]).intValue();
  }

  public String getHost() throws RemoteException {
    String address = getAddress();
    return address.substring(0, address.lastIndexOf(':'));
  }

  public int getPort() throws RemoteException {
    String address = getAddress();
    try {
      return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1).trim());
    } catch (NumberFormatException e) {
      throw new RemoteException("Invalid port in the connection URL " + getConnectionURL(), e);
    }
  }

  public boolean checkHostName(String hostname) throws RemoteException {
    try {
      InetAddress.getByName(hostname);
      return true;
    } catch (Exception e) {
      if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[ManagingConnectionManipulator.checkHostName] Cannot resolve the host name '" + hostname + "'.", e);
      return false;
    }
  }

  /**
   * @return host:port of the current connection URL, without scheme and access type
   */
  private String getAddress() throws RemoteException {
    String url = getConnectionURL();
    if (url == null) {
      throw new RemoteException("No connection URL (" + PROP_CONNECTION_URL + ") in the runtime properties.");
    }
    Object[] syntax = parse(url);
    if (syntax == null) {
      throw new RemoteException("Unknown syntax of the connection URL " + url);
    }
    String address = url.trim();
    address = address.substring(((String) syntax[1]).length(), address.length() - ((String) syntax[2]).length());
    if (address.lastIndexOf(':') < 1) {
      throw new RemoteException("No host and port in the connection URL " + url);
    }
    return address;
  }

  private static Object[] getSyntax(int protocolType) {
    for (int i = 0; i < URL_SYNTAX.length; i++) {
      if (((Integer) URL_SYNTAX[i][0]).intValue() == protocolType) {
        return URL_SYNTAX[i];
      }
    }
    return null;
  }

  /**
   * @return the syntax entry that the URL matches, or null
   */
  private static Object[] parse(String url) {
    String lower = url.trim().toLowerCase();
    for (int i = 0; i < URL_SYNTAX.length; i++) {
      String scheme = (String) URL_SYNTAX[i][1];
      String access = ((String) URL_SYNTAX[i][2]).toLowerCase();
      if (scheme.length() == 0 && lower.indexOf("://") != -1) {
        continue;
      }
      if (lower.startsWith(scheme) && lower.endsWith(access) && lower.indexOf(':', scheme.length()) > scheme.length()
          && lower.indexOf('/', scheme.length()) == (access.length() == 0 ? -1 : lower.length() - access.length())) {
        return URL_SYNTAX[i];
      }
    }
    return null;
  }

  //============================================================================
  //  New configuration
  //============================================================================

  public void saveNewConfig(IRemoteFile file, boolean reconnect) throws RemoteException {
    saveNewConfig(file, reconnect, null);
  }

  /**
   * Takes the connection of a secure store file sent by the server: protocol, host and port give
   * the connection URL; user and pwd are stored when credentials.update is true.
   */
  public void saveNewConfig(IRemoteFile file, boolean reconnect, Properties additionalProperties) throws RemoteException {
    Properties config = readSecureStoreFile(file, new String[] {PROP_PROTOCOL, PROP_HOSTNAME, PROP_HOSTPORT,
      PROP_USER, PROP_PWD, PROP_CREDENTIALS_UPDATE});
    saveNewConfig(config, reconnect, additionalProperties);
  }

  /**
   * Saves a new connection.
   *
   * @param config protocol, host and port of the connection (all three, or none to keep the URL),
   *          user and pwd with credentials.update=true to change the credentials
   * @param reconnect true to reconnect at once
   * @param additionalProperties runtime properties to set too, or null
   */
  public void saveNewConfig(Properties config, boolean reconnect, Properties additionalProperties) throws RemoteException {
    Properties runtime = SMDAgent.getRuntimeProperties(true);
    StringBuffer description = new StringBuffer("New managing system connection:");

    String protocol = config.getProperty(PROP_PROTOCOL);
    String host = config.getProperty(PROP_HOSTNAME);
    String port = config.getProperty(PROP_HOSTPORT);
    if (protocol != null && host != null && port != null) {
      String url;
      try {
        url = buildConnectionURL(host, port, Integer.parseInt(protocol.trim()));
      } catch (NumberFormatException e) {
        url = null;
      }
      if (url == null) {
        throw new RemoteException("Unknown protocol '" + protocol + "' of the managing system connection.");
      }
      runtime.setProperty(PROP_CONNECTION_URL, url);
      description.append(" url ").append(url);
    }

    if ("true".equalsIgnoreCase(config.getProperty(PROP_CREDENTIALS_UPDATE))) {
      try {
        SecStoreFS store = SecureStorage.getAgentSecureStore();
        storeSecureValue(store, SEC_USER, config.getProperty(PROP_USER, ""));
        storeSecureValue(store, SEC_PASSWORD, config.getProperty(PROP_PWD, ""));
      } catch (Exception e) {
        SMDSystemLogger.exception("[ManagingConnectionManipulator.saveNewConfig] Cannot store the credentials in the secure store.", e);
        throw new RemoteException("Cannot store the credentials of the managing system connection.", e);
      }
      description.append(" credentials updated");
    }

    if (additionalProperties != null) {
      runtime.putAll(additionalProperties);
    }
    SMDSystemLogger.info("[ManagingConnectionManipulator.saveNewConfig] " + description + ".");
    updateRuntimeProperties(runtime, description.toString(), reconnect);
    if (reconnect) {
      reconnect();
    }
  }

  /**
   * Checks a secure store file as saveNewConfig would take it.
   *
   * @return the problems found (Strings), empty when the connection can be taken
   */
  public ArrayList checkNewConfig(IRemoteFile file) throws RemoteException {
    Properties config = readSecureStoreFile(file, new String[] {PROP_PROTOCOL, PROP_HOSTNAME, PROP_HOSTPORT});
    ArrayList problems = new ArrayList();
    String protocol = config.getProperty(PROP_PROTOCOL);
    String host = config.getProperty(PROP_HOSTNAME);
    String port = config.getProperty(PROP_HOSTPORT);
    if (protocol == null || host == null || port == null) {
      problems.add("The protocol, host and port of the connection are not all given.");
      return problems;
    }
    try {
      if (getSyntax(Integer.parseInt(protocol.trim())) == null) {
        problems.add("Unknown protocol '" + protocol + "'.");
      }
    } catch (NumberFormatException e) {
      problems.add("Unknown protocol '" + protocol + "'.");
    }
    try {
      Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      problems.add("Invalid port '" + port + "'.");
    }
    if (!checkHostName(host)) {
      problems.add("The host name '" + host + "' cannot be resolved by the agent.");
    }
    return problems;
  }

  //============================================================================
  //  Authentication
  //============================================================================

  public String getJ2EEUser() throws RemoteException {
    try {
      return SecureStorage.getAgentSecureStore().getStringValue(SEC_USER);
    } catch (Exception e) {
      throw new RemoteException("Cannot read the user of the managing system connection from the secure store.", e);
    }
  }

  /**
   * @return basic, certificate or none, from smdserver.connection.requiresAuthentication
   */
  public String getAuthenticationType() throws RemoteException {
    String auth = SMDAgent.getRuntimeProperties().getProperty(PROP_REQUIRES_AUTH, "true").trim();
    if (auth.equalsIgnoreCase("true") || auth.equalsIgnoreCase("yes") || auth.equalsIgnoreCase(AUTH_BASIC)) {
      return AUTH_BASIC;
    }
    if (auth.equalsIgnoreCase(AUTH_CERT)) {
      return AUTH_CERT;
    }
    return AUTH_NONE;
  }

  /**
   * Sets smdserver.connection.requiresAuthentication and reconnects.
   *
   * @param authType basic, certificate or none
   */
  public void setAuthenticationType(String authType) throws RemoteException {
    String value;
    if (AUTH_BASIC.equalsIgnoreCase(authType)) {
      value = "true";
    } else if (AUTH_CERT.equalsIgnoreCase(authType)) {
      value = AUTH_CERT;
    } else if (AUTH_NONE.equalsIgnoreCase(authType)) {
      value = "false";
    } else {
      throw new RemoteException("Unknown authentication type '" + authType + "'.");
    }
    Properties runtime = SMDAgent.getRuntimeProperties(true);
    runtime.setProperty(PROP_REQUIRES_AUTH, value);
    updateRuntimeProperties(runtime, "Update the property " + PROP_REQUIRES_AUTH + " (authentication " + authType + ")", true);
    reconnect();
  }

  /**
   * Stores the agent certificate sent by the server (Base64 under the key -cert- of a secure store
   * file) in the agent key store as SMDAgentCertificate.
   */
  public void saveClientCertificate(IRemoteFile file) throws RemoteException {
    Properties content = readSecureStoreFile(file, new String[] {FILE_CERTIFICATE_KEY});
    String base64 = content.getProperty(FILE_CERTIFICATE_KEY);
    if (base64 == null) {
      throw new RemoteException("No certificate in the file " + file.getName() + ".");
    }
    try {
      byte[] certificate = Base64.getMimeDecoder().decode(base64);
      AgentCertificateManager.getInstance().storeCertificate(AGENT_CERTIFICATE_ALIAS, new ByteArrayInputStream(certificate));
      SMDSystemLogger.info("[ManagingConnectionManipulator.saveClientCertificate] Agent certificate stored.");
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator.saveClientCertificate] Cannot store the agent certificate.", e);
      throw new RemoteException("Cannot store the agent certificate.", e);
    }
  }

  //============================================================================
  //  Router, SLD
  //============================================================================

  public boolean isSAPRouterConfigured() throws RemoteException {
    return getSAPRoute() != null;
  }

  public String getSAPRoute() throws RemoteException {
    return SMDAgent.getRuntimeProperties().getProperty(PROP_SAPROUTER);
  }

  /**
   * @return sld.hostname, sld.hostport and sld.hostprotocol, those that are set
   */
  public Properties getSLDSettings() throws RemoteException {
    Properties runtime = SMDAgent.getRuntimeProperties();
    Properties sld = new Properties();
    String[] keys = new String[] {SLDConfigurationLoader.PROP_SLD_HOSTNAME, SLDConfigurationLoader.PROP_SLD_HOST_PORT,
      SLDConfigurationLoader.PROP_SLD_HOSTPROTOCOL};
    for (int i = 0; i < keys.length; i++) {
      String value = runtime.getProperty(keys[i]);
      if (value != null) {
        sld.setProperty(keys[i], value);
      }
    }
    return sld;
  }

  /**
   * Takes the SLD settings of a secure store file: sld.hostname, sld.hostport and sld.hostprotocol
   * into the runtime properties, sld/usr and sld/pwd into the secure store.
   */
  public void saveSLDSettings(IRemoteFile file, boolean reconnect) throws RemoteException {
    String[] runtimeKeys = new String[] {SLDConfigurationLoader.PROP_SLD_HOSTNAME, SLDConfigurationLoader.PROP_SLD_HOST_PORT,
      SLDConfigurationLoader.PROP_SLD_HOSTPROTOCOL};
    String[] secureKeys = new String[] {SLDConfigurationLoader.SEC_SLD_USER, SLDConfigurationLoader.SEC_SLD_PWD};
    Properties content = readSecureStoreFile(file, new String[] {runtimeKeys[0], runtimeKeys[1], runtimeKeys[2],
      secureKeys[0], secureKeys[1]});

    try {
      SecStoreFS store = SecureStorage.getAgentSecureStore();
      for (int i = 0; i < secureKeys.length; i++) {
        if (content.getProperty(secureKeys[i]) != null) {
          storeSecureValue(store, secureKeys[i], content.getProperty(secureKeys[i]));
        }
      }
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator.saveSLDSettings] Cannot store the SLD credentials in the secure store.", e);
      throw new RemoteException("Cannot store the SLD credentials.", e);
    }

    Properties runtime = SMDAgent.getRuntimeProperties(true);
    for (int i = 0; i < runtimeKeys.length; i++) {
      if (content.getProperty(runtimeKeys[i]) != null) {
        runtime.setProperty(runtimeKeys[i], content.getProperty(runtimeKeys[i]));
      }
    }
    updateRuntimeProperties(runtime, "New SLD settings", reconnect);
    if (reconnect) {
      // as the runtime file monitor does: the listeners (connector, SLD threads) take the new settings
      SecureStorage.invalidSectoreCache();
      SLDQueryBuilder.getInstance().reloadSLDConf();
    }
  }

  //============================================================================
  //  SSL libraries
  //============================================================================

  public boolean hasSSLLibraries() throws RemoteException {
    return hasSSLLibrariesInstallIntoAgent();
  }

  /**
   * Copies a library sent by the server into the agent's lib/iaik folder.
   */
  public void installSSLLibrary(IRemoteFile file) throws RemoteException {
    String name = new File(file.getName()).getName();
    File target = new File(LIB_IAIK_FILE, name);
    if (!LIB_IAIK_FILE.exists() && !LIB_IAIK_FILE.mkdirs()) {
      throw new RemoteException("Cannot create the folder " + LIB_IAIK_FILE.getAbsolutePath());
    }
    try {
      copyRemoteFile(file, target);
      SMDSystemLogger.info("[ManagingConnectionManipulator.installSSLLibrary] " + target.getAbsolutePath() + " installed.");
    } catch (IOException e) {
      target.delete();
      SMDSystemLogger.exception("[ManagingConnectionManipulator.installSSLLibrary] Cannot install " + target.getAbsolutePath(), e);
      throw new RemoteException("Cannot install the SSL library " + name, e);
    }
  }

  /**
   * Adds the libraries of lib/iaik to the class path of the agent process in its instance
   * properties (jstartup/instance_properties); taken at the next start of the agent.
   */
  public void updateclasspathForSSL() throws RemoteException {
    try {
      SMDAgentInstanceProperties instance = new SMDAgentInstanceProperties();
      boolean changed = false;
      for (int i = 0; i < IAAK_LIBS.length; i++) {
        String path = "lib/" + LIB_IAIK_FILE.getName() + "/" + IAAK_LIBS[i];
        if (!instance.containsClassPath(path)) {
          instance.addClassPath(path);
          changed = true;
        }
      }
      if (changed) {
        instance.saveFile();
        SMDSystemLogger.info("[ManagingConnectionManipulator.updateclasspathForSSL] SSL libraries added to the agent class path.");
      }
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator.updateclasspathForSSL] Cannot update the agent class path.", e);
      throw new RemoteException("Cannot update the agent class path for SSL.", e);
    }
  }

  //============================================================================
  //  Encryption
  //============================================================================

  /**
   * Stores the secret key of a secure store file sent by the server (smd/agent/secretkey) in the
   * agent secure store, with the algorithm under smd/agent/crypto/algo. The server passes the
   * algorithm name as second argument (named keyStorePassword in the interface).
   */
  public void storeAgentSecretKey(IRemoteFile file, String algorithm) throws RemoteException {
    Properties content = readSecureStoreFile(file, new String[] {SEC_SECRET_KEY});
    String key = content.getProperty(SEC_SECRET_KEY);
    if (key == null) {
      throw new RemoteException("No secret key in the file sent by the server.");
    }
    try {
      SecStoreFS store = SecureStorage.getAgentSecureStore();
      storeSecureValue(store, SEC_SECRET_KEY, key);
      if (algorithm != null) {
        storeSecureValue(store, SEC_CRYPTO_ALGO, algorithm);
      }
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator.storeAgentSecretKey] Cannot store the secret key.", e);
      throw new RemoteException("Cannot store the agent secret key.", e);
    }
  }

  /**
   * Removes the secret key and its algorithm from the agent secure store.
   */
  public void resetAgentSecretKey() throws RemoteException {
    try {
      SecStoreFS store = SecureStorage.getAgentSecureStore();
      deleteSecureValue(store, SEC_SECRET_KEY);
      deleteSecureValue(store, SEC_CRYPTO_ALGO);
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator.resetAgentSecretKey] Cannot remove the secret key.", e);
      throw new RemoteException("Cannot remove the agent secret key.", e);
    }
  }

  /**
   * Sets smd.agent.encryption.supported in the runtime properties in memory.
   */
  public void setEncryptionMode(boolean payloadEncrypted) throws RemoteException {
    SMDAgent.getRuntimeProperties().setProperty(PROP_ENCRYPTION_SUPPORTED, String.valueOf(payloadEncrypted));
  }

  public boolean getAgentSupportsEncryption() throws RemoteException {
    return Boolean.valueOf(SMDAgent.getRuntimeProperties().getProperty(PROP_ENCRYPTION_SUPPORTED, "true").trim()).booleanValue();
  }

  /**
   * @param algorithm an algorithm as the server defines it, e.g. AES(128) (named keyStorePassword
   *          in the interface)
   * @return true when this agent can encrypt and decrypt with it
   */
  public boolean testEncryption(String algorithm) throws RemoteException {
    try {
      return EncryptionUtils.testEncryption(algorithm);
    } catch (OutOfMemoryError e) {
      throw e;
    } catch (Throwable e) {
      return false;
    }
  }

  //============================================================================
  //  Helpers
  //============================================================================

  /**
   * Writes the runtime properties; without reconnect the runtime file monitor finds the newer file
   * and reloads and reconnects itself.
   */
  private static void updateRuntimeProperties(Properties runtime, String description, boolean reconnect) throws RemoteException {
    try {
      SMDAgent.updateAgentConfigurationRuntime(runtime, description, reconnect);
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator] Cannot update the runtime properties (" + description + ").", e);
      throw new RemoteException("Cannot update the agent configuration: " + e.getMessage(), e);
    }
  }

  private static void reconnect() throws RemoteException {
    SMDConnector connector = SMDAgent.getConnector();
    if (connector != null) {
      connector.reconnect(true);
    }
  }

  private static void storeSecureValue(SecStoreFS store, String key, String value) throws Exception {
    try {
      store.getStringValue(key);
      store.updatePair(key, value);
    } catch (NotFoundException e) {
      store.insertPair(key, value);
    }
  }

  private static void deleteSecureValue(SecStoreFS store, String key) throws Exception {
    try {
      store.getStringValue(key);
    } catch (NotFoundException e) {
      return;
    }
    store.deletePair(key);
  }

  /**
   * Copies a secure store file (without key file) sent by the server to a temporary file and reads
   * the given keys from it.
   *
   * @return the keys found with their values
   */
  private static Properties readSecureStoreFile(IRemoteFile file, String[] keys) throws RemoteException {
    File temp = null;
    try {
      temp = File.createTempFile("smdsecstore", ".properties");
      copyRemoteFile(file, temp);
      SecStoreFS store = SecureStorage.getSecureStore(temp.getAbsolutePath(), null);
      Properties content = new Properties();
      for (int i = 0; i < keys.length; i++) {
        try {
          String value = store.getStringValue(keys[i]);
          if (value != null) {
            content.setProperty(keys[i], value);
          }
        } catch (NotFoundException e) {
          // not given
        }
      }
      return content;
    } catch (Exception e) {
      SMDSystemLogger.exception("[ManagingConnectionManipulator] Cannot read the secure store file sent by the server.", e);
      throw new RemoteException("Cannot read the secure store file sent by the server.", e);
    } finally {
      if (temp != null) {
        temp.delete();
      }
    }
  }

  /**
   * Copies a remote file to a local file; the remote file is closed.
   */
  private static void copyRemoteFile(IRemoteFile file, File target) throws IOException {
    InputStream in = new RemoteInputStream(file);
    try {
      OutputStream out = new FileOutputStream(target);
      try {
        FileSystemUtils.copy(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
