// Stand-in for the engine's lock table (in process): the locks of the administrative and the logical locking services.
package com.sap.engine.frame.core.locking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The one lock table of the engine. Modes: 'S' shared (with other S and O), 'E' exclusive and
 * cumulative (its owner may take it again, and S or E beside it), 'X' exclusive and not
 * cumulative (nobody, its owner included, may lock the same name and argument again), 'O'
 * optimistic (beside S and O; dropped when another owner takes E or X), 'R' turns the owner's O
 * into E (LockException when the O was dropped).
 */
public class LockTable implements AdministrativeLocking {

    private static final class Held {
        final String owner;
        final String user;
        final String name;
        final String argument;
        char mode;
        int count = 1;

        Held(String owner, String user, String name, String argument, char mode) {
            this.owner = owner;
            this.user = user;
            this.name = name;
            this.argument = argument;
            this.mode = mode;
        }
    }

    private final List<Held> mm_held = new ArrayList<Held>();

    public synchronized void lock(String owner, String name, String argument, char mode, String user, int timeout)
            throws LockException, TechnicalLockException {
        check(owner, name, mode);
        String arg = argument == null ? "" : argument;
        long deadline = System.currentTimeMillis() + Math.max(0, timeout);
        if (mode == 'R') {
            Held o = find(owner, name, arg, 'O');
            if (o == null) {
                throw new LockException("The optimistic lock of " + owner + " on " + name + "(" + arg + ") was lost");
            }
            mm_held.remove(o);
            try {
                lock(owner, name, arg, 'E', user, timeout);
            } catch (LockException e) {
                mm_held.add(o);
                throw e;
            }
            return;
        }
        while (true) {
            Held conflict = conflict(owner, name, arg, mode);
            if (conflict == null) {
                break;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new LockException("Cannot lock " + name + "(" + arg + ") in mode " + mode + " for " + owner
                        + ": locked in mode " + conflict.mode + " by " + conflict.owner + " (user " + conflict.user + ")");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TechnicalLockException("Interrupted while waiting for " + name);
            }
        }
        if (mode == 'E' || mode == 'X') {
            for (Iterator<Held> i = mm_held.iterator(); i.hasNext();) {
                Held h = i.next();
                if (h.mode == 'O' && !h.owner.equals(owner) && same(h, name, arg)) {
                    i.remove(); // optimistic locks of others are invalidated
                }
            }
        }
        Held mine = find(owner, name, arg, mode);
        if (mine != null) {
            mine.count++;
        } else {
            mm_held.add(new Held(owner, user, name, arg, mode));
        }
    }

    /**
     * The asynchronous flag is ignored in this stub: the hold is dropped and waiting lockers are
     * woken before the call returns, the same as unlockAll below. The engine's locking service can
     * instead send an asynchronous unlock to its lock server without waiting for the reply.
     */
    public synchronized void unlock(String owner, String name, String argument, char mode, boolean asynchronous)
            throws TechnicalLockException {
        check(owner, name, mode);
        Held h = find(owner, name, argument == null ? "" : argument, mode);
        if (h != null && --h.count <= 0) {
            mm_held.remove(h);
            notifyAll();
        }
    }

    public synchronized void unlockAll(String owner, boolean asynchronous) throws TechnicalLockException {
        for (Iterator<Held> i = mm_held.iterator(); i.hasNext();) {
            if (i.next().owner.equals(owner)) {
                i.remove();
            }
        }
        notifyAll();
    }

    public synchronized LockEntry[] getLocks(String name, String argument) throws TechnicalLockException {
        List<LockEntry> result = new ArrayList<LockEntry>();
        for (Held h : mm_held) {
            if ((name == null || h.name.equals(name)) && (argument == null || h.argument.equals(argument))) {
                result.add(new LockEntry(h.owner, h.user, h.name, h.argument, h.mode, h.count));
            }
        }
        return result.toArray(new LockEntry[result.size()]);
    }

    public String createUniqueOwner() {
        return "owner-" + UUID.randomUUID();
    }

    private Held conflict(String owner, String name, String arg, char mode) {
        for (Held h : mm_held) {
            if (!same(h, name, arg)) {
                continue;
            }
            boolean own = h.owner.equals(owner);
            if (h.mode == 'X') {
                return h;
            }
            if (h.mode == 'O' && !own && (mode == 'E' || mode == 'X')) {
                continue; // will be invalidated
            }
            if (mode == 'X') {
                return h;
            }
            if (own || (mode == 'S' || mode == 'O') && (h.mode == 'S' || h.mode == 'O')) {
                continue;
            }
            return h;
        }
        return null;
    }

    private Held find(String owner, String name, String arg, char mode) {
        for (Held h : mm_held) {
            if (h.owner.equals(owner) && same(h, name, arg) && h.mode == mode) {
                return h;
            }
        }
        return null;
    }

    private static boolean same(Held h, String name, String arg) {
        return h.name.equals(name) && h.argument.equals(arg);
    }

    private static void check(String owner, String name, char mode) {
        if (owner == null || name == null) {
            throw new IllegalArgumentException("Lock owner and name are required");
        }
        if ("SEXOR".indexOf(mode) < 0) {
            throw new IllegalArgumentException("Unknown lock mode '" + mode + "'");
        }
    }
}
