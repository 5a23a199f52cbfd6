// Stand-in for the user management's exception.
package com.sap.security.api;

public class UMException extends Exception {

    private static final long serialVersionUID = 1L;

    public UMException(String message) {
        super(message);
    }

    public UMException(String message, Throwable cause) {
        super(message, cause);
    }
}
