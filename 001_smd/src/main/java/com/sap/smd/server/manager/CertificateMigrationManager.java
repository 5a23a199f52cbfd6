/*
 * Switches Diagnostics agents to certificate authentication as they register, driven by a policy
 * value kept in the repository configuration "security_policy"/"configuration" under the key
 * "AuthenticationTypeAfterNextAgentConnection". setAuthenticationTypeAfterNextAgentConnection
 * writes that value, and register reads it again for each registering agent, with no caching. When
 * the policy asks for "certificate", the agent supports the feature and it still uses "basic",
 * setupCertificateMethod sends it the server certificate inside a temporary secure store file and
 * sets its authentication type. Only the basic-to-certificate direction is carried out; the
 * reverse is only logged as an error.
 */
package com.sap.smd.server.manager;

import com.sap.engine.lib.security.Base64;
import com.sap.smd.SMDManager;
import com.sap.smd.api.AgentFeature;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.api.event.ISMDAgentListener;
import com.sap.smd.api.io.server.RemoteFile;
import com.sap.smd.api.util.SMDAgentCertificateGenerator;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.util.SecStoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Properties;

public class CertificateMigrationManager implements ISMDAgentListener {

  public static final String ID = "Agent Certificate Migration Manager";

  public String getID() {
    return CertificateMigrationManager.ID;
  }

  public CertificateMigrationManager() {
  }

  /**
   * Pending registrations and unregistrations are ignored, so migration only starts from register.
   */
  public void registerPending(ISMDAgentHandle handle) {
  }

  /*
   * (non-Javadoc)
   * @see com.sap.smd.api.event.ISMDAgentListener#register(com.sap.smd.api.ISMDAgentHandle)
   */
  public void register(ISMDAgentHandle handle) {
    // A null handle is silently ignored rather than reported.
    if (handle == null) {// By security.
      return;
    }
    String agentid = "n.a";
    try {
      agentid = handle.getId();
    } catch (RemoteException e1) {
      // If the agent id cannot be read, nothing is done to the agent.
      SMDLogger.exception("[CertificateMigrationManager] unexcepted error occurs with a Diagnostics agent.", e1);
      return;
    }
    String authMethodSelected = getAuthenticationTypeAfterNextAgentConnection();
    if (SMDLogger.canLog(100)) {
      SMDLogger.debug("[CertificateMigrationManager] Received a Diagnostics agent " + agentid
          + " registered event (authMethodSelected: " + authMethodSelected + ".");
    }
    // Only "certificate" or "basic" go on. Missing configuration yields "none", and a
    // configuration without the key yields null, so both stop here.
    if ("certificate".equalsIgnoreCase(authMethodSelected)
        || "basic".equalsIgnoreCase(authMethodSelected)) {

      // The feature check comes before reading the agent's settings, so older agents are only
      // logged and never queried.
      if (SMDManager.getInstance().checkFeatureSupported(handle,
          AgentFeature.CERTIFICATE_AUTHENTICATION_SUPPORT)) {
        try {
          String authMethodAgent = handle.getAgentContext().getConnectionSettings().getAuthenticationType();
          if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[CertificateMigrationManager] Diagnostics agent " + agentid
                + " use the authentication: " + authMethodAgent + ".");
          }
          // An agent that already uses "certificate", or any type other than "basic", is left
          // unchanged.
          if ("certificate".equalsIgnoreCase(authMethodSelected)) {
            // CERTIFICATE MIGRATION

            if ("basic".equalsIgnoreCase(authMethodAgent)) {
              // Currently basic authentication set
              SMDLogger.info("[CertificateMigrationManager] Diagnostics agent " + agentid
                  + " will be migrated to certificate authentication.");
              this.setCertificateMethod(handle);
            }
          } else {
            // BASIC MIGRATION

            if ("basic".equalsIgnoreCase(authMethodSelected)
                && "certificate".equalsIgnoreCase(authMethodAgent)) {
              // It is not currently possible.
              SMDLogger.error("[CertificateMigrationManager] Diagnostics agent " + agentid
                  + " will be migrated to basic authentication, but it is not supported.");
            }
          }
        } catch (Exception e) {
          // Failures are logged and not passed on, so register never throws to its caller.
          SMDLogger.exception(
              "[CertificateMigrationManager] unexcepted error occurs on Diagnostics agent " + agentid + ".", e);
        }
      } else {
        if (SMDLogger.canLog(300)) {
          SMDLogger.info("[CertificateMigrationManager] Diagnostics agent " + agentid
              + " is not up-to-date to do the certificate authentication configuration.");
        }
      }
    }
  }

  /**
   * A null argument is rejected before the repository is read.
   */
  public void setAuthenticationTypeAfterNextAgentConnection(String auth) throws Exception {
    if (auth == null) {
      throw new IllegalArgumentException(
          "[CertificateMigrationManager.setAuthenticationTypeAfterNextAgentConnection] Paramter is null.");
    }
    // The existing policy is loaded first so that other keys are written back unchanged; an absent
    // configuration starts from empty Properties.
    Properties p = getAgentSecurityPolicy();
    if (p == null) {
      p = new Properties();
    }

    p.setProperty("AuthenticationTypeAfterNextAgentConnection", auth);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      p.store(out, null);
      SMDRepository.getInstance().storeConfiguration("security_policy", "configuration",
          new ByteArrayInputStream(out.toByteArray()));
    } catch (SMDException e) {
      String msg = "[CertificateMigrationManager.setAuthenticationTypeAfterNextAgentConnection] Error occured while storing policy security configuration";
      SMDLogger.exception(msg, e);
      // Storage failures are logged and then rethrown wrapped in a new SMDException with the same
      // message.
      throw new SMDException(msg, e);
    }
  }

  /**
   * Read errors are logged and treated as if there were no configuration, so this method does not
   * throw.
   */
  public String getAuthenticationTypeAfterNextAgentConnection() {
    Properties p = null;
    try {
      p = getAgentSecurityPolicy();
    } catch (Exception e) {
      SMDLogger.exception("Cannot retrieve the Agent Security policy configuration.", e);
    }
    if (SMDLogger.canLog(100)) {
      SMDLogger.debug("[CertificateMigrationManager.getAuthenticationTypeAfterNextAgentConnection] configuration is "
          + ((p == null) ? "empty" : "found"));
    }
    if (p == null) {
      return "none";
    }
    if (SMDLogger.canLog(100)) {
      SMDLogger.debug("[CertificateMigrationManager.getAuthenticationTypeAfterNextAgentConnection] property =  "
          + p.getProperty("AuthenticationTypeAfterNextAgentConnection"));
    }
    return p.getProperty("AuthenticationTypeAfterNextAgentConnection");
  }

  /**
   * Returns null when the repository has no such configuration. The stream is closed in the
   * finally block even when load fails.
   */
  private Properties getAgentSecurityPolicy() throws Exception {
    InputStream stream = SMDRepository.getInstance().getConfigFileAsStream("security_policy", "configuration");
    if (stream != null) {
      try {
        Properties oldproperties = new Properties();
        oldproperties.load(stream);
        return oldproperties;
      } finally {
        stream.close();
      }
    } else {
      return null;
    }
  }

  /**
   * Sends the certificate to the given Agent.
   * 
   * @param handle The Agent.
   * @throws SMDException
   */
  public void pushCertificateToAgent(ISMDAgentHandle handle) throws SMDException {
    // Installs the certificate only and leaves the agent's authentication type as it is.
    setupCertificateMethod(handle, false);
  }

  /**
   * Configures the Agent's certificate method.
   * 
   * @param handle The Agent.
   * @throws SMDException
   */
  public void setCertificateMethod(ISMDAgentHandle handle) throws SMDException {
    // Installs the certificate and also switches the agent to "certificate" authentication.
    setupCertificateMethod(handle, true);
  }

  /**
   * Builds the certificate file first, then transfers it to the agent. The outer finally deletes
   * the temporary file on every path.
   */
  private void setupCertificateMethod(ISMDAgentHandle handle, boolean setAuthenticationMethod)
      throws SMDException {
    if (handle == null) {
      throw new SMDException("Diagnostics agent handle is null.");
    }
    File secfile = null;
    RemoteFile rfile = null;
    String agent_id = "n.a";
    try {
      try {
        // The encoded certificate is Base64 text stored under the key "-cert-", and the resulting
        // Properties are written to a secure store file.
        Certificate cert = SMDAgentCertificateGenerator.readCertFromKeyStore();
        Properties p = new Properties();
        String base64 = new String(Base64.encode(cert.getEncoded()));
        p.put("-cert-", base64);
        secfile = SecStoreUtils.createSecureStore(p);
      } catch (Exception e1) {
        // Errors while building the file are wrapped before the agent is contacted, so no history
        // entry is written for them.
        throw new SMDException("Cannot prepare the agent certificate to transfer to agent", e1);
      }
      try {
        agent_id = handle.getId();
        // An unsupported agent throws here, and the catch below records the failure in the
        // connection history.
        if (!SMDManager.getInstance().checkFeatureSupported(handle,
            AgentFeature.CERTIFICATE_AUTHENTICATION_SUPPORT)) {
          throw new SMDException("The diagnostics agent " + agent_id
              + " doesn't support certificate feature.");
        }
        if (handle != null) {
          // The remote file is opened on the temporary file under that file's name and is closed
          // in the inner finally.
          rfile = new RemoteFile(new FileInputStream(secfile), secfile.getName());
          handle.getAgentContext().getConnectionSettings().saveClientCertificate(rfile);
          if (setAuthenticationMethod) {
            handle.getAgentContext().getConnectionSettings()
                .setAuthenticationType("certificate");
          }
          // A success entry is added to the connection history after the certificate, and possibly
          // the authentication type, have been applied.
          SMDConnectionHistoryManager.getInstance().addLogInfoEntry(
              handle,
              "Agent '" + handle.getCanonicalHostName()
                  + "' has been restarted to use the certificate authentication method.");
        }
      } catch (Exception e) {
        // agent_id stays "n.a" in this message if getId failed.
        SMDConnectionHistoryManager.getInstance().addLogErrorEntry(handle,
            "Certificate installation failed on agent '" + agent_id + "'.", e);
        throw new SMDException("The diagnostics agent " + agent_id
            + " has an excepted error during the certificate installation", e);
      } finally {
        // A RemoteException while closing the remote file is ignored, so it cannot hide the
        // original outcome.
        try {
          if (rfile != null) {
            rfile.close();
          }
        } catch (RemoteException e) {
        }
      }
    } finally {
      // secfile is null here only when building the store failed, in which case there is nothing
      // to delete.
      if (secfile != null) {
        secfile.delete();
      }
    }
  }

  /**
   * Disconnections need no cleanup, since this class keeps no per-agent state.
   */
  public void unregister(AgentConnectionErrorContext infos) {
  }
}
