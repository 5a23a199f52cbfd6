package com.sap.smd.server.exec;

/**
 * The timeout count belongs to this handler instance, is never reset, and adds up over all runs;
 * an instance given to several executors shares one count.
 */
public class DiscardWithThresholdOnTimeOut extends
												   DiscardExecutionOnTimeOut
{
    private int mm_nbTimeOutBeforeDiscard;
    private int mm_timeOutCount;
    
    /**
     * Discard an execution if it times out more than a threshold.
     * 
     * @param nbTimeOutBeforeDiscard the number of time out that when the execution is executed - not the 
     * number of times the execution fails. In other words if this threshold is set to 1 then at the first 
     * time out the execution will still not be removed from the schedule. At the second time out though 
     * the execution will be discarded (removed from the schedule).
     */
    public DiscardWithThresholdOnTimeOut(int nbTimeOutBeforeDiscard)
    {
        mm_nbTimeOutBeforeDiscard = nbTimeOutBeforeDiscard;
        mm_timeOutCount = 0;
    }
    
    
    public void timeOutAction(StopWatchExecutor swExecutor)
    {
        mm_timeOutCount++;
        // With a threshold of 1, the first timeout makes the count 1 and keeps the executor; the
        // second makes it 2 and discards it.
        if (mm_timeOutCount > mm_nbTimeOutBeforeDiscard) 
        {
        	super.timeOutAction(swExecutor);
        }
    }
}
