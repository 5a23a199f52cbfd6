/*
 * Keeps one execution manager per namespace in a static registry. Each manager owns a ClockDaemon,
 * which fires periodic, dated and delayed triggers, and an ExtendedPooledExecutor, whose threads
 * run the work. get creates and initializes a manager the first time a namespace is requested.
 * scheduleExecution registers a StopWatchExecutor and hands the ClockDaemon a TaskTrigger, while
 * execute submits a TaskRunner to the pool and postTimeoutWatcher arms a TimeOutCallback for a
 * runner. Pool threads live in an ExecTG thread group and clock threads in an ExecClockDaemonTG
 * group. shutdown unregisters and disposes managers, after which their scheduleExecution and
 * execute throw.
 */
package com.sap.smd.server.exec;

import com.sap.smd.log.SMDLogger;
import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

/**
 * Implementation of the Execution Manager for StopWatchExecutor. Periodic and scheduled executions are triggered by a
 * {@link ClockDaemon}, the executions themselves run in an {@link ExtendedPooledExecutor}.
 */
public class ExecutionManager implements IExecutionManager {

    /**
     * Daemon setting for the pool thread group, and for the clock thread group of every namespace
     * except the default one. When true, dispose also destroys both groups. It is read when the
     * groups are built, so it must be set before the first get for a namespace.
     */
    public static boolean DEAMON_FLAG = false;

    private static final String DEFAULT_EXEC_MGR_NAME = "default";

    /** Keep alive time period, e.g. period */
    public long DEFAULT_PING_PERIOD = 30 * 1000; // 30 sec

    /**
     * Half the ping period, which is 15000 ms with the 30 s default.
     */
    public long DEFAULT_PING_WARNING_THRESHOLD = DEFAULT_PING_PERIOD / 2;
    /**
     * Timeout used by the one-argument scheduleExecution: 15000 + 5000 = 20000 ms. It is computed
     * once at construction, so later changes to the public period fields do not alter it.
     */
    private long DEFAULT_PING_TIMEOUT = DEFAULT_PING_WARNING_THRESHOLD + 5 * 1000;

    /**
     * Registered executors by id
     */
    private Hashtable mm_executors = new Hashtable(100);

    /**
     * Pooled Executor instance
     */
    protected ExtendedPooledExecutor mm_pool;

    /**
     * Registry of all Execution Manager instances
     */
    static Hashtable mm_emInstances = null;

    /**
     * True between init and dispose, or until setPool starts over. scheduleExecution and execute
     * check it to refuse work on a disposed manager.
     */
    private boolean m_init;
    private ExecThreadGroup mm_EMThreadGroup = null;
    private ExecThreadGroup mm_EMDaemonThreadGroup = null;
    private String mm_nameSpace = null;

    protected ClockDaemon m_clockDaemon;

    ExecutionManager(String namespace) {
        createEMThreadGroup(namespace); // we MUST create the thread group if we want that automatically the
        // threads will be added to the thread group
        mm_EMDaemonThreadGroup = new ExecThreadGroup(namespace, "ExecClockDaemonTG");

        // A namespace of 31 or more characters throws here, and the manager is never registered.
        if (namespace.length() > 30) {
            throw new IllegalArgumentException("[ExecutionManager.ExecutionManager] name space too long.");
        }
        mm_nameSpace = namespace;
        SMDLogger.info("Create an Execution Manager " + namespace + " @ " + hashCode());
    }

    /**
     * @param namespace
     */
    private void createEMThreadGroup(String namespace) {
        mm_EMThreadGroup = new ExecThreadGroup(namespace, "ExecTG");
        mm_EMThreadGroup.setDaemon(DEAMON_FLAG);

    }

    /**
     * Returns the manager registered under the namespace "default".
     */
    public synchronized static IExecutionManager get() {
        return get(DEFAULT_EXEC_MGR_NAME);
    }

    /**
     * Creates the registry lazily. On the first call for a namespace it creates, initializes and
     * registers a manager; later calls return that same instance. The method is synchronized on
     * the class, like both shutdown methods, so creation and removal do not interleave.
     */
    public synchronized static IExecutionManager get(String namespace) {

        if (mm_emInstances == null) {
            mm_emInstances = new Hashtable();
        }

        ExecutionManager result = null;
        if ((result = (ExecutionManager)mm_emInstances.get(namespace)) == null) {
            result = new ExecutionManager(namespace);
            result.init();

            // Overrides the minimum of 30 set by init, so a pool obtained through get starts with
            // minimum 1 and maximum 30.
            result.setMinimumPoolSize(1);

            mm_emInstances.put(namespace, result);
            // The match is case-insensitive, so "DEFAULT" also gets a non-daemon clock group, even
            // though the registry key keeps its own case.
            if (namespace.equalsIgnoreCase(DEFAULT_EXEC_MGR_NAME)) {
                result.mm_EMDaemonThreadGroup.setDaemon(false);
            } else {
                result.mm_EMDaemonThreadGroup.setDaemon(DEAMON_FLAG);
            }
        }

        return result;
    }

    /**
     * Returns an empty array before the first get or after shutdown(); otherwise a snapshot of the
     * registered namespaces.
     */
    public static String[] getNameSpaces() {
        if (mm_emInstances == null) {
            return new String[0];
        }
        String[] nsp = new String[mm_emInstances.size()];
        return (String[])mm_emInstances.keySet().toArray(nsp);
    }

    public String getNameSpace() {
        return mm_nameSpace;
    }

    private synchronized void init() {
        // Runs once until setPool or dispose clears m_init. A ClockDaemon is created only when none exists.
        if (!m_init) {
            if (m_clockDaemon == null) {
                m_clockDaemon = new ClockDaemon();
                m_clockDaemon.setThreadFactory(new ExecThreadFactory(mm_EMDaemonThreadGroup, "ExDaemon"));
            }
            // A pool supplied through setPool is kept; only a missing pool gets these defaults.
            if (mm_pool == null) {
                // create default values in case they are not explicitly set
                mm_pool = new ExtendedPooledExecutor();
                // Sets a fixed 30 threads and keeps idle threads for five minutes. When the pool
                // is blocked, it may add up to 30 threads over the maximum, 60 in all, before
                // execute throws.
                setMinimumPoolSize(30);
                setMaximumPoolSize(30);
                mm_pool.setKeepAliveTime(1000 * 60 * 5); // 5 minutes
                mm_pool.createThreadWhenBlocked(30);

            }
            // Runs on every init, so a pool passed to setPool also creates its threads in this
            // manager's ExecTG group.
            assignThreadFactoryToPool();
            m_init = true;
        }
    }

    private void assignThreadFactoryToPool() {
        mm_pool.setThreadFactory(new ExecThreadFactory(mm_EMThreadGroup, "ExRun"));

    }

    /**
     * @return Returns the pool instance.
     */
    public synchronized ExtendedPooledExecutor getPool() {
        return mm_pool;
    }

    /**
     * @param pool The Pool to set.
     */
    public synchronized void setPool(ExtendedPooledExecutor pool) {
        // Clearing m_init makes init run again. The old pool is stopped without running its queued
        // tasks. A null argument makes init install a fresh default pool, and the ClockDaemon is
        // kept because init only creates one when none exists.
        m_init = false;
        if (mm_pool != null) {
            mm_pool.shutdownNow();
        }
        mm_pool = pool;
        init();
    }

    public long getKeepAliveTime() {
        return mm_pool.getKeepAliveTime();
    }

    public int getMaximumPoolSize() {
        return mm_pool.getMaximumPoolSize();
    }

    public int getMinimumPoolSize() {
        return mm_pool.getMinimumPoolSize();
    }

    public int getPoolSize() {
        return mm_pool.getPoolSize();
    }

    public void setKeepAliveTime(long msecs) {
        mm_pool.setKeepAliveTime(msecs);
    }

    public void waitWhenBlocked() {
        mm_pool.waitWhenBlocked();
    }

    public void setMaximumPoolSize(int size) {
        mm_pool.setMaximumPoolSize(size);
    }

    public void setMinimumPoolSize(int size) {
        mm_pool.setMinimumPoolSize(size);
    }

	public void scheduleExecution(StopWatchExecutor executor) {
        scheduleExecution(executor, DEFAULT_PING_PERIOD, this.DEFAULT_PING_TIMEOUT, false);
    }

    public void scheduleExecution(StopWatchExecutor executor, long period, long timeout) {
        scheduleExecution(executor, period, timeout, false);
    }

    /**
     * startNow tells the ClockDaemon to fire the first trigger at once rather than after one
     * period. The executor is stored by its id, replacing any entry with the same id. The task
     * handle returned by the ClockDaemon is kept on the executor so that removeExecutor can cancel
     * it.
     */
    public void scheduleExecution(StopWatchExecutor executor, long period, long timeout, boolean startNow) {

        if (!m_init) {
            throw new IllegalStateException("Execution manager " + this.getNamespace() +" is destroyed");
        }

        mm_executors.put(executor.getId(), executor);
        Object id = m_clockDaemon.executePeriodically(period, new TaskTrigger(this, executor, timeout), startNow);
        executor.m_execId = id;
    }

    /**
     * Unlike scheduleExecution, this reports a disposed manager with an InterruptedException.
     */
    public void execute(StopWatchExecutor executor, long timeout) throws InterruptedException {

        if (!m_init) {
            throw new java.lang.InterruptedException("Execution manager " + this.getNamespace() +" is destroyed");
        }

        // A thread group can be destroyed while the manager is still alive, for example a daemon
        // group once its last thread ends. A new group and thread factory are installed so that
        // new pool threads are not created in a destroyed group.
        if (mm_EMThreadGroup.isDestroyed()) {
            createEMThreadGroup(mm_nameSpace);
            assignThreadFactoryToPool();
        }

        mm_pool.execute(new TaskRunner(this, executor, timeout));
    }

    /**
     * Schedule the execution of a task
     * 
     * @param scheduledTask of type ScheduledTask
     */
    public void scheduleTask(ScheduledTask scheduledTask) {
        // The strategy's first date decides when the task first runs.
        Date firstScheduleDate = scheduledTask.getScheduleStrategy().getNextExecution();
        if (firstScheduleDate == null) { // no date => do NO schedule
            return;
        }
        m_clockDaemon.executeAt(firstScheduleDate, new ScheduleTaskTrigger(this, scheduledTask));
    }

    /**
     * Cancel the execution of a scheduled task
     * 
     * @param scheduledTask
     */
    public void cancelTask(final ScheduledTask scheduledTask, long cancelTimeFromNow) {
        // Removal is deferred: after cancelTimeFromNow ms the clock thread removes the task's
        // executor, which cancels its periodic trigger and unregisters it.
        m_clockDaemon.executeAfterDelay(cancelTimeFromNow, new Runnable() {
            public void run() {
                removeExecutor(scheduledTask.getExecutor());
            }
        });

    }

    void postTimeoutWatcher(TaskRunner runner) {
        // Arms a one-shot TimeOutCallback on the clock thread that fires runner.getTimeOut() ms
        // from now.
        m_clockDaemon.executeAfterDelay(runner.getTimeOut(), new TimeOutCallback(runner));
    }

    /**
     * The new executor is not registered; getExecutor finds it only after scheduleExecution has
     * been called.
     */
    public StopWatchExecutor createExecutor(String id) {
        StopWatchExecutor stat = new StopWatchExecutor(id);

        return stat;
    }

    public StopWatchExecutor getExecutor(String id) {
        return (StopWatchExecutor)mm_executors.get(id);
    }

    public void removeExecutor(StopWatchExecutor executor) {
        if (executor == null) {
            return;
        }
        // A clock handle exists only if scheduleExecution stored one. The map check covers a
        // disposed manager, whose map is null.
        Object execId = executor.getExecID();
        if (execId != null) {
            ClockDaemon.cancel(execId);
        }

        if (executor.getId() != null && mm_executors != null) {
            mm_executors.remove(executor.getId());
        }
    }

    public StopWatchExecutor[] getExecutors() {
        // Locking the Hashtable keeps the size and the copy consistent against concurrent put or
        // remove calls.
        synchronized (mm_executors) {
            StopWatchExecutor[] stats = new StopWatchExecutor[mm_executors.size()];
            return (StopWatchExecutor[])mm_executors.values().toArray(stats);
        }
    }

    /**
     * Shut down and dispose the Execution Manager of the given namespace.
     */
    public static synchronized void shutdown(String namespace) {
        SMDLogger.info("[ExecutionManager.Shutdown] Shutting down ExecutionManager{" + namespace + "}.");

        if (mm_emInstances == null) {
            return; // not initialized
        }

        // The manager is removed before it is disposed, so a later get for this namespace builds a
        // fresh one.
        ExecutionManager instance = (ExecutionManager)mm_emInstances.remove(namespace);
        if (instance == null) {
            SMDLogger.debug("[ExecutionManager.Shutdown] Could not find ExecutionManager with namespace '" + namespace + "'.");
            return;
        }
        instance.dispose();
        instance = null; // gc me, please.

        SMDLogger.debug("[ExecutionManager.Shutdown] Shutdown ExecutionManager{" + namespace + "} terminated.");
    }

    /**
     * Dispose all resources.
     */
    private void dispose() {
        // dispose the executor pool
        if (mm_pool != null) {
            // The pool goes first. Queued tasks are dropped, and the method waits at most 5 s for
            // termination. An interrupt ends the wait early, and disposal continues.
            mm_pool.shutdownNow(); // don't execute pending Runnables
            try {
                SMDLogger.debug("[ExecutionManager.dispose] awaiting pool termination ...");
                mm_pool.awaitTerminationAfterShutdown(5000); // wait 5 seconds
                SMDLogger.debug("[ExecutionManager.dispose] pool terminated ...");
            } catch (InterruptedException e) {
                SMDLogger.debug("[ExecutionManager.dispose] awaitTerminationAfterShutdown interrupted", e);
            }
        }
        mm_pool = null;

        // dispose the clock daemon thread
        if (m_clockDaemon != null) {
            // The thread is fetched before shutDown and then joined for at most 5 s. It can be
            // null if the daemon never started one.
            Thread daemonThread = m_clockDaemon.getThread();
            m_clockDaemon.shutDown(); // don't execute pending Runnables
            try {
                SMDLogger.debug("[ExecutionManager.dispose] awaiting Clock daemon thread termination ...");
                if (daemonThread != null) {
                    // wait max 5 seconds for the end of the daemon thread
                    // it is possible that the daemon thread is in wait
                    daemonThread.join(5000);
                }
                SMDLogger.debug("[ExecutionManager.dispose] Clock daemon thread terminated ...");
            } catch (InterruptedException e) {
                SMDLogger.debug("[ExecutionManager.dispose] awaitTerminationAfterShutdown interrupted", e);
            }
        }
        m_clockDaemon = null;

        // dispose executors
        if (mm_executors != null) {
            mm_executors.clear();
        }
        mm_executors = null;

        // Thread groups are destroyed only in daemon mode. destroy throws
        // IllegalThreadStateException while a group still has threads. That is logged at debug
        // with the stack trace when that level is enabled, otherwise as a warning.
        if (DEAMON_FLAG) {
            // destroy the thread group automatically created
            if (mm_EMDaemonThreadGroup != null) {
                if (!mm_EMDaemonThreadGroup.isDestroyed()) {
                    try {
                        mm_EMDaemonThreadGroup.destroy();
                    } catch (IllegalThreadStateException e) {
                        if (SMDLogger.canLog(100)) {
                            SMDLogger.debug("Cannot close the deamon thread group " + mm_nameSpace, e);
                        } else if (SMDLogger.canLog(400)) {
                            SMDLogger.warning("Cannot close the deamon thread group " + mm_nameSpace);
                        }
                    }
                } else {
                    SMDLogger.info("the deamon thread group " + mm_nameSpace + " is already closed.");
                }
            }

            if (mm_EMThreadGroup != null) {
                if (!mm_EMThreadGroup.isDestroyed()) {
                    try {
                        mm_EMThreadGroup.destroy();
                    } catch (IllegalThreadStateException e) {
                        if (SMDLogger.canLog(100)) {
                            SMDLogger.debug("Cannot close the thread group " + mm_nameSpace, e);
                        } else if (SMDLogger.canLog(400)) {
                            SMDLogger.warning("Cannot close the thread group " + mm_nameSpace);
                        }
                    }
                } else {
                    SMDLogger.info("the thread group " + mm_nameSpace + " is already closed.");
                }
            }
        }

        mm_EMDaemonThreadGroup = null;
        mm_EMThreadGroup = null;

        // Cleared last, so that scheduleExecution and execute refuse work from now on.
        m_init = false;
    }

    /**
     * Shut down and dispose all Execution Manager instances.
     */
    public static synchronized void shutdown() {
        SMDLogger.info("Execution manager shutdown");
        if (mm_emInstances == null) {
            return; // nothing to shutdown
        }

        // Removing through the iterator keeps the loop valid while the registry empties. Setting
        // the registry to null lets the next get start a new one.
        for (Iterator iter = mm_emInstances.values().iterator(); iter.hasNext();) {
            ExecutionManager instance = (ExecutionManager)iter.next();
            instance.dispose();
            iter.remove();
        }
        mm_emInstances.clear();
        mm_emInstances = null;
    }

    public String toString() {

        // The statistics are written into a buffer. On an IOException a fixed message is returned
        // and the error is logged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        try {
            toString(baos);
        } catch (IOException e) {
            SMDLogger.exception("[ExecutionManager] output statistics failed.", e);
            return "[ExecutionManager] output statistics failed. See logs for details";
        }
        return baos.toString();

    }

    /**
     * Offer a synthetic view of the statistics.
     * 
     * @param os
     * @throws IOException
     */
    public void toString(OutputStream os) throws IOException {
        // Lists the pool sizes, then one statistics block per registered executor. The writer is
        // flushed, not closed, so the caller's stream stays open.
        PrintWriter pw = new PrintWriter(os);

        pw.println("Execution Manager[" + mm_nameSpace + "] " + this.hashCode() + " :");
        pw.println("Minimum pool size: " + mm_pool.getMinimumPoolSize());
        pw.println("Maximum pool size: " + mm_pool.getMaximumPoolSize());
        pw.println("Current pool size: " + mm_pool.getPoolSize());
        pw.println("------ Execution Manager statistics ------");
        StopWatchExecutor[] executors = getExecutors();
        for (int i = 0; i < executors.length; i++) {
            StopWatchExecutor executor = executors[i];

            pw.println(executor.getExecutionStatistic().toString());
        }
        pw.flush();
    }

    /**
     * Demo with two executors, each triggered every 10 s with a 5 s timeout. Each run sleeps a
     * random 0 to 8999 ms, so some runs outlast the timeout. The statistics print every 10 s
     * without end.
     */
    public static void main(String[] args) {

        IExecutionManager pg = ExecutionManager.get();

        final StopWatchExecutor exec1 = pg.createExecutor("1");
        exec1.setMethodRunner(new IRunner() {

            public void run() throws Throwable {
                Random rand = new Random();
                long sleep = Math.abs(rand.nextLong() % 9000);

                System.out.println("Executing " + exec1.getId() + " :" + " " + sleep + " ms.");
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        pg.scheduleExecution(exec1, 10 * 1000, 5 * 1000);

        final StopWatchExecutor stat2 = pg.createExecutor("2");
        stat2.setMethodRunner(new IRunner() {

            public void run() {
                Random rand = new Random();
                long sleep = Math.abs(rand.nextLong() % 9000);

                System.out.println("Executing " + stat2.getId() + " :" + " " + sleep + " ms.");

                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        pg.scheduleExecution(stat2, 10 * 1000, 5 * 1000);

        do {
            try {
                Thread.sleep(10 * 1000);

                // print out statistics
                StopWatchExecutor[] stats = pg.getExecutors();
                System.out.println("-----------------------------------------------------------------------");
                for (int i = 0; i < stats.length; i++) {
                    ExecutionStatistic statistic = stats[i].getExecutionStatistic();
                    System.out.println(statistic.toString());
                }
                System.out.println("-----------------------------------------------------------------------");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
    }

    /**
     * Returns the same value as getNameSpace; the disposed-manager messages use it.
     */
    public String getNamespace() {
        return mm_nameSpace;
    }

}
