// Stand-in for the engine's listener of container events: service interfaces becoming available or going away.
package com.sap.engine.frame.container.event;

public interface ContainerEventListener {

    /** The interface registered under this name (e.g. "shell", "jmx") can now be used. */
    void interfaceAvailable(String interfaceName, Object interfaceImpl);

    /** The interface registered under this name is gone. */
    void interfaceNotAvailable(String interfaceName);
}
