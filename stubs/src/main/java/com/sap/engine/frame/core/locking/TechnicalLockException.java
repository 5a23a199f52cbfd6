// Stand-in for the engine's exception of a locking service that fails for a technical reason.
package com.sap.engine.frame.core.locking;

public class TechnicalLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public TechnicalLockException(String message) {
        super(message);
    }

    public TechnicalLockException(String message, Throwable cause) {
        super(message, cause);
    }
}
