/*
 * Declares a run step that may throw any Throwable.
 */
package com.sap.smd.server.exec;

public interface IRunner {

    public void run() throws Throwable;

}
