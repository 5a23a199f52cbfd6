// Stand-in for the engine configuration manager's exception for a configuration locked for writing by another handler.
package com.sap.engine.frame.core.configuration;

public class ConfigurationLockedException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    public ConfigurationLockedException(String message) {
        super(message);
    }

    public ConfigurationLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
