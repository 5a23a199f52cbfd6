// Stand-in for the engine configuration manager's exception for a sub-configuration, file or property entry that already exists.
package com.sap.engine.frame.core.configuration;

public class NameAlreadyExistsException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    public NameAlreadyExistsException(String message) {
        super(message);
    }

    public NameAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
