// Stand-in for the engine's container context: the way to the registry of service interfaces.
package com.sap.engine.frame.container;

import com.sap.engine.frame.container.registry.ObjectRegistry;

public class ContainerContext {

    private final ObjectRegistry mm_registry;

    public ContainerContext(ObjectRegistry registry) {
        mm_registry = registry;
    }

    public ObjectRegistry getObjectRegistry() {
        return mm_registry;
    }
}
