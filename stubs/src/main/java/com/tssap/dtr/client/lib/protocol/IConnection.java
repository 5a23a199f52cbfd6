// Stand-in for the HTTP client library's connection to one server.
package com.tssap.dtr.client.lib.protocol;

public interface IConnection {

    /** Ends the connection; later requests on it fail. */
    void close();
}
