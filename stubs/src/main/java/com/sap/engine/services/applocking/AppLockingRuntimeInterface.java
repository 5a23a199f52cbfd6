// Stand-in for the engine's application locking service interface (bound in naming as "applocking"): the way to logical locking.
package com.sap.engine.services.applocking;

public interface AppLockingRuntimeInterface {

    LogicalLockingFactory getLogicalLockingFactory();
}
