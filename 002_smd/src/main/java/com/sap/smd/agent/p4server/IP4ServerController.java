package com.sap.smd.agent.p4server;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.server.manager.SMDException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.cert.Certificate;

public abstract interface IP4ServerController {
	/**
	 * Built once, when the interface is initialized, by joining "5", the SAPSYSTEM startup
	 * parameter and "04". For example, SAPSYSTEM "98" gives "59804". getP4ServerPort parses this
	 * value as an int, so the parameter must be digits.
	 */
	public static final String DEFAULT_PORT = "5" + JStartupFramework.getParam("SAPSYSTEM") + "04";

	/**
	 * TRANSPORT_SSL is the only value the implementation compares against, and that comparison
	 * ignores case. Any other transport value is passed to the broker unchanged.
	 */
	public static final String TRANSPORT_SSL = "SSL";
	public static final String TRANSPORT_STANDARD = "NONE";
	/**
	 * Equal to TRANSPORT_STANDARD.
	 */
	public static final String DEFAULT_TRANSPORT = "NONE";
	
	/**
	 * Checks whether the agent should be started with SSL support.
	 * 
	 * @return true if SSL support is enabled on the p4 server of the agent
	 */
	public abstract boolean isSSLTransportEnabled();

	/**
	 * Returns the Throwable instance of the SSL initialization errors. The
	 * Throwable can be null - without errors. If it is not null the errors were
	 * occurs. Then the P4 server is started in standard mode.
	 * 
	 * @return Throwable instance of the error, null - without errors
	 */
	public abstract Throwable getLastP4ServerInitializationError();

	/**
	 * Returns the port number that local p4 server is configured on.
	 */
	public abstract int getP4ServerPort();

	/**
	 * In the implementation, a restart flag of true reconnects the agent. False only reloads the
	 * runtime properties timestamp, so the new transport takes effect at the next P4 server
	 * configuration.
	 */
	public abstract void setServerTransportType(String transport, boolean restartAfterInstallation)
			throws IOException, InterruptedException;

	public abstract String getServerTransportType();

	/**
	 * Stores the chain and key together under a single alias, so a later install replaces the pair
	 * as one unit.
	 */
	public abstract void installP4ServerCertificate(Certificate[] chain, Key key, boolean restartAfterInstallation)
			throws SMDException, RemoteException;

	/**
	 * When this returns false, the server side of SSL is not configured.
	 */
	public abstract boolean hasP4ServerCertificateInstalled() throws SMDException;

	/**
	 * This chain is sent as the server certificate chain during the SSL handshake.
	 */
	public abstract Certificate[] getP4ServerCertificateInstalled() throws SMDException;

	/**
	 * Removes both the chain and its private key.
	 */
	public abstract void removeP4ServerCertificate(boolean restartAfterRemoving) throws SMDException, RemoteException;

	/**
	 * Returns the private key of the installed P4 server certificate.
	 * 
	 * @return the private key of the installed P4 server certificate
	 * @throws SMDException
	 */
	public abstract Key getP4ServerCertificateKeyInstalled() throws SMDException;

	/**
	 * The client certificate is the agent's identity when it connects to other P4 servers over
	 * SSL.
	 */
	public abstract void installP4ClientCertificate(Certificate[] chain, Key key, boolean restartAfterInstallation)
			throws SMDException, RemoteException;

	/**
	 * When this returns false, the client side of SSL is not configured.
	 */
	public abstract boolean hasP4ClientCertificateInstalled() throws SMDException;

	/**
	 * Returns an array containing the certificate chain for the public key of
	 * the P4 client certificate installed on the agent
	 * 
	 * @return an array containing the certificate chain for the public key of
	 *         the P4 client certificate installed
	 * @throws SMDException
	 */
	public abstract Certificate[] getP4ClientCertificateInstalled() throws SMDException;

	/**
	 * Removes both the chain and its private key.
	 */
	public abstract void removeP4ClientCertificate(boolean restartAfterRemoving) throws SMDException, RemoteException;

	/**
	 * Returns the private key of the installed P4 client certificate.
	 * 
	 * @return the private key of the installed P4 client certificate
	 * @throws SMDException
	 */
	public abstract Key getP4ClientCertificateKeyInstalled() throws SMDException;

	/**
	 * Binds local object reference in the P4 broker of the p4 server process.
	 * 
	 * @param objName
	 *            the name of the object that it is available externally.
	 * @param object
	 *            the local reference to the object.
	 * @throws Exception
	 */
	public abstract void bindObjectInP4Broker(String objName, Remote object) throws Exception;

	/**
	 * Returns a reference to a remote object.
	 * 
	 * @param objName
	 *            name of the remote object.
	 * @param host
	 *            host name of the agent on which the object is registered.
	 * @param port
	 *            port number of the agent p4 server
	 * @return reference to the remote object.
	 * @throws Exception
	 */
	public abstract Object getRemoteObject(String objName, String host, int port, Class remoteInterface)
			throws Exception;

	/**
	 * Returns a reference to a remote object.
	 * 
	 * @param transportType
	 *            the transport layer type talk with the remote object.
	 *            Possible values are 'NONE' or 'SSL'
	 * @param objName
	 *            name of the remote object.
	 * @param host
	 *            host name of the agent on which the object is registered.
	 * @param port
	 *            port number of the agent p4 server
	 * @return reference to the remote object.
	 * @throws Exception
	 */
	public abstract Object getRemoteObject(String transportType, String objName, String host, int port,
			Class remoteInterface) throws Exception;

	/**
	 * Squash the remote object.
	 * 
	 * @param remoteObj
	 *            the object to narrow.
	 * @param remoteInterface
	 *            is the interface of the object.
	 * @return the reference to the squashed object or null.
	 * @throws SMDException
	 *             if the object is null or the remote interface is null.
	 */
	public abstract Object narrow(Object remoteObj, Class remoteInterface) throws SMDException;

	/**
	 * Resolve the remote reference (Initial reference lookup).
	 * 
	 * @param objName
	 *            is the name of the reference.
	 * @param host
	 *            is the host name.
	 * @param port
	 *            is the port number.
	 * @return the resolved reference or null.
	 * @throws Exception
	 *             if the object name or the host is null.
	 */
	public abstract Object resolveInitialReference(String objName, String host, int port) throws Exception;

	/**
	 * Resolve the remote reference (Initial reference lookup).
	 * 
	 * @param transportType
	 *            the transport layer type talk with the remote object.
	 *            Possible values are 'NONE' or 'SSL'
	 * @param objName
	 *            is the name of the reference.
	 * @param host
	 *            is the host name.
	 * @param port
	 *            is the port number.
	 * @return the resolved reference or null.
	 * @throws Exception
	 *             if the object name or the host is null.
	 */
	public abstract Object resolveInitialReference(String transportType, String objName, String host, int port)
			throws Exception;

	/**
	 * The method installs user trusted certificates which could validate client
	 * certificates in case of two-way SSL.
	 * 
	 * @param alias
	 *            certificate alias.
	 * @param ca
	 *            certificate to be installed.
	 * @throws SMDException
	 * @throws java.rmi.RemoteException
	 */
	public abstract void installClientTrustedCA(String alias, Certificate ca, boolean restartAfterInstallation)
			throws SMDException, RemoteException;

	/**
	 * Trusted CAs for validating the servers the agent connects to as a client. The implementation
	 * stores them with the "ca_p4s_" prefix.
	 */
	public abstract void installServerTrustedCA(String alias, Certificate ca, boolean restartAfterInstallation)
			throws SMDException, RemoteException;

	/**
	 * Returns the stored mode string, or "" when none is set. The string is passed to the broker
	 * as the server authentication mode.
	 */
	public abstract String getCertificateAuthenticationModeForServer();

	public abstract void setCertificateAuthenticationModeForServer(String newValue, boolean restartAfterInstallation)
			throws IOException, InterruptedException;

	/**
	 * Returns the stored mode string, or "" when none is set. The string is passed to the broker
	 * as the client authentication mode.
	 */
	public abstract String getCertificateAuthenticationModeForClient();

	public abstract void setCertificateAuthenticationModeForClient(String newValue, boolean restartAfterInstallation)
			throws IOException, InterruptedException;

	/**
	 * The alias is the one given at install time, without the prefix.
	 */
	public abstract void removeServerTrustedCA(String alias, boolean restartAfterInstallation) throws SMDException,
			RemoteException;

	/**
	 * The alias is the one given at install time, without the prefix.
	 */
	public abstract void removeClientTrustedCA(String alias, boolean restartAfterInstallation) throws SMDException,
			RemoteException;
}
