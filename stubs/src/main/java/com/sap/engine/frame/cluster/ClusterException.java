// Stand-in for the engine's exception of a failed cluster operation (e.g. a message that cannot be delivered).
package com.sap.engine.frame.cluster;

public class ClusterException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClusterException(String message) {
        super(message);
    }

    public ClusterException(String message, Throwable cause) {
        super(message, cause);
    }
}
