/*
 * Holds two lazily created counting locks, one capping concurrent outgoing remote accesses and one
 * capping incoming registrations. Each lock's size comes from the service frame properties and
 * defaults to 5. Callers pair an acquire with a release; acquire waits without giving up on
 * interrupts, and release goes through ExSemaphore, which ignores releases beyond the initial
 * permit count. The setters can swap in any Sync in place of the default lock.
 */
package com.sap.smd.local;

import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;
import EDU.oswego.cs.dl.util.concurrent.Sync;

/**
 * A static utility class which holds the locks that limit the number of concurrent
 * outgoing remote accesses and incoming registrations.
 */
public class RemoteAccessUtil {
    
    private static final String NB_CONCURRENT_REMOTE_ACCESS = "nb.outgoing.concurrent.remote.access";
    private static final String NB_CONCURRENT_REG_ACCESS = "nb.incoming.concurrent.reg.access";
    public static Sync mm_remoteAccessLock;
    public static Sync mm_registrationLock;

    public static synchronized Sync getRemoteAccessLock() {
        if (mm_remoteAccessLock == null) {
            // If the property is not a number, Integer.parseInt throws NumberFormatException, the
            // field stays null, and the next call tries again.
            String nbAllowedAccess = SMDManager.getInstance().getServiceFrameProps().getProperty(NB_CONCURRENT_REMOTE_ACCESS, "5");
            int nbConcurrentAccess = Integer.parseInt(nbAllowedAccess);
            SMDLogger.debug("[RemoteAccessUtil.getRemoteAccessLock] Init lock with value : " + nbConcurrentAccess);
            // With the default of 5 permits, a sixth concurrent acquirer blocks until one is
            // released, and a release that would push the count above 5 is ignored.
            mm_remoteAccessLock = new ExSemaphore(nbConcurrentAccess);
        }
        return mm_remoteAccessLock;
    }

    public static void acquireRemoteAccessLock() {
        boolean interrupted = false;
        // Loops until a permit is actually obtained, even if the waiting thread is interrupted one
        // or more times.
        while (true) {
            try {
                getRemoteAccessLock().acquire();
                break;
            } catch (InterruptedException e) {
                // Interrupted while waiting; keeps waiting for a permit and restores the flag afterwards
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the interrupt flag that the catch consumed, so code higher up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }// END acquireRemoteAccess

    /**
     * Releases look up the lock again each time, so a permit taken on the old lock and released
     * after this call is returned to the new lock.
     */
    public static synchronized void setRemoteAccessLock(Sync theLock) {
        mm_remoteAccessLock = theLock;
    }

    public static void releaseRemoteAccessLock() {
        getRemoteAccessLock().release();
    }

    public static synchronized Sync getRegistrationLock() {
        if (mm_registrationLock == null) {
            // Same lazy setup as the remote access lock, but read from its own property with the
            // same default of 5.
            String nbAllowedAccess = SMDManager.getInstance().getServiceFrameProps().getProperty(NB_CONCURRENT_REG_ACCESS, "5");
            int nbConcurrentAccess = Integer.parseInt(nbAllowedAccess);
            SMDLogger.debug("[RemoteAccessUtil.getRegistrationLock] Init lock with value : " + nbConcurrentAccess);
            mm_registrationLock = new ExSemaphore(nbConcurrentAccess);
        }
        return mm_registrationLock;
    }

    public static void acquireRegistrationLock() {
        boolean interrupted = false;
        while (true) {
            try {
                getRegistrationLock().acquire();
                break;
            } catch (InterruptedException e) {
                // Interrupted while waiting; keeps waiting for a permit and restores the flag afterwards
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }// END acquireRegistrationLock

    public static synchronized void setRegistrationLock(Sync theLock) {
        mm_registrationLock = theLock;
    }

    public static void releaseRegistrationLock() {
        getRegistrationLock().release();
    }
}
