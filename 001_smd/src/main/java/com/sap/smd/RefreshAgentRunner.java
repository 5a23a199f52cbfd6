package com.sap.smd;

import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.IRunner;
import EDU.oswego.cs.dl.util.concurrent.CountDown;

/**
 * Encapsulates a call to the refresh everything action as {@link IRunner}.
 * 
 * The action is executed on a separate engine thread while the calling thread waits for it.
 * If the waiting thread is interrupted (e.g. by {@link RefreshAgentObserver} on timeout),
 * the engine thread is interrupted as well.
 */
public class RefreshAgentRunner implements IRunner {
    
    
    /**
     * The Runner's name.
     */
    public static final String RUNNER_NAME = "smdmanager:refreshAgents";
    
    private Thread mm_currentThread;
    private volatile Thread mm_engineThread;
    private volatile boolean mm_waitInterrupted;

    /* (non-Javadoc)
     * @see com.sap.smd.server.exec.IRunner#run()
     */
    public void run() throws Throwable{
        // Recorded before the engine thread starts, so the observer can interrupt this waiting
        // thread on timeout.
        mm_currentThread = Thread.currentThread();
        mm_waitInterrupted = false;
        // Released in the engine thread's finally, so the wait ends even if the refresh throws.
        final CountDown blockSync = new CountDown(1);
        SMDManager.getInstance().getApplicationServiceContext().getCoreContext().getThreadSystem()
                .startThread(new Runnable(){
            public void run(){
                mm_engineThread = Thread.currentThread();
                if(mm_waitInterrupted) {
                    Thread.currentThread().interrupt();
                }
                try {
                    SMDManager.getInstance().refreshManagedAgents(true);
                }finally {
                    blockSync.release();
                    mm_engineThread = null;
                }
            }},false,true);
        try {
            blockSync.acquire();
        }catch(InterruptedException e){
            mm_waitInterrupted = true;
            final Thread runningThread = mm_engineThread;
            if(runningThread != null) {
                runningThread.interrupt();
            }
            SMDLogger.exception("[SMDServerFrame.refresh] waiting for refreshManagedAgents action was interrupted",e);
        }
        // Cleared so a later timeout does not interrupt this thread while it does other work.
        mm_currentThread = null;
    }
    
    
    public Thread getCurrentThread(){
        return mm_currentThread;
    }

}
