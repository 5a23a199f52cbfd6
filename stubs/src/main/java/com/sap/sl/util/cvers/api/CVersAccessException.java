// Stand-in for the component version store's access error.
package com.sap.sl.util.cvers.api;

public class CVersAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public CVersAccessException(String message) {
        super(message);
    }

    public CVersAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
