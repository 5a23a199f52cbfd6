/*
 * Checked exception carrying a message and the underlying locking or naming failure as cause.
 */
package com.sap.smd.cluster.shareddata.exception;

public final class SharedDataException extends Exception {

    static final long serialVersionUID = -6734244492248283937L;

    public SharedDataException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
