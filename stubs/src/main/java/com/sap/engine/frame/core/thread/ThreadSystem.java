// Stand-in for the engine's thread system: runs tasks in system or application threads that carry their starter's client context.
package com.sap.engine.frame.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two pools of daemon threads, one for system tasks and one for application tasks. A task runs
 * with a copy of the starting thread's {@link ClientThreadContext}.
 */
public class ThreadSystem {

    private final ExecutorService mm_system = Executors.newCachedThreadPool(factory("Engine-SystemThread-"));
    private final ExecutorService mm_application = Executors.newCachedThreadPool(factory("Engine-ApplicationThread-"));
    private final ThreadFactory mm_dedicated = factory("Engine-DedicatedThread-");

    private static ThreadFactory factory(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * Runs the task in a pooled thread.
     *
     * @param system true for a system thread, false for an application thread
     */
    public void startThread(Runnable task, boolean system) {
        (system ? mm_system : mm_application).execute(withContext(task));
    }

    /**
     * Runs the task in a pooled thread, or in a new dedicated thread when instantly is true.
     *
     * @param system true for a system thread, false for an application thread
     */
    public void startThread(Runnable task, boolean system, boolean instantly) {
        if (instantly) {
            mm_dedicated.newThread(withContext(task)).start();
        } else {
            startThread(task, system);
        }
    }

    /** The client context of the calling thread. */
    public ClientThreadContext getThreadContext() {
        return ClientThreadContext.current();
    }

    /** Stops taking tasks; running ones finish. */
    public void shutdown() {
        mm_system.shutdown();
        mm_application.shutdown();
    }

    private static Runnable withContext(final Runnable task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        final ClientThreadContext context = ClientThreadContext.current().copy();
        return new Runnable() {
            public void run() {
                ClientThreadContext.setCurrent(context);
                try {
                    task.run();
                } finally {
                    ClientThreadContext.setCurrent(new ClientThreadContext());
                }
            }
        };
    }
}
