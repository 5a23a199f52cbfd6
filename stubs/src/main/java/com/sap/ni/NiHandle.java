// Stand-in for the network interface library's connection handle: opens a plain TCP socket to the first hop of a router route.
package com.sap.ni;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A route is a list of hops {@code /H/host/S/port}, each optionally followed by a password
 * ({@code /W/pass} or {@code /P/pass}), e.g. {@code /H/router/S/3299/H/target/S/50004}. The handle
 * connects a plain socket to the first hop (the router, or the target when the route has one
 * hop); the router's own protocol (forwarding the rest of the route, passwords) is not spoken.
 */
public class NiHandle {

    private static final int DEFAULT_ROUTER_PORT = 3299;

    private final Socket mm_socket;

    /**
     * @param route the route string
     * @param timeoutSeconds connect timeout in seconds (0 or less: no timeout)
     * @param talkMode {@link NI#NI_TALK_NI} or {@link NI#NI_RAW_IO}
     */
    public NiHandle(String route, int timeoutSeconds, int talkMode) throws UnknownHostException, IOException, NiException {
        if (talkMode != NI.NI_TALK_NI && talkMode != NI.NI_RAW_IO) {
            throw new NiException("Unknown talk mode " + talkMode);
        }
        String[] hop = firstHop(route);
        int port = hop[1] == null ? DEFAULT_ROUTER_PORT : parsePort(hop[1]);
        InetAddress address = InetAddress.getByName(hop[0]);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, port), timeoutSeconds > 0 ? timeoutSeconds * 1000 : 0);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        mm_socket = s;
    }

    /** The connected socket. */
    public Socket getSocket() {
        return mm_socket;
    }

    /** Host and port (null when not given) of the first hop. */
    private static String[] firstHop(String route) throws NiException {
        if (route == null || !route.startsWith("/H/")) {
            throw new NiException("Invalid route string (must start with /H/): " + route);
        }
        String[] parts = route.substring(1).split("/", -1);
        if (parts.length % 2 != 0) {
            throw new NiException("Invalid route string (odd number of fields): " + route);
        }
        String host = null;
        String port = null;
        for (int i = 0; i < parts.length; i += 2) {
            String key = parts[i];
            String value = parts[i + 1];
            if (value.length() == 0) {
                throw new NiException("Invalid route string (empty value after /" + key + "/): " + route);
            }
            if ("H".equals(key)) {
                if (host != null) {
                    break; // next hop
                }
                host = value;
            } else if ("S".equals(key)) {
                port = value;
            } else if (!"W".equals(key) && !"P".equals(key)) {
                throw new NiException("Invalid route string (unknown field /" + key + "/): " + route);
            }
        }
        return new String[] {host, port};
    }

    private static int parsePort(String s) throws NiException {
        try {
            int p = Integer.parseInt(s);
            if (p > 0 && p < 65536) {
                return p;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        throw new NiException("Invalid service (port number expected): " + s);
    }
}
