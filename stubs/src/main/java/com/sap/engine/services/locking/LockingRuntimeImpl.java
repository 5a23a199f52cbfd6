// Stand-in for the engine's locking service (in process): hands out administrative locking over the engine's lock table.
package com.sap.engine.services.locking;

import com.sap.engine.frame.core.locking.AdministrativeLocking;
import com.sap.engine.frame.core.locking.LockTable;

public class LockingRuntimeImpl implements LockingRuntimeInterface {

    private final LockTable mm_table;

    public LockingRuntimeImpl(LockTable table) {
        mm_table = table;
    }

    public AdministrativeLocking getAdministrativeLocking() {
        return mm_table;
    }
}
