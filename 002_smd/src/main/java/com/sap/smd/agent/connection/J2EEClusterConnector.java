/*
 * Opens a connection to every P4 access point of a cluster, but only for protocol types that go
 * through a message server. establishClusterConnection reads the protocol, host and port from the
 * manipulator. setupMSGatewayAccess fills gateway properties: an optional SAP router with a
 * password from secure storage, and an optional HTTP proxy. LoadBalancerImpl then returns the
 * cluster's access points for that query. connect checks each access point by looking up the JNDI
 * root, and it logs its own failures so the loop keeps going.
 */
package com.sap.smd.agent.connection;

import com.sap.engine.interfaces.cross.AccessPoint;
import com.sap.engine.services.rmi_p4.LoadBalancerImpl;
import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.log.SMDSystemLogger;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Connects the agent to every P4 access point of a clustered server, as reported by the message server.
 */
public class J2EEClusterConnector implements IJ2EEClusterConnector {


    /**
     * Returns early, after logging, for an unknown protocol (-1) or for a type outside 3 and 6 to
     * 11. Any failure while setting up or querying is logged and ends the method without
     * rethrowing.
     */
    public void establishClusterConnection(IManagingConnectionManipulator infoConn) throws RemoteException {
        SMDLogger.debug("[J2EEClusterConnector.establishClusterConnection] entering...");
        int protocolType = infoConn.getProtocolType();
        if (protocolType == -1) {
            SMDLogger.warning("[J2EEClusterConnector.establishClusterConnection] Unable to determine p4 protocol. Exiting.");
            return;
        }
        // only protocols going through the message server need a cluster connection
        if ((protocolType != 6) &&
                (protocolType != 8) &&
                (protocolType != 7) &&
                (protocolType != 9) &&
                (protocolType != 10) &&
                (protocolType != 11) &&
                (protocolType != 3)) {
            SMDLogger.debug("[J2EEClusterConnector.establishClusterConnection] Cluster connection not established: MSGSERVER is not used.");
            return;
        }
        // The host and port of the current connection are the address queried for the cluster's
        // access points.
        String currenthost = infoConn.getHost();
        int currentPort = infoConn.getPort();
        // Filled by setupMSGatewayAccess before any query, so router and proxy settings apply to
        // the access point lookup.
        Properties p4props = new Properties();
        try {
            J2EEClusterConnector.setupMSGatewayAccess(p4props);
            HashSet hs = null;
            Iterator iter = null;
            AccessPoint accessPoint = null;

            // Each type picks a query scheme and an access point kind, then a protocol for
            // connect. For example, type 7 asks "ms" for "P4S" points and connects each with
            // protocol 4, which connect turns into the "ssl" transport. Types 9 and 10 repeat 6
            // and 7 over "mshttps".
            switch (protocolType) {
                case 3:
                case 6:
                    hs = new LoadBalancerImpl().getAllAccessPoints("ms", currenthost, currentPort, "P4", p4props);
                    iter = hs.iterator();
                    while (iter.hasNext()) {
                        accessPoint = (AccessPoint) iter.next();
                        // connect catches its own errors, so one unreachable access point does not
                        // stop the remaining ones.
                        J2EEClusterConnector.connect(accessPoint, 5);
                    }
                    break;
                case 7:
                    hs = new LoadBalancerImpl().getAllAccessPoints("ms", currenthost, currentPort, "P4S", p4props);
                    iter = hs.iterator();
                    while (iter.hasNext()) {
                        accessPoint = (AccessPoint) iter.next();
                        J2EEClusterConnector.connect(accessPoint, 4);
                    }
                    break;
                case 9:
                    hs = new LoadBalancerImpl().getAllAccessPoints("mshttps", currenthost, currentPort, "P4", p4props);
                    iter = hs.iterator();
                    while (iter.hasNext()) {
                        accessPoint = (AccessPoint) iter.next();
                        J2EEClusterConnector.connect(accessPoint, 5);
                    }
                    break;
                case 10:
                    hs = new LoadBalancerImpl().getAllAccessPoints("mshttps", currenthost, currentPort, "P4S", p4props);
                    iter = hs.iterator();
                    while (iter.hasNext()) {
                        accessPoint = (AccessPoint) iter.next();
                        J2EEClusterConnector.connect(accessPoint, 4);
                    }
                    break;
                case 11:
                    // HTTP tunneling (protocol 12) is used only when no SAP router route is
                    // configured; with a route, nothing is connected and only an info line is
                    // logged.
                    if (getSAPRoute() == null) {
                        hs = new LoadBalancerImpl().getAllAccessPoints("mshttps", currenthost, currentPort, "P4HTTP", p4props);
                        iter = hs.iterator();
                        while (iter.hasNext()) {
                            accessPoint = (AccessPoint) iter.next();
                            J2EEClusterConnector.connect(accessPoint, 12);
                        }
                    } else {
                        SMDLogger.info("[J2EEClusterConnector.establishClusterConnection] P4 connection over HTTP is not supported in clustered environments behind firewall/SAPRouter. Connection cancelled");
                    }
                    break;
                case 8:
                    if (getSAPRoute() == null) {
                        hs = new LoadBalancerImpl().getAllAccessPoints("ms", currenthost, currentPort, "P4HTTP", p4props);
                        iter = hs.iterator();
                        while (iter.hasNext()) {
                            accessPoint = (AccessPoint) iter.next();
                            J2EEClusterConnector.connect(accessPoint, 12);
                        }
                    } else {
                        SMDLogger.info("[J2EEClusterConnector.establishClusterConnection] P4 connection over HTTP is not supported in clustered environments behind firewall/SAPRouter. Connection cancelled");
                    }
                    break;
                default:
                    SMDLogger.error("[J2EEClusterConnector.establishClusterConnection] Unsupported protocol:" + protocolType + ". Connection cancelled");
                    break;
            }
        } catch (Exception e) {
            SMDLogger.exception("[J2EEClusterConnector.establishClusterConnection] Cannot establish cluster communication.", e);
            return;
        }

        SMDLogger.debug("[J2EEClusterConnector.establishClusterConnection] exiting...");
    }

    /**
     * Router settings are added only when a route is configured. If the router password is missing
     * from secure storage, the connection still goes ahead without one. Any other storage failure
     * is wrapped in a SecureStoreException and aborts establishClusterConnection.
     */
    private static void setupMSGatewayAccess(Properties properties) throws SecureStoreException {
        String route = getSAPRoute();
        if (route != null) {
            properties.setProperty("NoRouterForMS", "false");
            properties.setProperty("SAPRouter", route);
            String routerpass = null;
            try {
                routerpass = SecureStorage.getAgentSecureStore().getStringValue("smd/agent/connection/saprouter/pass");
            } catch (NotFoundException nfe) {
                if (SMDSystemLogger.canLog(100)) {
                    SMDSystemLogger.debug("Cannot find the sap router pass in secure storage (" + nfe.toString() + ").", nfe);
                }
            } catch (Exception e) {
                throw new SecureStoreException("Cannot retrieve sap router pass in agent secure storage, invalid connection properties.", e);
            }
            // A password property is added only when one was found, so a router without a password
            // is configured by route alone.
            if (routerpass != null) {
                properties.setProperty("SAPRouterPassword", routerpass);
            }
            if (SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug("[J2EEClusterConnector.connect] SAP Router " + ((routerpass != null) ? "with password" : "") + " configured for MS connection (route : " + route + ").");
            }
        } else if (SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug("[J2EEClusterConnector.connect] no SAPRouter configured.");
        }

        // configure an HTTP proxy for the MS connection if one is set.

        String httpProxyHost = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.proxy.host", null);
        String httpProxyPort = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.proxy.port", null);
        // The proxy is set only when both host and port are present; a host without a port, or the
        // reverse, leaves the proxy out.
        if (httpProxyHost != null && httpProxyPort != null) {
            properties.setProperty("HTTP_Host", httpProxyHost);
            properties.setProperty("HTTP_Port", httpProxyPort);
            if (SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug("[J2EEClusterConnector.connect] HTTP Proxy configured for MS connection.");
            }
        }
    }

    /**
     * Returns null when the runtime property is absent. It is read again on each call, so setup
     * and the HTTP cases each see the current value.
     */
    private static String getSAPRoute() {
        String route = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.saprouter", null);
        return route;
    }

    /**
     * Builds the URL from the access point's host and port, then opens an InitialContext under
     * this class's class loader. A root lookup serves as the availability check. Every failure is
     * logged and swallowed, and the thread's loader is always restored.
     */
    private static void connect(AccessPoint accessPoint, int protocol) {
        // build the connection URL to the access point
        String url = ManagingConnectionManipulator.buildConnectionURL(accessPoint.getHost(), "" + accessPoint.getPort(), protocol);
        Context initialContext = null;
        Properties connProps = null;
        // Saved so the finally block can put the caller's context class loader back, whatever the
        // outcome.
        ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // connectorClass is resolved on first use and then reused. The InitialContext is
            // created while this class's loader is the thread context loader.
            Thread.currentThread().setContextClassLoader((connectorClass == null ? (connectorClass = J2EEClusterConnector.classForName("com.sap.smd.agent.connection.J2EEClusterConnector")) : connectorClass).getClassLoader());
            connProps = SMDConnector.getConnectionProps();
            connProps.put(Context.PROVIDER_URL, url);
            // select the transport layer matching the protocol
            if (protocol == 5) {
                connProps.put("TransportLayerQueue", "None");
            } else if (protocol == 4) {
                connProps.put("TransportLayerQueue", "ssl");
            } else if (protocol == 12) {
                connProps.put("TransportLayerQueue", "httptunneling");
            }
            SMDSystemLogger.debug("[J2EEClusterConnector.connect] [" + connProps.getProperty(Context.PROVIDER_URL) + "] Checking server availability...");
            // the availability check runs without credentials or callback handler
            connProps.remove(Context.SECURITY_PRINCIPAL);
            connProps.remove(Context.SECURITY_CREDENTIALS);
            connProps.remove("sap.security.callback.handler");

            // The context is closed and nulled right after a successful lookup, so the finally
            // block does not close it a second time.
            initialContext = new InitialContext(connProps);
            //lookup the root
            initialContext.lookup("/");
            initialContext.close();
            initialContext = null;
            SMDSystemLogger.debug("[J2EEClusterConnector.connect] [" + connProps.getProperty(Context.PROVIDER_URL) + "] Connection succeeded.");
        } catch (java.lang.OutOfMemoryError oome) {
            SMDAgent.handleOOM(oome);
            return;
        } catch (Throwable error) {
            SMDLogger.exception("[J2EEClusterConnector.connect] Error occcured, accesspoint: " + accessPoint.toString(), error);
            return;
        } finally {
            // Still open only when creating the context succeeded but the lookup failed; a close
            // error is just logged at debug level.
            if (initialContext != null) {
                try {
                    initialContext.close();
                } catch (Exception closeError) {
                    SMDSystemLogger.debug("[J2EEClusterConnector.connect] Cannot close context for accesspoint: " + accessPoint.toString());
                }
            }
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }
    }

    /**
     * Cache for this class's Class object, filled on the first call to connect.
     */
    static Class connectorClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers declare
     * nothing; inside connect that error reaches the Throwable handler.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cause) {
            throw new NoClassDefFoundError(cause.getMessage());
        }
    }
}
