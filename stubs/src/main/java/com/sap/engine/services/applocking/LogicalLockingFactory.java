// Stand-in for the engine's factory of logical locking objects, one per namespace.
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.TechnicalLockException;

public interface LogicalLockingFactory {

    /**
     * @param namespace   the namespace (a short prefix) the locking object's owners are named after
     * @param description what the namespace is for
     */
    LogicalLocking createLogicalLocking(String namespace, String description) throws TechnicalLockException;
}
