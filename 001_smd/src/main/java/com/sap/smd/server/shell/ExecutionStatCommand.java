/*
 * Implements a shell command that prints the execution statistics kept by ExecutionManager. With
 * no arguments or with -a, it writes ExecutionManager's full dump. With -s, it prints a count and
 * an average duration for each executor. Any other first argument is treated as a case-insensitive
 * prefix that selects which executors' statistics are printed. The command name defaults to
 * execstat and can be replaced through the two-argument constructor, so the same class can be
 * registered under another name.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.ExecutionStatistic;
import com.sap.smd.server.exec.StopWatchExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class ExecutionStatCommand extends GenericShellCommand {
    
    
    /**
     * Returned by getName and included in the help text; the two-argument constructor overwrites
     * it.
     */
    private String mm_commandName = "execstat";

    /**
     * @param manager_
     */
    public ExecutionStatCommand(SMDShellManager manager_,String commandName) {
        super(manager_);
        mm_commandName = commandName;
    }
    
    public ExecutionStatCommand(SMDShellManager manager_) {
        super(manager_);        
    }

    /* (non-Javadoc)
     * @see com.sap.smd.server.shell.GenericShellCommand#getHelpMessage()
     */
    public String getHelpMessage() {
        return "provides statistics on agent ping.\nusage:\n "
                + getName() + "-a [prints all statistics]\n"
                +" -s [statistics summary]\n" 
                +"exec_stat [host|agentName|or startWith string]\n";
    }

    /* (non-Javadoc)
     * @see com.sap.smd.server.shell.GenericShellCommand#getName()
     */
    public String getName() {
        return mm_commandName;
    }

    /* (non-Javadoc)
     * @see com.sap.smd.server.shell.GenericShellCommand#exec(com.sap.engine.interfaces.shell.Environment, java.io.InputStream, java.io.OutputStream, java.lang.String[])
     */
    public void exec(Environment environment, InputStream inputStream,
            OutputStream outputStream, String[] args) {
        PrintStream buffer = new PrintStream(outputStream);
        try
        {
            // A null args array prints the help, while an empty array falls through to the full
            // statistics dump.
            if (args == null)
            {
                buffer.println(getHelpMessage());
                return;
            }
            else
            {
                if (args.length == 0)
                {
                    try 
                   {
                        ExecutionManager.get().toString(buffer);
                        return;
                   } catch (IOException e) {
                        buffer.println("Exception occured when retrieving statistics.");
                        return;
                   }
                }
                
                // Should be -a, -s or vhostname ...
                String param1 = args[0]; // All , summary
                // Options are compared ignoring case, so "-A" behaves like "-a" and "-S" like
                // "-s".
                if (param1.equalsIgnoreCase("-a")) {

                    try {
                        ExecutionManager.get().toString(buffer);
                        return;
                    } catch (IOException e) {
                        buffer.println("Exception occured when retrieving statistics.");
                        return;
                    }
                }
                if (param1.equalsIgnoreCase("-s")) {
                    // Traverse on executors and produce summary.
                    StopWatchExecutor[] executors = ExecutionManager.get().getExecutors();
                    for (int i = 0; i < executors.length; i++) {
                        StopWatchExecutor executor = executors[i];
                        ExecutionStatistic stat = executor.getExecutionStatistic();
                        buffer.println(" Statistics for object : " + executor.getId());
                        buffer.println("\tExecution count  : " + stat.getTotalExecutionCount());
                        buffer.println("\tAverage duration : " + stat.getAvgExecutionDuration() + " ms.");
                    }
                    return;
                }
               // Should be the VHost name
                try {
                    // Print the statistics of executors whose id starts with the parameter.
                    StopWatchExecutor[] executors = ExecutionManager.get().getExecutors();
                    for (int i = 0; i < executors.length; i++) {
                        StopWatchExecutor executor = executors[i];
                        // Both sides are lowercased, so the match ignores case; for example,
                        // "HOST" selects the ids "host1" and "hostB". An argument that matches no
                        // id prints nothing.
                        if (executor.getId().toLowerCase().startsWith(param1.toLowerCase())) {
                            executor.getExecutionStatistic().toString(buffer);
                        }
                    }
                } catch (IOException e) {
                    buffer.println("Exception occured when retrieving statistics.");
                    return;
                }
            }
        }
        finally
        {
            // Runs on every return path, including the early returns inside the try, so the text
            // reaches outputStream before exec ends.
            buffer.flush();
        }
    }
}
