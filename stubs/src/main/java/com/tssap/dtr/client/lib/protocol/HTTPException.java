// Stand-in for the HTTP client library's protocol error (a reply that is no valid HTTP, a failed request).
package com.tssap.dtr.client.lib.protocol;

public class HTTPException extends Exception {

    private static final long serialVersionUID = 1L;

    public HTTPException(String message) {
        super(message);
    }

    public HTTPException(String message, Throwable cause) {
        super(message, cause);
    }
}
