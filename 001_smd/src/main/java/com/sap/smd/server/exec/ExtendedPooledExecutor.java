/*
 * Extends the pooled executor with two ways to handle a command that arrives when the pool is at
 * its maximum and the queue refuses it. increasePoolSizeWhenBlocked raises the pool limits.
 * createThreadWhenBlocked instead allows a fixed number of threads beyond the maximum before
 * rejecting. The handler installed last replaces any earlier one.
 */
package com.sap.smd.server.exec;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

public class ExtendedPooledExecutor extends PooledExecutor {

    public ExtendedPooledExecutor() {
        super();
    }

    public ExtendedPooledExecutor(int maxPoolSize) {
        super(maxPoolSize);
    }

    public ExtendedPooledExecutor(Channel channel) {
        super(channel);
    }

    public ExtendedPooledExecutor(Channel channel, int maxPoolSize) {
        super(channel, maxPoolSize);
    }

    public void increasePoolSizeWhenBlocked() {
        super.setBlockedExecutionHandler(new IncreasePoolSizeExecutionHandler());
    }

    public void createThreadWhenBlocked(int MaxNbThreadOverLimit) {
        super.setBlockedExecutionHandler(new CreateThreadWhenBlockedHandler(this, MaxNbThreadOverLimit));
    }

    public class IncreasePoolSizeExecutionHandler implements BlockedExecutionHandler {
        public boolean blockedAction(Runnable command) throws InterruptedException {
            // Grows both limits by 20%, rounded, and by at least one: 10 becomes 12 and 3 becomes 4,
            // while 1 and 2 become 2 and 3.
            final int newMax = Math.max(getMaximumPoolSize() + 1, (int) Math.round(getMaximumPoolSize() * 1.2));
            // Returning false makes execute retry the command, which now fits under the raised
            // maximum. Raising the minimum as well means later commands also start new threads up
            // to that size.
            setMaximumPoolSize(newMax);
            setMinimumPoolSize(newMax);
            return false;
        }
    }

    public static class CreateThreadWhenBlockedHandler implements BlockedExecutionHandler {
        private ExtendedPooledExecutor mm_pe;
        private int mm_maxNbThreadOverLimit;

        public CreateThreadWhenBlockedHandler(ExtendedPooledExecutor exec, int maxNbThreadOverLimit) {
            mm_pe = exec;
            mm_maxNbThreadOverLimit = maxNbThreadOverLimit;
        }

        public boolean blockedAction(Runnable command) throws InterruptedException {
            // Rejects once the pool exceeds its maximum by the allowance. With maximum 10 and
            // allowance 2, threads are added up to 12.
            synchronized (mm_pe) {
                // Locks the executor, as its own synchronized methods do, so reading the pool size
                // and adding a thread stay consistent. An allowance of 0 rejects at once.
                if ((mm_pe.poolSize_ - mm_pe.maximumPoolSize_) >= mm_maxNbThreadOverLimit) {
                    throw new RuntimeException("ExtendedPooledExecutor is blocked : " + "maximum pool size : " + mm_pe.maximumPoolSize_ + ", " + "current pool size :" + mm_pe.poolSize_);
                } else {
                    mm_pe.addThread(command);
                }
            }
            // True tells execute the command is handled, since addThread runs it on the new
            // thread.
            return true;
        }
    }

}
