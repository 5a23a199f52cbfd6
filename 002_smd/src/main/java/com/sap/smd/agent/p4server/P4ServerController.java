package com.sap.smd.agent.p4server;

import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.util.AgentCertificateManager;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.Properties;

/**
 * Responsible for communication based on P4 protocol to the local or remote
 * instance of SMD Agent. Provides certificates installation and certificates
 * removal functionality.
 * 
 */
public class P4ServerController implements IP4ServerController {

	/**
	 * Stays null until initP4ServerConfiguration runs. Calling getP4ServerPort before then throws
	 * NumberFormatException.
	 */
	private String mm_serverSocketPort = null;

	/**
	 * Set when SSL setup fails during initP4ServerConfiguration, or through setP4ServerSSLError.
	 * It is never cleared by a later successful setup.
	 */
	private Throwable mm_p4ServerSSLError;

	/*
	 * Sets the occurred when the SSL start functionality problems exception
	 * if those exists.
	 */
	public void setP4ServerSSLError(Throwable p_p4ServerSSLError) {
		mm_p4ServerSSLError = p_p4ServerSSLError;
	}

	/**
	 * Builds the broker properties: socket port, NAT flag, transport layer and, for SSL, the key
	 * material. SSL is requested but not usable when the libraries are missing, no certificate is
	 * installed, or an exception occurs. In each of those cases TransportLayerQueue falls back to
	 * "None".
	 */
	public Properties initP4ServerConfiguration(Properties agentConnectionProps) {

		boolean SSLLibsEnabled = ManagingConnectionManipulator.hasSSLLibrariesInstallIntoAgent();

		Properties serverProperties = new Properties();

		mm_serverSocketPort = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.serversocket",
				DEFAULT_PORT);

		serverProperties.put("SocketPort", mm_serverSocketPort);
		SMDSystemLogger.info("Local P4 port opened on port '" + mm_serverSocketPort + "'.");

		// Passed to the broker as a string, so any configured text is forwarded unchanged.
		String enableNAT = SMDAgent.getRuntimeProperties().getProperty("smd.agent.p4.server.enableNAT", "true");
		serverProperties.put("EnableNAT", enableNAT);

		// Both branches depend on this runtime property. Only a case-insensitive "SSL" enters the
		// certificate setup.
		String defaultTransportType = getServerTransportType();
		if (defaultTransportType.equalsIgnoreCase(TRANSPORT_SSL)) {
			try {
				if (SSLLibsEnabled) {
					// Set optimistically here. It is overwritten with "None" below if neither
					// certificate is installed or if setup throws.
					serverProperties.setProperty("TransportLayerQueue", TRANSPORT_SSL);
					boolean serverSSLConfigured = false;
					boolean clientSSLConfigured = false;

					// Both trusted CA lists are read before checking for certificates. A failure
					// here also drops the server to standard mode.
					Certificate[] serverTrustCas = getP4ServerTrustedCAs();
					Certificate[] clientTrustCas = getP4ClientTrustedCAs();

					if (this.hasP4ServerCertificateInstalled()) {
						Certificate[] certserver = this.getP4ServerCertificateInstalled();

						// The private key is read under the same alias as the chain, so the two
						// always come from one stored entry.
						serverProperties.put("p4.ssl.server.PrivateKey", AgentCertificateManager.getInstance()
								.getKeyOfChainCertificates("p4s_server_cert"));
						serverProperties.put("p4.ssl.server.CertificationChain", certserver);

						String requestClientCert = getCertificateAuthenticationModeForServer();
						serverProperties.put("p4.ssl.server.AuthenticationMode", requestClientCert);
						SMDSystemLogger.info("Local P4 SSL server configured with Server Certificates and "
								+ "authentication mode: "
								+ serverProperties.getProperty("p4.ssl.server.AuthenticationMode"));

						if (clientTrustCas != null) {
							// The client trusted CAs (prefix "ca_p4c_") go to the server side,
							// where they validate incoming client certificates.
							serverProperties.put("p4.ssl.server.TrustedClientCAs", clientTrustCas);
							SMDSystemLogger.info("Client trustedCAs (" + clientTrustCas.length
									+ ") added to P4 SSL server.");
						}
						serverSSLConfigured = true;
					}

					if (this.hasP4ClientCertificateInstalled()) {
						Certificate[] certclient = this.getP4ClientCertificateInstalled();

						serverProperties.put("p4.ssl.client.PrivateKey", AgentCertificateManager.getInstance()
								.getKeyOfChainCertificates("p4s_client_cert"));

						serverProperties.put("p4.ssl.client.CertificationChain", certclient);

						String requestClientCert = getCertificateAuthenticationModeForClient();
						serverProperties.put("p4.ssl.client.AuthenticationMode", requestClientCert);
						SMDSystemLogger.info("P4 SSL client configured with Client Certificates and authentication "
								+ "mode: " + serverProperties.getProperty("p4.ssl.client.AuthenticationMode"));

						if (serverTrustCas != null) {

							// The server trusted CAs (prefix "ca_p4s_") go to the client side,
							// where they validate the servers the agent connects to.
							serverProperties.put("p4.ssl.client.TrustedServerCAs", serverTrustCas);
							SMDSystemLogger.info("Server trustedCAs (" + serverTrustCas.length
									+ ") added to P4 Client.");
						}

						clientSSLConfigured = true;
					}

					// SSL needs at least one of the server or client identities. Having only one
					// of them still keeps SSL.
					if ((!serverSSLConfigured) && (!clientSSLConfigured)) {
						SMDSystemLogger
								.warning("Configure Local P4 server without SSL support because no server or "
										+ "client certificate found.");
						serverProperties.setProperty("TransportLayerQueue", "None");
					}
				} else {
					serverProperties.setProperty("TransportLayerQueue", "None");
					SMDSystemLogger.info("Local P4 server with SSL and Certificates are disabled because the IAIK "
							+ "libraries are missing. Use standard P4 mode.");
				}
			} catch (Exception e) {
				// Any key or chain entries put before the exception stay in the returned
				// properties. Only TransportLayerQueue is reset.
				SMDSystemLogger.exception(
						"Cannot setup the SSL certificate for P4S server broker. Use standard P4 mode.", e);
				serverProperties.setProperty("TransportLayerQueue", "None");
				mm_p4ServerSSLError = e;
			}
		} else {
			SMDSystemLogger.info("Local P4 server configured with transport layer '" + defaultTransportType + "'.");

			serverProperties.setProperty("TransportLayerQueue", defaultTransportType);
		}

		return serverProperties;
	}

	public void bindAgentHandle(ISMDAgentHandle handle) throws Exception {
		// Remote callers look up the agent handle under this fixed name.
		this.bindObjectInP4Broker("com.sap.smd.agent.remote.handle", handle);
	}

	/**
	 * Checks whether the agent should be started with SSL support.
	 * 
	 * @return true if SSL support is enabled for the p4 server of the agent
	 */
	public boolean isSSLTransportEnabled() {
		// Always false, regardless of the stored transport setting.
		return false;
	}

	/**
	 * Returns the Throwable instance of the SSL initialization errors. The
	 * Throwable can be null - without errors. If it is not null the errors were
	 * occurs. Then the P4 server is started in standard mode.
	 * 
	 * @return Throwable instance of the error, null - without errors
	 */
	public Throwable getLastP4ServerInitializationError() {
		return mm_p4ServerSSLError;
	}
	
	/**
	 * Returns the port number that local p4 server is configured on.
	 */
	public int getP4ServerPort() {
		return Integer.parseInt(mm_serverSocketPort);
	}

	/**
	 * Installs the P4 server certificate chain and its private key.
	 * 
	 * @param chain
	 * @param key
	 * @param restartAfterInstallation
	 *            true to reconnect the agent, false to only reload the runtime
	 *            properties timestamp.
	 * @throws SMDException
	 * @throws java.rmi.RemoteException
	 */
	public void installP4ServerCertificate(Certificate[] chain, Key key, boolean restartAfterInstallation)
			throws SMDException, RemoteException {

		AgentCertificateManager.getInstance().storeCertificate("p4s_server_cert", chain, key);

		applyChanges(restartAfterInstallation);
	}

	/**
	 * Removes the P4 server certificate chain and its private key.
	 * 
	 * @throws SMDException
	 * @throws java.rmi.RemoteException
	 */
	public void removeP4ServerCertificate(boolean restartAfterRemoving) throws SMDException, RemoteException {
		AgentCertificateManager.getInstance().removeCertificate("p4s_server_cert");

		applyChanges(restartAfterRemoving);
	}

	/**
	 * Verifies that the P4 server certificate is installed
	 * 
	 * @return true if the certificate is installed
	 * @throws SMDException
	 */
	public boolean hasP4ServerCertificateInstalled() throws SMDException {
		return AgentCertificateManager.getInstance().containsCertificates("p4s_server_cert");
	}

	/**
	 * Returns an array containing the certificate chain for the p4 server
	 * public key
	 * 
	 * @throws SMDException
	 */
	public Certificate[] getP4ServerCertificateInstalled() throws SMDException {
		return AgentCertificateManager.getInstance().getChainCertificates("p4s_server_cert");
	}

	public Certificate[] getP4ServerTrustedCAs() throws SMDException {
		return AgentCertificateManager.getInstance().getCertificatesStartsWith("ca_p4s_");
	}

	public Certificate[] getP4ClientTrustedCAs() throws SMDException {
		return AgentCertificateManager.getInstance().getCertificatesStartsWith("ca_p4c_");
	}

	/**
	 * Returns the private key of the installed P4 server certificate.
	 * 
	 * @throws SMDException
	 */
	public Key getP4ServerCertificateKeyInstalled() throws SMDException {
		return AgentCertificateManager.getInstance().getKeyOfChainCertificates("p4s_server_cert");
	}

	/**
	 * Bind the object with the given name in the p4 broker
	 * 
	 * @param objName
	 * @param object
	 * @throws Exception
	 */
	public void bindObjectInP4Broker(String objName, Remote object) throws Exception {
		// Bind, unbind and lookup all lock the broker class object, so in this JVM they run one at
		// a time among callers that use this lock.
		synchronized (com.sap.engine.services.rmi_p4.P4ObjectBroker.class) {
			P4RemoteObject p4ro = P4ObjectBroker.getBroker().loadObject(object);
			P4ObjectBroker.getBroker().setInitialObject(objName, p4ro);
			
			SMDSystemLogger.info("[P4ServerController] Remote object '" + objName + "' (" + object + 
								") is available in P4 Object Broker.");
		}
	}

	/**
	 * Removes the object with the given name from the p4 broker
	 * 
	 * @param objName
	 * @throws Exception
	 */
	public void unbindObjectInP4Broker(String objName) throws Exception {
		synchronized (com.sap.engine.services.rmi_p4.P4ObjectBroker.class) {
			// Removes the entry straight from the broker's initial object table. The logged object
			// is whatever that remove call returns.
			Object object = P4ObjectBroker.getBroker().initObjects.remove(objName);
			
			SMDSystemLogger.info("[P4ServerController] Removed Remote object '" + objName + "' (" + object + 
					") is in P4 Object Broker.");
		}
	}

	public Object getRemoteObject(String objName, String host, int port, Class remoteInterface) throws Exception {
		// Uses the standard "NONE" transport. SSL lookups need the overload that takes a transport
		// type.
		return this.getRemoteObject("NONE", objName, host, port, remoteInterface);
	}

	/**
	 * Method which squashing the object with name 'objName' at the host running
	 * on port number 'port'. The object with name 'objName' have to be bind in
	 * P4 ObjectBroker.
	 * 
	 * @param transportType
	 * @param objName
	 * @param host
	 * @param port
	 * @param remoteInterface
	 * @return the narrowed remote object
	 * @throws Exception
	 */
	public Object getRemoteObject(String transportType, String objName, String host, int port, Class remoteInterface)
			throws Exception {

		synchronized (com.sap.engine.services.rmi_p4.P4ObjectBroker.class) {
			if (remoteInterface == null) {
				throw new SMDException("Remote interface must be not null.");
			}

			// This nested call takes the same monitor again. That is allowed because Java monitors
			// are reentrant.
			Object remoteObj = resolveInitialReference(transportType, objName, host, port);

			// A missing remote object becomes an SMDException that names the object, host and
			// port, instead of a null return.
			if (remoteObj == null) {
				throw new SMDException("Cannot find the remote object " + objName + " on agent " + host + ":" + port);
			} else {
				return narrow(remoteObj, remoteInterface);
			}
		}
	}

	public Object narrow(Object remoteObj, Class remoteInterface) throws SMDException {
		if (remoteInterface == null) {
			throw new SMDException("Remote interface must be not null.");
		}

		if (remoteObj == null) {
			throw new SMDException("Remote interface must be not null.");
		}

		// narrow runs with the interface's class loader as the thread context loader, so the
		// broker can resolve the interface's classes. The old loader, even a null one, is always
		// put back afterwards.
		ClassLoader oldEnv = Thread.currentThread().getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(remoteInterface.getClassLoader());
			return P4ObjectBroker.getBroker().narrow(remoteObj, remoteInterface);
		} finally {
			Thread.currentThread().setContextClassLoader(oldEnv);
		}
	}

	public Object resolveInitialReference(String objName, String host, int port) throws Exception {
		return this.resolveInitialReference("NONE", objName, host, port);
	}

	/**
	 * Returns a reference to a remote object.
	 * 
	 * @param transportType
	 * @param objName
	 *            name of the remote object.
	 * @param host
	 *            host name of the agent on which the object is registered.
	 * @param port
	 *            port number of the agent p4 server.
	 * @return reference to the remote object.
	 * @throws Exception
	 */
	public Object resolveInitialReference(String transportType, String objName, String host, int port)
			throws Exception {

		synchronized (com.sap.engine.services.rmi_p4.P4ObjectBroker.class) {
			// Null name or host is rejected before any broker call.
			if (objName == null) {
				throw new SMDException("Object name must be not null.");
			}

			if (host == null) {
				throw new SMDException("host must be not null.");
			}

			if ((port <= 0) || (port > 65535)) {
				throw new SMDException("port is invalid (" + port + ").");
			}

			return P4ObjectBroker.getBroker().resolveInitialReference(transportType, objName, host, port);
		}
	}

	/**
	 * Verifies that a certificate for the public key of P4 client identity used
	 * a user authentication for agent access is installed.
	 * 
	 * @return true if the certificate is installed
	 * @throws SMDException
	 */
	public boolean hasP4ClientCertificateInstalled() throws SMDException {
		return AgentCertificateManager.getInstance().containsCertificates("p4s_client_cert");
	}

	/**
	 * Returns an array containing the certificate chain for the public key of
	 * the P4 client certificate installed on the agent
	 * 
	 * @return an array containing the certificate chain for the P4 client
	 *         public key installed
	 * @throws SMDException
	 */
	public Certificate[] getP4ClientCertificateInstalled() throws SMDException {
		return AgentCertificateManager.getInstance().getChainCertificates("p4s_client_cert");
	}

	public void removeP4ClientCertificate(boolean restartAfterRemoving) throws SMDException, RemoteException {
		AgentCertificateManager.getInstance().removeCertificate("p4s_client_cert");

		applyChanges(restartAfterRemoving);
	}

	public Key getP4ClientCertificateKeyInstalled() throws SMDException {
		return AgentCertificateManager.getInstance().getKeyOfChainCertificates("p4s_client_cert");
	}

	public void installP4ClientCertificate(Certificate[] chain, Key key, boolean restartAfterInstallation)
			throws SMDException, RemoteException {

		AgentCertificateManager.getInstance().storeCertificate("p4s_client_cert", chain, key);

		applyChanges(restartAfterInstallation);
	}

	public void installClientTrustedCA(String alias, Certificate ca, boolean restartAfterInstallation)
			throws SMDException, RemoteException {

		// The alias is prefixed so that the prefix search in getP4ClientTrustedCAs finds it. For
		// example, "root" is stored as "ca_p4c_root".
		installTrustedCA("ca_p4c_" + alias, ca, restartAfterInstallation);
	}

	public void installServerTrustedCA(String alias, Certificate ca, boolean restartAfterInstallation)
			throws SMDException, RemoteException {

		// For example, "root" is stored as "ca_p4s_root", which getP4ServerTrustedCAs then picks
		// up.
		installTrustedCA("ca_p4s_" + alias, ca, restartAfterInstallation);
	}

	public void removeClientTrustedCA(String alias, boolean restartAfterInstallation) throws SMDException,
			RemoteException {

		removeTrustedCA("ca_p4c_" + alias, restartAfterInstallation);
	}

	public void removeServerTrustedCA(String alias, boolean restartAfterInstallation) throws SMDException,
			RemoteException {

		removeTrustedCA("ca_p4s_" + alias, restartAfterInstallation);
	}

	private void installTrustedCA(String alias, Certificate ca, boolean restartAfterInstallation)
			throws SMDException, RemoteException {

		AgentCertificateManager.getInstance().storeCertificate(alias, ca);

		applyChanges(restartAfterInstallation);
	}

	private void removeTrustedCA(String alias, boolean restartAfterInstallation) throws SMDException, RemoteException {

		AgentCertificateManager.getInstance().removeCertificate(alias);

		applyChanges(restartAfterInstallation);
	}

	/**
	 * Every certificate and setting change ends here. True reconnects the agent. False only
	 * refreshes the runtime properties timestamp.
	 */
	private void applyChanges(boolean restartAfterInstallation) throws RemoteException {
		if (restartAfterInstallation) {
			SMDAgent.getConnector().reconnect(true);
		} else {
			SMDAgent.get().getRuntimeFileMonitor().reloadRuntimePropsTimestamp();
		}
	}

	public void setServerTransportType(String transport, boolean restartAfterInstallation) throws IOException,
			InterruptedException {

		Properties p = SMDAgent.getRuntimeProperties(true);
		p.setProperty("smd.agent.p4.server.transport", transport);
		// The property is written first and applyChanges runs afterwards, so the restart or reload
		// sees the new value. The restart flag is passed to both calls.
		SMDAgent.updateAgentConfigurationRuntime(p, "Update the property smd.agent.p4.server.transport",
				restartAfterInstallation);

		applyChanges(restartAfterInstallation);
	}

	public String getServerTransportType() {
		Properties p = SMDAgent.getRuntimeProperties(true);

		// Defaults to "None" when unset. That value is not SSL, so initP4ServerConfiguration
		// passes "None" through as the transport layer.
		return p.getProperty("smd.agent.p4.server.transport", "None");
	}

	public void setCertificateAuthenticationModeForClient(String newValue, boolean restartAfterInstallation)
			throws IOException, InterruptedException {

		Properties p = SMDAgent.getRuntimeProperties(true);
		p.setProperty("smd.agent.p4client.AuthenticationMode", newValue);
		SMDAgent.updateAgentConfigurationRuntime(p, "Update the property smd.agent.p4client.AuthenticationMode",
				restartAfterInstallation);

		applyChanges(restartAfterInstallation);
	}

	public String getCertificateAuthenticationModeForClient() {

		return SMDAgent.getRuntimeProperties().getProperty("smd.agent.p4client.AuthenticationMode", "");
	}

	public void setCertificateAuthenticationModeForServer(String newValue, boolean restartAfterInstallation)
			throws IOException, InterruptedException {
		Properties p = SMDAgent.getRuntimeProperties(true);
		p.setProperty("smd.agent.p4server.AuthenticationMode", newValue);
		SMDAgent.updateAgentConfigurationRuntime(p, "Update the property smd.agent.p4server.AuthenticationMode",
				restartAfterInstallation);

		applyChanges(restartAfterInstallation);
	}

	public String getCertificateAuthenticationModeForServer() {

		return SMDAgent.getRuntimeProperties().getProperty("smd.agent.p4server.AuthenticationMode", "");
	}
}
