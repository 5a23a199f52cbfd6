// Stand-in for the engine's logical locking (in process): locks owned by the calling thread's transaction or session.
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.LockTable;
import com.sap.engine.frame.core.locking.TechnicalLockException;

/**
 * Locks in the engine's lock table whose owner is the calling thread's user transaction
 * (lifetime 1) or user session (lifetime 2) in this namespace: here the namespace, the lifetime
 * and the thread. Modes as in {@link LockTable}.
 */
public class LogicalLocking {

    public static final byte LIFETIME_TRANSACTION = 1;
    public static final byte LIFETIME_USERSESSION = 2;

    private final LockTable mm_table;
    private final String mm_namespace;
    private final String mm_description;

    public LogicalLocking(LockTable table, String namespace, String description) {
        mm_table = table;
        mm_namespace = namespace;
        mm_description = description;
    }

    public String getNamespace() {
        return mm_namespace;
    }

    public String getDescription() {
        return mm_description;
    }

    /**
     * @param timeout milliseconds to wait for conflicting locks to go; 0 fails at once
     * @throws LockException when another owner holds a conflicting lock
     */
    public void lock(byte lifetime, String name, String argument, char mode, int timeout)
            throws LockException, TechnicalLockException {
        mm_table.lock(owner(lifetime), name, argument, mode, Thread.currentThread().getName(), timeout);
    }

    public void unlock(byte lifetime, String name, String argument, char mode, boolean asynchronous)
            throws TechnicalLockException {
        mm_table.unlock(owner(lifetime), name, argument, mode, asynchronous);
    }

    /** Releases every lock of the calling thread's transaction or session in this namespace. */
    public void unlockAll(byte lifetime, boolean asynchronous) throws TechnicalLockException {
        mm_table.unlockAll(owner(lifetime), asynchronous);
    }

    private String owner(byte lifetime) {
        if (lifetime != LIFETIME_TRANSACTION && lifetime != LIFETIME_USERSESSION) {
            throw new IllegalArgumentException("Unknown lock lifetime " + lifetime);
        }
        return mm_namespace + (lifetime == LIFETIME_TRANSACTION ? "/transaction/" : "/session/") + Thread.currentThread().getId();
    }
}
