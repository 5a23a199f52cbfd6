// Stand-in for the engine's exception (unchecked) of registering a message listener where one is registered already.
package com.sap.engine.frame.cluster.message;

public class ListenerAlreadyRegisteredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ListenerAlreadyRegisteredException(String message) {
        super(message);
    }
}
