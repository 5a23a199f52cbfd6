package com.sap.smd.local;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

/**
 * Semaphore that will not release more than its initial amount of permits.
 */
public class ExSemaphore extends Semaphore {
    long mm_initialPermits;

    public ExSemaphore(long aInitialPermits) {
        super(aInitialPermits);
        mm_initialPermits = aInitialPermits;
    }

    @Override
    public synchronized void release() {
        if (permits_ < mm_initialPermits) {
            super.release();
        }
    }

    @Override
    public synchronized void release(long n) {
        super.release(Math.min(mm_initialPermits - permits_, n));
    }
}
