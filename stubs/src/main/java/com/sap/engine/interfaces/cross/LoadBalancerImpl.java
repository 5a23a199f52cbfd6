// Stand-in for the engine's load balancer client: asks the cluster's entry point for the access points of a protocol.
package com.sap.engine.interfaces.cross;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Properties;

/**
 * In a cluster of one node reached on one port, the entry point ("ms", the message server) is the
 * node itself: an access point is given when something listens at host:port.
 */
public class LoadBalancerImpl {

    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * @param entryType "ms" or "mshttps"
     * @param protocol  e.g. "P4"
     * @return the node's access point, or null when nothing listens at host:port
     */
    public AccessPoint getAccessPoint(String entryType, String host, int port, String protocol, Properties properties) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return new AccessPoint(host, port, protocol);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** The access points of every node (here the one node, or none). */
    public HashSet getAllAccessPoints(String entryType, String host, int port, String protocol, Properties properties) {
        HashSet<AccessPoint> result = new HashSet<AccessPoint>();
        AccessPoint a = getAccessPoint(entryType, host, port, protocol, properties);
        if (a != null) {
            result.add(a);
        }
        return result;
    }
}
