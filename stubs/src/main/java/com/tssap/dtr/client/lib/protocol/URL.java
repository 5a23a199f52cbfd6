// Stand-in for the HTTP client library's URL: protocol, host, port and path.
package com.tssap.dtr.client.lib.protocol;

import java.net.MalformedURLException;

/** Only http and https. toString gives protocol://host:port/path (no path: protocol://host:port). */
public class URL {

    private final String mm_protocol;
    private final String mm_host;
    private final int mm_port;
    private final String mm_path;

    public URL(String protocol, String host, int port, String path) {
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("No host given");
        }
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        mm_protocol = protocol.toLowerCase();
        mm_host = host;
        mm_port = port;
        mm_path = path == null ? "" : (path.length() == 0 || path.startsWith("/") ? path : "/" + path);
    }

    /** Parses protocol://host[:port][/path]; the port defaults to 80 (http) or 443 (https). */
    public URL(String url) throws MalformedURLException {
        this(parse(url));
    }

    private URL(java.net.URL u) {
        this(u.getProtocol(), u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort(), u.getPath());
    }

    private static java.net.URL parse(String url) throws MalformedURLException {
        java.net.URL u = new java.net.URL(url);
        if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
            throw new MalformedURLException("Unsupported protocol: " + url);
        }
        if (u.getHost() == null || u.getHost().length() == 0) {
            throw new MalformedURLException("No host in " + url);
        }
        return u;
    }

    public String getProtocol() {
        return mm_protocol;
    }

    public String getHost() {
        return mm_host;
    }

    public int getPort() {
        return mm_port;
    }

    /** The path, "" or starting with "/". */
    public String getPath() {
        return mm_path;
    }

    public String toString() {
        return mm_protocol + "://" + mm_host + ":" + mm_port + mm_path;
    }
}
