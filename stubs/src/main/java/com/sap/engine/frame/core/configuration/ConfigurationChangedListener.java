// Stand-in for the engine configuration manager's listener, told of committed changes at or under the path it registered for.
package com.sap.engine.frame.core.configuration;

public interface ConfigurationChangedListener {

    /** Called (on the configuration manager's delivery thread) once per commit that changed something at, under or above (by deletion) the registered path. */
    void configurationChanged(ChangeEvent event);
}
