/*
 * Provides a setup task that only logs that unique-agent support is not available and then reports
 * success. It has the same command-line and argument-parsing entry points as the profile generator
 * task.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.setup.SetupTask;

/**
 * Setup task for supporting a unique agent on a host; currently not supported.
 */
public class SupportUniqueAgentOnHost extends SetupTask {

    public int executeTasks(String[] cmds) throws Exception {
        parseCMDLine(cmds);
        return executeTasks();
    }

    /**
     * A non-zero prerequisite check exits early; otherwise the process exits with the status from
     * executeTasks, which is always 0.
     */
    public static void main(String[] args) {
        SupportUniqueAgentOnHost instance = new SupportUniqueAgentOnHost();
        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        instance.dumpParameters();

        instance.newLine();
        instance.log("Start the setup task Support Unique Agent on Host...");
        instance.newLine();

        try {
            ec = instance.executeTasks();
            instance.newLine();
            instance.displayDatetime();
            instance.log("Task completed with status " + (ec == 0 ? "SUCCESS" : "ERROR") + " ("
                    + ec + ")");
            System.exit(ec);
        } catch (Exception e) {
            instance.newLine();
            instance.displayDatetime();
            instance.log("Error occurs during the task execution.", e);
            System.exit(-1);
        }
    }

    public int executeTasks() {
        // Status 0 lets callers treat the unsupported task as a successful no-op rather than a
        // failure.
        log("Return status 0 (NOT SUPPORTED)");
        return 0;
    }

}
