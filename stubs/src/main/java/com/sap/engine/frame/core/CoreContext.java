// Stand-in for the engine's core context: core monitor, class loaders, buffer pool, threads and the configuration manager.
package com.sap.engine.frame.core;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.load.LoadContext;
import com.sap.engine.frame.core.monitor.CoreMonitor;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.frame.core.thread.ThreadSystem;

public class CoreContext {

    private final CoreMonitor mm_monitor;
    private final LoadContext mm_load;
    private final PoolContext mm_pool;
    private final ThreadSystem mm_threads;
    private final ConfigurationHandlerFactory mm_configuration;

    public CoreContext(CoreMonitor monitor, LoadContext load, PoolContext pool, ThreadSystem threads,
            ConfigurationHandlerFactory configuration) {
        mm_monitor = monitor;
        mm_load = load;
        mm_pool = pool;
        mm_threads = threads;
        mm_configuration = configuration;
    }

    public CoreMonitor getCoreMonitor() {
        return mm_monitor;
    }

    public LoadContext getLoadContext() {
        return mm_load;
    }

    public PoolContext getPoolContext() {
        return mm_pool;
    }

    public ThreadSystem getThreadSystem() {
        return mm_threads;
    }

    /** The configuration manager: hands out {@code ConfigurationHandler}s over the engine's configuration tree. */
    public ConfigurationHandlerFactory getConfigurationHandlerFactory() {
        return mm_configuration;
    }
}
