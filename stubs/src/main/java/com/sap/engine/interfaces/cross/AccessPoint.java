// Stand-in for the engine's access point: host, port and protocol where a cluster node can be reached.
package com.sap.engine.interfaces.cross;

import java.io.Serializable;

public class AccessPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mm_host;
    private final int mm_port;
    private final String mm_protocol;

    public AccessPoint(String host, int port, String protocol) {
        mm_host = host;
        mm_port = port;
        mm_protocol = protocol;
    }

    public String getHost() {
        return mm_host;
    }

    public int getPort() {
        return mm_port;
    }

    /** e.g. "P4". */
    public String getProtocol() {
        return mm_protocol;
    }

    public boolean equals(Object o) {
        if (!(o instanceof AccessPoint)) {
            return false;
        }
        AccessPoint a = (AccessPoint) o;
        return a.mm_port == mm_port && String.valueOf(a.mm_host).equals(String.valueOf(mm_host))
                && String.valueOf(a.mm_protocol).equals(String.valueOf(mm_protocol));
    }

    public int hashCode() {
        return String.valueOf(mm_host).hashCode() * 31 + mm_port;
    }

    public String toString() {
        return mm_protocol + "://" + mm_host + ":" + mm_port;
    }
}
