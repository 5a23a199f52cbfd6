// Stand-in for the engine configuration manager's exception for a configuration, file or property entry that does not exist.
package com.sap.engine.frame.core.configuration;

public class NameNotFoundException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    public NameNotFoundException(String message) {
        super(message);
    }

    public NameNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
