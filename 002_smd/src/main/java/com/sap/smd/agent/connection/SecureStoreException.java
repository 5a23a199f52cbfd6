package com.sap.smd.agent.connection;

/**
 *
 * The exception for the case when some problem occurred when the secure store file is created.
 *
 */
public class SecureStoreException extends Exception {

    /**
     * Fixed so that serialized instances stay readable; changing it breaks deserialization across
     * builds.
     */
    static final long serialVersionUID = -6042057652579080153L;

    public SecureStoreException(final String message, final Throwable t) {
        super(message, t);
    }

}
