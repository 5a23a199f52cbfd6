// Stand-in for the engine's application locking service (in process): logical locking objects over the engine's lock table.
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.LockTable;
import com.sap.engine.frame.core.locking.TechnicalLockException;

public class AppLockingRuntimeImpl implements AppLockingRuntimeInterface, LogicalLockingFactory {

    private final LockTable mm_table;

    public AppLockingRuntimeImpl(LockTable table) {
        mm_table = table;
    }

    public LogicalLockingFactory getLogicalLockingFactory() {
        return this;
    }

    public LogicalLocking createLogicalLocking(String namespace, String description) throws TechnicalLockException {
        if (namespace == null || namespace.length() == 0) {
            throw new TechnicalLockException("A logical locking needs a namespace");
        }
        return new LogicalLocking(mm_table, namespace, description);
    }
}
