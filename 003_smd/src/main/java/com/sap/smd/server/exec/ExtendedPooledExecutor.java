package com.sap.smd.server.exec;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

// extension of PooledExecutor adding classes for blocked execution handling
public class ExtendedPooledExecutor extends PooledExecutor {

    // classes for blocked execution handling
    // * blocking increases maximum/minimum pool size by 20%
    public class IncreasePoolSizeExecutionHandler implements BlockedExecutionHandler
    {
        public boolean blockedAction(Runnable command) throws InterruptedException {
            // Both limits are set to the same value. 30 becomes 36 and 3 becomes 4, but 1 and 2
            // round to themselves (1.2 and 2.4), so they grow by one instead.
            int newMax = Math.max(getMaximumPoolSize() + 1, (int)Math.round(getMaximumPoolSize()*1.2));
            setMaximumPoolSize(newMax);
            setMinimumPoolSize(newMax);
            // Returns false, so this handler does not run the command itself.
            return false;
        }
    }
    
    
    public static class CreateThreadWhenBlockedHandler implements BlockedExecutionHandler {

        private ExtendedPooledExecutor mm_pe;
        private int mm_maxNbThreadOverLimit;

        public CreateThreadWhenBlockedHandler(ExtendedPooledExecutor exec,int maxNbThreadOverLimit)
        {
            mm_pe = exec;
            mm_maxNbThreadOverLimit = maxNbThreadOverLimit;
        }

        /**
         * Reads the pool's size fields under its lock. With maximum 30 and limit 30, the pool can
         * reach 60. The next blocked command then throws, and the RuntimeException reaches the
         * caller of execute.
         */
        public boolean blockedAction(Runnable command) throws InterruptedException {
        
        synchronized(mm_pe)
        {
        // we allow up to mm_maxNbThreadOverLimit threads over the limit
        if ((mm_pe.poolSize_ - mm_pe.maximumPoolSize_) >= mm_maxNbThreadOverLimit)
        {
        	throw new RuntimeException(new StringBuilder("ExtendedPooledExecutor is blocked : maximum pool " +
        			"size : ").append(mm_pe.maximumPoolSize_).append(", current pool size :").append(mm_pe.poolSize_).toString());        	// max thread exceed ==> exception
        }
        
        	// Starts a new thread that runs the command directly.
        	mm_pe.addThread(command);
        }
        return true;
        }
    }



    // constructors
    public ExtendedPooledExecutor()
    {
        super();
    }
    
    public ExtendedPooledExecutor(int maxPoolSize)
    {
        super(maxPoolSize);
    }
    
    public ExtendedPooledExecutor(Channel channel)
    {
        super(channel);
    }
    
    public ExtendedPooledExecutor(Channel channel,int maxPoolSize)
    {
        super(channel, maxPoolSize);
    }


    /**
     * Enables increased pool size policy on a blocked execution.
     */
    public void increasePoolSizeWhenBlocked()
    {
        super.setBlockedExecutionHandler(new IncreasePoolSizeExecutionHandler());
    }
    /**
     * Enables create thread when blocked policy on a blocked execution.
     */
    public void createThreadWhenBlocked(int MaxNbThreadOverLimit)
    {
        super.setBlockedExecutionHandler(new CreateThreadWhenBlockedHandler(this,MaxNbThreadOverLimit));
    }





    public class DiscardWhenBlocked implements BlockedExecutionHandler
    {
        public boolean blockedAction(Runnable command) {
			// Returns true without running the command, so the command is dropped.
			return true;
		}
    }
    
    
    /**
     * Enables discard policy on a blocked execution.
     */
    public void discardWhenBlocked(DiscardWhenBlocked dwb)
    {
        setBlockedExecutionHandler(dwb);
    }
    
    
    public Channel getChannel() {
        // Exposes the pool's internal hand-off channel, which callers then share with the pool.
        return handOff_;
    }

    
    
}
