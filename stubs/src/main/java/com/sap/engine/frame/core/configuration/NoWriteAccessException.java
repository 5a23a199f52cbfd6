// Stand-in for the engine configuration manager's exception for a change through a configuration opened for reading.
package com.sap.engine.frame.core.configuration;

public class NoWriteAccessException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    public NoWriteAccessException(String message) {
        super(message);
    }

    public NoWriteAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
