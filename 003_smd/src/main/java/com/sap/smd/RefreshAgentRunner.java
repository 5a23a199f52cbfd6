/*
 * Runs SMDManager.refreshManagedAgents(true, true) on a thread started by the engine thread
 * system. The runner thread blocks on a one-count CountDown that the worker releases when the
 * refresh ends. If the blocked runner is interrupted, the interrupt is passed to the worker.
 * mm_waitInterrupted covers the case where the worker has not started yet.
 */
package com.sap.smd;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.IRunner;
import EDU.oswego.cs.dl.util.concurrent.CountDown;

public class RefreshAgentRunner implements IRunner {

    private Thread mm_currentThread;
    /**
     * Volatile because the worker writes it and the interrupted runner thread reads it.
     */
    private volatile Thread mm_engineThread;
    private volatile boolean mm_waitInterrupted;
    public static final String RUNNER_NAME = "smdmanager:refreshAgents";

    /* (non-Javadoc)
      * @see com.sap.smd.server.exec.IRunner#run()
      */
    public void run() throws Throwable {
        mm_currentThread = Thread.currentThread();
        mm_waitInterrupted = false;

        // A count of 1 means the worker's single release() unblocks acquire().
        final CountDown blockSync = new CountDown(1);

        SMDManager.getInstance().getApplicationServiceContext().getCoreContext().getThreadSystem().startThread(
            new Runnable() {
                public void run() {
                    mm_engineThread = Thread.currentThread();
                    // Catches an interrupt that came before mm_engineThread was set. The runner
                    // found null and interrupted nothing, so the worker interrupts itself here.
                    if (mm_waitInterrupted) {
                        Thread.currentThread().interrupt();
                    }
                    try {
                        SMDManager.getInstance().refreshManagedAgents(true, true);
                    } finally {
                        // notify the runner that it can go home
                        blockSync.release();
                        // Cleared so a late interrupt from the runner no longer reaches this
                        // thread after the refresh has returned.
                        mm_engineThread = null;
                    }
                }
            },
            false,
            true);

        try {
            blockSync.acquire();
        } catch (InterruptedException e) {
            // The flag is set before mm_engineThread is read. So either the worker sees the flag
            // or the runner sees the worker's thread.
            mm_waitInterrupted = true;
            Thread runningThread = mm_engineThread;
            if (runningThread != null) {
                runningThread.interrupt();
            }
            // The interrupt is logged, not rethrown, and run() returns without waiting for the
            // refresh to finish.
            SMDLogger.exception("[SMDServerFrame.refresh] waiting for refreshManagedAgents action was interrupted", e);
        }

        // Afterwards getCurrentThread returns null.
        mm_currentThread = null;

    }

    /* (non-Javadoc)
      * @see com.sap.smd.server.exec.IRunner#getCurrentThread()
      */
    public Thread getCurrentThread() {
        return mm_currentThread;
    }
}
