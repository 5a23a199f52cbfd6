/*
 * Discovers the nodes of a cluster through the message server named by a managing connection and
 * test-connects to each one over JNDI. establishClusterConnection filters on the connection's
 * protocol type and fills gateway properties through setupMSGatewayAccess: an SAP router, with a
 * password from secure storage when one exists, and an HTTP proxy. It then asks the load balancer
 * for all access points of the matching P4 variant and calls connect for each point. connect
 * builds a provider URL, swaps the thread's context class loader, opens an anonymous
 * InitialContext and looks up the root. Errors are logged rather than rethrown, and connect
 * swallows its own errors, so one failing node does not stop the loop over the rest.
 */
package com.sap.smd.agent.connection.cluster;

import com.sap.engine.interfaces.cross.AccessPoint;
import com.sap.engine.services.rmi_p4.LoadBalancerImpl;
import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.SMDConnector;
import com.sap.smd.agent.connection.SecureStoreException;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.log.SMDSystemLogger;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class J2EEClusterConnector implements IJ2EEClusterConnector {
    public void establishClusterConnection(final IManagingConnectionManipulator conn) throws RemoteException {
        SMDSystemLogger.debug("[J2EEClusterConnector.establishClusterConnection] entering...");
        final int protocolType = conn.getProtocolType();
        // -1 means the protocol could not be determined, so no discovery is attempted.
        if (protocolType == -1){
            SMDSystemLogger.warning("[J2EEClusterConnector.establishClusterConnection] Unable to determine p4 protocol. Exiting.");
            return;
        }
        // Only types 3 and 6 through 11 go on to discovery; each of them has a case in the switch
        // below.
        if ((protocolType != 6) && 
                (protocolType != 8) && 
                (protocolType != 7) && 
                (protocolType != 9) && 
                (protocolType != 10) && 
                (protocolType != 11) && 
                (protocolType != 3)) {
            SMDSystemLogger.debug("[J2EEClusterConnector.establishClusterConnection] Cluster connection not established: MSGSERVER is not used.");
            return;
        }
        
        final String currenthost = conn.getHost();
        final int currentPort = conn.getPort();
        // The connection's own host and port are used as the message server address for discovery.
        String mshost = currenthost;
        int msport = currentPort;
        String applicationInfo;
        Properties p4props = new Properties();
        
        try {
            // Gateway properties are set before any discovery. A secure store failure here jumps
            // to the catch and cancels the whole cluster connection.
            setupMSGatewayAccess(p4props);
            switch (protocolType) {
                // As traced in the cases: 3 and 6 ask the message server ("ms") for P4 points and
                // connect with protocol 5. Type 7 asks for P4S with 4, and type 8 for P4HTTP with
                // 12. Types 9, 10 and 11 repeat 6, 7 and 8 but query the message server over
                // "mshttps".
                case 3:
                case 6: {
                    final LoadBalancerImpl mslb = new LoadBalancerImpl();
                    final HashSet hs = mslb.getAllAccessPoints("ms", mshost, msport,
                            "P4", p4props);
                    final Iterator iter = hs.iterator();
                    while (iter.hasNext()) {
                        final AccessPoint accessPoint = (AccessPoint) iter.next();
                        connect(accessPoint, 5);
                    }
                    break;
                }
                case 7: {
                    final LoadBalancerImpl mslb = new LoadBalancerImpl();
                    final HashSet hs = mslb.getAllAccessPoints("ms", mshost, msport,
                            "P4S", p4props);
                    final Iterator iter = hs.iterator();
                    while (iter.hasNext()) {
                        final AccessPoint accessPoint = (AccessPoint) iter.next();
                        connect(accessPoint, 4);
                    }
                    break;
                }
                case 8: {
                    final String route = getSAPRoute();
                    // HTTP tunneling is only tried when no SAP router is configured. With a route
                    // set, this case just logs and contacts no node.
                    if (route == null) {
                        final LoadBalancerImpl mslb = new LoadBalancerImpl();
                        final HashSet hs = mslb.getAllAccessPoints("ms", mshost, msport,
                                "P4HTTP", p4props);
                        final Iterator iter = hs.iterator();
                        while (iter.hasNext()) {
                            final AccessPoint accessPoint = (AccessPoint) iter.next();
                            connect(accessPoint, 12);
                        }
                    } else {
                        // HTTP Tunnelling is not supported within the cluster for sap router and firewall environments.
                        applicationInfo = "[J2EEClusterConnector.establishClusterConnection] P4 connection over HTTP is not supported in clustered environments behind firewall/SAPRouter. Connection cancelled";
                        SMDSystemLogger.info(applicationInfo);
                    }
                    break;
                }
                case 9: {
                    final LoadBalancerImpl mslb = new LoadBalancerImpl();
                    final HashSet hs = mslb.getAllAccessPoints("mshttps", mshost,
                            msport, "P4", p4props);
                    final Iterator iter = hs.iterator();
                    while (iter.hasNext()) {
                        final AccessPoint accessPoint = (AccessPoint) iter.next();
                        connect(accessPoint, 5);
                    }
                    break;
                }
                case 10: {
                    final LoadBalancerImpl mslb = new LoadBalancerImpl();
                    final HashSet hs = mslb.getAllAccessPoints("mshttps", mshost,
                            msport, "P4S", p4props);
                    final Iterator iter = hs.iterator();
                    while (iter.hasNext()) {
                        final AccessPoint accessPoint = (AccessPoint) iter.next();
                        connect(accessPoint, 4);
                    }
                    break;
                }
                case 11: {
                    final String route = getSAPRoute();
                    // Same router check as type 8, applied to the mshttps variant.
                    if (route == null) {
                        final LoadBalancerImpl mslb = new LoadBalancerImpl();
                        final HashSet hs = mslb.getAllAccessPoints("mshttps",
                                mshost, msport, "P4HTTP", p4props);
                        final Iterator iter = hs.iterator();
                        while (iter.hasNext()) {
                            final AccessPoint accessPoint = (AccessPoint) iter.next();
                            connect(accessPoint, 12);
                        }
                    } else {
                        // HTTP Tunneling is not supported behind a Router
                        applicationInfo = "[J2EEClusterConnector.establishClusterConnection] P4 connection over HTTP is not supported in clustered environments behind firewall/SAPRouter. Connection cancelled";
                        SMDSystemLogger.info(applicationInfo);
                    }
                    break;
                }
                // Not reached by the type filter above, since every accepted type has its own
                // case.
                default:
                    applicationInfo = "[J2EEClusterConnector.establishClusterConnection] Unsupported protocol:" + protocolType
                            + ". Connection cancelled";
                    SMDSystemLogger.error(applicationInfo);
                    break;
            }
            
        } catch (final Exception e) {
            // Discovery or gateway setup failures end the method here, so the exiting debug line
            // is logged only on the normal path.
            applicationInfo = "[J2EEClusterConnector.establishClusterConnection] Cannot establish cluster communication.";
            SMDSystemLogger.exception(applicationInfo, e);
            return;
        }
        SMDSystemLogger.debug("[J2EEClusterConnector.establishClusterConnection] exiting...");
    }

    /**
     * Fills the given properties in place. When a router route is set, it enables the router for
     * the message server and adds the router password if secure storage holds one. A missing
     * password entry is only logged, while any other store error becomes a SecureStoreException.
     * Proxy settings are added only when both the host and port runtime properties are set.
     */
    private static void setupMSGatewayAccess(Properties properties) throws SecureStoreException{
        String applicationInfo;
        final String route = getSAPRoute();
        
        if (route != null) {            
            properties.setProperty("NoRouterForMS", "false");
            properties.setProperty("SAPRouter", route);

            // we have to look for a password in secure storage
            String routerpass = null;
            try {
                routerpass = SecureStorage.getAgentSecureStore().getStringValue("smd/agent/connection/saprouter/pass");
            } catch (NotFoundException e) {
                // The check against level 100 keeps the message from being built unless that log
                // level is enabled.
                if (SMDSystemLogger.canLog(100)){
                    applicationInfo = "Cannot find the sap router pass in secure storage (" + e.toString() + ").";
                    SMDSystemLogger.debug(applicationInfo, e);
                }
            } catch (Exception e) {
                applicationInfo = "Cannot retrieve sap router pass in agent secure storage, invalid connection properties.";
                throw new SecureStoreException(applicationInfo, e);
            }
            if (routerpass != null){
                properties.setProperty("SAPRouterPassword", routerpass);
            }               
            if (SMDSystemLogger.canLog(100)){
                applicationInfo = "[J2EEClusterConnector.connect] SAP Router " + ((routerpass!=null)?"with password":"") + " configured for MS connection (route : " + route + ").";
                SMDSystemLogger.debug(applicationInfo);
            }
        } else if (SMDSystemLogger.canLog(100)){
            applicationInfo = "[J2EEClusterConnector.connect] no SAPRouter configured.";
            SMDSystemLogger.debug(applicationInfo);
        }
        String httpProxyHost = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.proxy.host", null);
        String httpProxyPort = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.proxy.port", null);
        // A proxy host without a port, or a port without a host, leaves the proxy unconfigured.
        if (httpProxyHost != null && httpProxyPort != null){
            properties.setProperty("HTTP_Host", httpProxyHost);
            properties.setProperty("HTTP_Port", httpProxyPort);
            if (SMDSystemLogger.canLog(100)){
                applicationInfo = "[J2EEClusterConnector.connect] HTTP Proxy configured for MS connection.";
                SMDSystemLogger.debug(applicationInfo);
            }
        }
    }    
    
    /**
     * Reads the router route from the runtime properties on each call. It returns null when the
     * property is unset, and callers treat null as meaning no router.
     */
    private static String getSAPRoute() {
        final String route = SMDAgent.getRuntimeProperties().getProperty("smd.agent.connection.saprouter", null);
        return route;
    }
    
    /**
     * Test-connects to one access point. The protocol code goes to buildConnectionURL and also
     * chooses the transport queue: 5 gives none, 4 gives ssl and 12 gives httptunneling. Any
     * failure, including a failed lookup, is logged with the access point and swallowed so the
     * caller's loop goes on. An OutOfMemoryError goes to the agent's handler instead.
     */
    private static void connect(final AccessPoint accessPoint, final int protocol){
        // P4 Connection to the according host
        final String url = ManagingConnectionManipulator.buildConnectionURL(accessPoint.getHost(), accessPoint.getPort() + "", protocol );
        String applicationLog;        
        Context initialContext;
        // The caller's context class loader is saved so the finally block can restore it on every
        // exit path.
        final ClassLoader currentTCClassLoader = Thread.currentThread().getContextClassLoader();
        Properties connProps;
        
        try {
            // JNDI loads its context factory through the thread's context class loader, so this
            // class's loader is installed for the duration of the check.
            Thread.currentThread().setContextClassLoader(J2EEClusterConnector.class.getClassLoader());
            connProps = SMDConnector.getConnectionProps();
            connProps.put(Context.PROVIDER_URL, url);
            if (protocol == 5){
                connProps.put("TransportLayerQueue", "None");
            } else if (protocol == 4){
                connProps.put("TransportLayerQueue", "ssl");
            } else if (protocol == 12){
                connProps.put("TransportLayerQueue", "httptunneling");
            }
            final String saproute = getSAPRoute();
            // A configured router overrides the transport queue chosen above. For example,
            // protocol 4 with a route set ends with TransportLayerQueue "SAPRouter" instead of
            // "ssl".
            if (saproute != null){
                connProps.put("SAPRouter", saproute);
                connProps.put("TransportLayerQueue", "SAPRouter");
            }
            applicationLog = "[J2EEClusterConnector.connect] [" + connProps.getProperty(Context.PROVIDER_URL) + "] Checking server availability...";
            SMDSystemLogger.debug(applicationLog);
            // The principal, credentials and callback handler are removed so the availability
            // check connects without a user.
            connProps.remove(Context.SECURITY_PRINCIPAL);  // No user and no password
            connProps.remove(Context.SECURITY_CREDENTIALS);
            connProps.remove("sap.security.callback.handler");
            initialContext = new InitialContext(connProps);
            // Looking up the root forces a real connection, so reaching the success log means the
            // node answered.
            try {
                initialContext.lookup("/");
            } finally {
                // The context is closed even when the lookup throws, and that exception still
                // reaches the catch below.
                initialContext.close();
            }
            applicationLog = "[J2EEClusterConnector.connect] [" + connProps.getProperty(Context.PROVIDER_URL) + "] Connection succeeded.";
            SMDSystemLogger.debug(applicationLog);
        } catch (final OutOfMemoryError e) {
            // The method returns right after the handler, and the finally block still restores the
            // class loader.
            SMDAgent.handleOOM(e);
            return;
        } catch (final Throwable e) {
            applicationLog = "[J2EEClusterConnector.connect] Error occcured, accesspoint: " + accessPoint.toString();
            SMDSystemLogger.exception(applicationLog, e);
            return;
        } 
        finally {
            // reset the classloader
            Thread.currentThread().setContextClassLoader(currentTCClassLoader);
        }
    }

}
