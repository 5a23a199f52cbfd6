package com.sap.smd.agent.connection;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.server.manager.SMDException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.cert.Certificate;

/**
 * Controls the agent's P4 server: transport type, server and client certificates, trusted CAs, and
 * remote object lookup.
 */
public interface IP4ServerController {

    /**
     * Built once, when the interface is initialized, from the SAPSYSTEM parameter. For example,
     * SAPSYSTEM "00" gives "50004" and "42" gives "54204".
     */
    public static final String DEFAULT_PORT = "5" + JStartupFramework.getParam("SAPSYSTEM") + "04";

    public static final String TRANSPORT_SSL = "SSL";
    public static final String TRANSPORT_STANDARD = "NONE";
    /**
     * Without explicit configuration the transport is the plain one, not SSL.
     */
    public static final String DEFAULT_TRANSPORT = TRANSPORT_STANDARD;

    /**
     * indicates if the SSL transport is enabled or not
     *
     * @return true if SSL transport is enabled
     */
    boolean isSSLTransportEnabled();

    Throwable getLastP4ServerInitializationError();

    /**
     * returns the installed p4 port
     *
     * @return the port used by the p4 server
     */
    int getP4ServerPort();

    void setServerTransportType(String type, boolean now) throws IOException, InterruptedException;

    String getServerTransportType();

    /**
     * @param certs array of java.security.cert.Certificate
     * @param key   could be an RSA key (java.security.Key)
     */
    void installP4ServerCertificate(Certificate[] certs, Key key, boolean now)
            throws SMDException, RemoteException;

    boolean hasP4ServerCertificateInstalled() throws SMDException;

    java.security.cert.Certificate[] getP4ServerCertificateInstalled() throws SMDException;

    void removeP4ServerCertificate(boolean now) throws SMDException, RemoteException;

    Key getP4ServerCertificateKeyInstalled() throws SMDException;

    /**
     * @param certs array of java.security.cert.Certificate
     * @param key   could be an RSA key (java.security.Key)
     */
    void installP4ClientCertificate(Certificate[] certs, Key key, boolean now)
            throws SMDException, RemoteException;

    /**
     * true if a client certificate is installed in the p4 server.
     */
    boolean hasP4ClientCertificateInstalled() throws SMDException;

    java.security.cert.Certificate[] getP4ClientCertificateInstalled()
            throws SMDException;

    void removeP4ClientCertificate(boolean now) throws SMDException, RemoteException;

    Key getP4ClientCertificateKeyInstalled() throws SMDException;

    /**
     * bind the remote object in the p4 broker
     */
    void bindObjectInP4Broker(String pathNames, Remote ro) throws Exception;

    /**
     * Same as the overload taking a route, but with no route given.
     */
    Object getRemoteObject(String object, String logicalRoute, int instance, Class clazz) throws Exception;

    /**
     * @param route the route used to get the remote object
     */
    Object getRemoteObject(String object, String logicalRoute, String route, int instance, Class clazz) throws Exception;

    /**
     * method used to check if the current remote object supports the specified interface. If the remote object supports
     * the interface the specified clazz will be returned otherwise an SMDException is thrown
     */
    Object narrow(Object remoteObject, Class clazz) throws SMDException;

    /**
     * Method to retrieve the remote object from a given p4 hostname, p4 port and logicalPath.
     * The returned object needs to be narrowed before use.
     */
    Object resolveInitialReference(String hostname, String logicalPath, int port) throws Exception;

    /**
     * @param route the route used to locate the P4 server.
     */
    Object resolveInitialReference(String hostname, String logicalPath, String route, int port) throws Exception;

    void installClientTrustedCA(String caName, java.security.cert.Certificate ca, boolean now) throws SMDException, RemoteException;

    void installServerTrustedCA(String caName, java.security.cert.Certificate ca, boolean now) throws SMDException, RemoteException;

    void removeServerTrustedCA(String tnpath, boolean now) throws SMDException, RemoteException;

    void removeClientTrustedCA(String hostname, boolean now) throws SMDException, RemoteException;

    String getCertificateAuthenticationModeForServer();

    void setCertificateAuthenticationModeForServer(String newValue, boolean now) throws IOException, InterruptedException;

    String getCertificateAuthenticationModeForClient();

    void setCertificateAuthenticationModeForClient(String newValue, boolean now) throws IOException, InterruptedException;

}
