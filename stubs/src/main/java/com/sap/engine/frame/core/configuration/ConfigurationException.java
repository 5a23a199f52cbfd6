// Stand-in for the engine configuration manager's exception for any failure of the engine's configuration manager.
package com.sap.engine.frame.core.configuration;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
