// Stand-in for the engine's locking service interface (bound in naming as "locking"): the way to administrative locking.
package com.sap.engine.services.locking;

import com.sap.engine.frame.core.locking.AdministrativeLocking;

public interface LockingRuntimeInterface {

    AdministrativeLocking getAdministrativeLocking();
}
