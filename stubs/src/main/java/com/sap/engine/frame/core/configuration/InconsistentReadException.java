// Stand-in for the engine configuration manager's exception for data that changed while it was being read.
package com.sap.engine.frame.core.configuration;

public class InconsistentReadException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    public InconsistentReadException(String message) {
        super(message);
    }

    public InconsistentReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
