// Stand-in for the engine's container event listener that ignores every event; services override what they need.
package com.sap.engine.frame.container.event;

public class ContainerEventListenerAdapter implements ContainerEventListener {

    public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
    }

    public void interfaceNotAvailable(String interfaceName) {
    }
}
