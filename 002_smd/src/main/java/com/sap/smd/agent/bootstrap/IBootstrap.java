/*
 * Lifecycle contract for a bootstrap: each of run, stop and shutdown may fail with a
 * BootstrapException.
 */
package com.sap.smd.agent.bootstrap;

public interface IBootstrap {
    void run() throws BootstrapException;

    void stop() throws BootstrapException;

    void shutdown() throws BootstrapException;
}
