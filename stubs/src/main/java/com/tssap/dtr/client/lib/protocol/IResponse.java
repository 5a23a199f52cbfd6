// Stand-in for the HTTP client library's response.
package com.tssap.dtr.client.lib.protocol;

public interface IResponse {

    /** The HTTP status code. */
    int getStatus();

    /** Milliseconds from sending the request to the end of the response. */
    long getDuration();
}
