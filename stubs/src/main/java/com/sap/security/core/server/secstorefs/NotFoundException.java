// Stand-in for the secure store's "no such key" exception.
package com.sap.security.core.server.secstorefs;

public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
