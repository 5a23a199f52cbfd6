// Stand-in for the engine's exception of a lock that cannot be granted because another owner holds a conflicting one.
package com.sap.engine.frame.core.locking;

public class LockException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockException(String message) {
        super(message);
    }
}
