// Stand-in for the engine's administrative locking: named locks held by explicit owners until they unlock them.
package com.sap.engine.frame.core.locking;

/** Locks on (name, argument) pairs, held by an owner; see {@link LockTable} for the modes. */
public interface AdministrativeLocking {

    /**
     * @param mode    'S', 'E', 'X', 'O' or 'R' (see {@link LockTable})
     * @param timeout milliseconds to wait for conflicting locks to go; 0 fails at once
     * @throws LockException when another lock conflicts
     */
    void lock(String owner, String name, String argument, char mode, String user, int timeout)
            throws LockException, TechnicalLockException;

    /** Releases one hold of the owner's lock; nothing happens when it holds none. */
    void unlock(String owner, String name, String argument, char mode, boolean asynchronous) throws TechnicalLockException;

    void unlockAll(String owner, boolean asynchronous) throws TechnicalLockException;

    /** The locks on name (null: any) with argument (null: any). */
    LockEntry[] getLocks(String name, String argument) throws TechnicalLockException;

    /** A new owner name no one else uses. */
    String createUniqueOwner() throws TechnicalLockException;
}
