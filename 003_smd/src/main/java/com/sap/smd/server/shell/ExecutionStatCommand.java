/*
 * Prints execution statistics kept by the SMD execution manager's StopWatchExecutor objects to the
 * shell output stream. The first argument picks the view: none or -a gives the full dump, -s gives
 * a count and average duration per executor, and anything else is taken as a prefix that selects
 * executors by id. A null argument array prints the help text instead, and the stream is flushed
 * on every path through the finally block.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.server.exec.ExecutionStatistic;
import com.sap.smd.server.exec.StopWatchExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

public class ExecutionStatCommand extends GenericShellCommand {
    /**
     * Command name returned by getName; the two-argument constructor replaces this default value.
     */
    private String mm_commandName = "execstat";

    public ExecutionStatCommand(SMDShellManager shellManager, String cmdName) {
        super(shellManager);
        mm_commandName = cmdName;
    }

    public ExecutionStatCommand(SMDShellManager shellManager) {
        super(shellManager);
    }

    public String getHelpMessage() {
        return "provides statistics on agent ping.\nusage:\n " + getName() + "-a [prints all statistics]\n -s [statistics summary]\n" +
                "exec_stat [host|agentName|or startWith string]\n";
    }

    public String getName() {
        return mm_commandName;
    }

    public void exec(Environment environment, InputStream inputStream, OutputStream os, String[] args) {
        PrintStream buffer = new PrintStream(os);
        try {
              // Null is kept apart from an empty array: null prints the help text, while an empty
              // array falls through to the full statistics dump.
              if (args == null) {
                buffer.println(getHelpMessage());
                return;
            }
            if (args.length == 0) {
                try {
                    SMDManager.getInstance().getExecMgr().toString(buffer);
                } catch (IOException ioe) {
                    buffer.println("Exception occured when retrieving statistics.");
                }
                return;
            }
            String arg = args[0];
            if (arg.equalsIgnoreCase("-a")) {
                try {
                    SMDManager.getInstance().getExecMgr().toString(buffer);
                } catch (IOException ioe) {
                    buffer.println("Exception occured when retrieving statistics.");
                }
                return;
            }
            // Summary view: an executor with id "ping" prints its id line, then its total
            // execution count and average duration in milliseconds on two tab-indented lines.
            if (arg.equalsIgnoreCase("-s")) {
                StopWatchExecutor[] executors = SMDManager.getInstance().getExecMgr().getExecutors();
                for (int i = 0; i < executors.length; i++) {
                    StopWatchExecutor e = executors[i];
                    ExecutionStatistic stats = e.getExecutionStatistic();
                    buffer.println(" Statistics for object : " + e.getId());
                    buffer.println("\tExecution count  : " + stats.getTotalExecutionCount());
                    buffer.println("\tAverage duration : " + stats.getAvgExecutionDuration() + " ms.");
                }
                return;
            }
            // case-insensitive prefix search on the executor id
            StopWatchExecutor[] executors = null;
            // Any other argument is a prefix. Both sides are lower-cased with Locale.ENGLISH so
            // matching does not depend on the default locale. For example, "Ping" selects ids
            // "pingAgent" and "PING_2" but not "agentPing". Every match prints its full
            // statistics, and no match prints nothing.
            try {
                executors = SMDManager.getInstance().getExecMgr().getExecutors();
                for (int i = 0; i < executors.length; i++) {
                    StopWatchExecutor e = executors[i];
                    if (e.getId().toLowerCase(Locale.ENGLISH).startsWith(arg.toLowerCase(Locale.ENGLISH))) {
                        e.getExecutionStatistic().toString(buffer);
                    }
                }
            } catch (IOException ioe) {
            buffer.println("Exception occured when retrieving statistics.");
        }

        } finally {
            buffer.flush();
        }
    }
}
