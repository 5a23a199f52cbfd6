package com.sap.smd.server.exec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for server execution manager.
 * 
 * @see com.sap.smd.server.exec.StopWatchExecutor
 * 
 */
public interface IExecutionManager {

    /**
     * Schedules a command for non-concurrent execution. The StopWatch
     * intercepts the execution for timeout and operation measurement.
     * 
     * <p>
     * The execution is registered with a given executor. An executor is
     * identified by its name.
     */
    public void scheduleExecution(StopWatchExecutor executor);

    /**
     * Schedules a command for concurrent execution. The StopWatch intercepts
     * the execution for timeout and operation measurement.
     * 
     * <p>
     * The execution is registered with a given executor. An executor is
     * identified by its name.
     * 
     * @param delay Delay in milliseconds.
     * @param period Period in milliseconds after which a command is re-executed
     *            (0 - async execution only once)
     */
    public void scheduleExecution(StopWatchExecutor executor, long delay, long period);

    /**
     * Schedules a command for concurrent execution. The StopWatch intercepts
     * the execution for timeout and operation measurement.
     * 
     * <p>
     * The execution is registered with a given executor. An executor is
     * identified by its name.
     * 
     * @param delay Delay in milliseconds.
     * @param period Period in milliseconds after which a command is re-executed
     *            (0 - async execution only once)
     * @param fixedRate Flag for fixed or fixed delay re-scheduling.
     */
    public void scheduleExecution(StopWatchExecutor executor, long delay, long period, boolean fixedRate);

    /**
     * Runs the executor's current method runner; may block and can be interrupted. StopWatchProxy
     * calls it with a timeout of 0 and then waits on its own result.
     */
    public void execute(StopWatchExecutor executor, long timeout) throws InterruptedException;

    /**
     * Creates an instance of StopWatchExecutor and registers it with a unique
     * identifier. If an entry with that identifier already exists the existing
     * object is returned.
     */
    public StopWatchExecutor createExecutor(String id);

    /**
     * Gets an already registered executor. An executor has to be registered
     * with this execution manager by calling the appropriate methods
     * registering.
     * 
     * @see com.sap.smd.server.exec.StopWatchExecutor
     */
    public StopWatchExecutor getExecutor(String id);

    /**
     * Removes an executor object.
     */
    public void removeExecutor(StopWatchExecutor executor);

    /**
     * Returns the executors registered with this manager.
     */
    public StopWatchExecutor[] getExecutors();

    public String toString();

    /**
     * Writes the report to os; write failures surface as IOException.
     */
    public void toString(OutputStream os) throws IOException;

    /*
     * getter setter
     */
    public void setPool(ExtendedPooledExecutor pool);

    /**
     * Returns the pool set by setPool.
     */
    public ExtendedPooledExecutor getPool();
    
    public String getNamespace();
}
