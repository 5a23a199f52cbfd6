/*
 * Implements a shell command that prints per-agent execution statistics gathered by stop-watch
 * executors on this node. exec picks a printer from the first argument. The agent-oriented
 * printers all resolve an agent handle to an execution id through AgentConnectionManager, map that
 * id to a StopWatchExecutor through the SMD execution manager, and format its ExecutionStatistic.
 * Average durations are colored by comparing them with the two threshold constants, and elapsed
 * connection time is rendered by calcHMS. Output goes to a PrintStream that exec wraps around the
 * caller's stream and flushes when done.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionStatistic;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.exec.StopWatchProxy;
import com.sap.smd.server.manager.connection.AgentConnectionManager;
import com.sap.smd.server.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * <p/>
 * Displays execution statistics of the agents managed on this node.
 * </p>
 * <p/>
 * Average durations are colored by a simple convention:
 * <ul>
 * <li> GREEN: indicates a value within the normal range </li>
 * <li> YELLOW: indicates a value within the warning range </li>
 * <li> RED: indicates a value that shows a potential performance problem </li>
 * </ul>
 * The goal of this command is to help figure out potential performance problems.
 */
public class AgentStatCommand extends ClusterGenericShellCommand {

    public static final long DURATION_THRESHOLD_HIGH = 800;   // at or above this value, the average duration is shown in RED
    public static final long DURATION_THRESHOLD_MEDIUM = 350; // at or above this value and below DURATION_THRESHOLD_HIGH, it is shown in YELLOW

    /**
     * Padding source for the summary columns; printExecutionStatisticSummary takes prefixes of it
     * up to 50 characters long, so it must stay at least that long or substring throws.
     */
    private static final String SPACES = "                                                                                ";

    /**
     * Name reported by getName; the two-argument constructor replaces this default so the same
     * command can be registered under another name.
     */
    private String mm_commandName = "agentstat";

    public AgentStatCommand(SMDShellManager shellManager, String commandName) {
        super(shellManager);
        mm_commandName = commandName;
    }

    public AgentStatCommand(SMDShellManager shellManager) {
        super(shellManager);
    }

    /**
     * The usage text lists both agent_stat and getName(), so when the command is registered under
     * another name, both names appear.
     */
    public String getHelpMessage() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("provides statistics on agent ping.\n");
        buffer.append("usage:\n");
        buffer.append("agent_stat -a                             -- prints all agent statistics \n");
        buffer.append(getName() + "                             -- alias for agent_stat command \n");
        buffer.append(" -history (-h)                            -- history of agent connections \n");
        buffer.append(" -s                                       -- shows agent statistics summary \n");
        buffer.append(" -sw [servername:applicationservicename]  -- show stop watch data\n");
        buffer.append(" agent_stat [host|agentName]              -- shows statistics for a specified agent \n");
        return buffer.toString();
    }

    /**
     * should perform the same function as agent_stat itself.
     */
    public String getName() {
        return mm_commandName;
    }

    /**
     * Options are matched case-insensitively against the first argument only. Null arguments print
     * help, and no arguments print all local agent statistics. Any first argument that is not a
     * known option is used as an agent host or name and printed in the colored format, while -ui
     * prints the same agent data in the raw format.
     */
    public void exec(Environment env, InputStream is, OutputStream out, String[] args) {

        PrintStream output = new PrintStream(out);
        try {
            if (args == null) {
                output.println(getHelpMessage());
                return;
            }
            if (args.length == 0) {
                printAllAgentStatistics(output);
                return;
            }
            String param1 = args[0];
            if (param1.equalsIgnoreCase("-a")) {
                printAllAgentStatistics(output);
                // With -a the local statistics are followed by the output of the inherited
                // remoteExec, called with no arguments and given the caller's stream directly.
                printClusterStatistics(out);
                return;
            } else if (param1.equalsIgnoreCase("-history") || param1.equalsIgnoreCase("-h")) {
                printConnectionHistory(output);
                return;
            } else if (param1.equalsIgnoreCase("-s")) {
                printStatSummary(output);
                return;
            } else if (param1.equalsIgnoreCase("-ui")) {
                // If no second argument is given, the index error is caught below, logged and
                // reported in the output.
                printStatisticForAgent(output, args[1], true);
                return;
            } else if (param1.equalsIgnoreCase("-sw")) {
                printStopWatchStatisticForAgent(output, args, true);
                return;
            }

            // default command
            printStatisticForAgent(output, param1, false);
        } catch (Throwable e) {
            // Any failure, including runtime errors, is logged and reported after whatever was
            // printed before it.
            SMDLogger.exception("Exception occured when calling statistics method", e);
            output.println("Exception occured when calling statistics method. " + e.toString());
        } finally {
            // Flushing in finally makes sure text printed before an early return or an exception
            // reaches the caller's stream.
            output.flush();
        }
    }

    /**
     * Looks up stop-watch executors by an optional 'server:application' filter taken from the
     * second argument. For example 'srv1:app' yields the pair srv1 and app, 'srv1' leaves the
     * second element null, and extra tokens are dropped. When the argument count is not exactly
     * two, the filter string is empty. Each matching executor's statistic is printed through its
     * toString, followed by a count line.
     */
    private void printStopWatchStatisticForAgent(PrintStream output, String[] args, boolean rawOutputFormat) {
        String lookupParams = "";
        if (args.length == 2) {
            lookupParams = args[1];
        }
        String[] params = StringUtils.tokenize(lookupParams, ':');
        String[] realParams = new String[2];
        // Copies at most two tokens, so realParams keeps null for any part that was not given.
        for (int i = 0, length = Math.min(params.length, realParams.length); i < length; i++) {
            String param = params[i];
            realParams[i] = param;
        }
        StopWatchExecutor[] execs = StopWatchProxy.getExecutors(realParams[0], realParams[1], null);
        for (int i = 0; i < execs.length; i++) {
            StopWatchExecutor executor = execs[i];
            output.println(executor.getExecutionStatistic().toString());
        }
        output.println("\n----- " + execs.length + " statistics found.");
    }

    /**
     * Plain-text variant used for a single agent with -ui: no color codes, and the Values line
     * lists entry durations separated by semicolons, taken from index 0 onward, whereas
     * printExecutionStatistic takes entries from the end of the array.
     */
    private void printRawFormat(PrintStream output, ExecutionStatistic estat, int maxDisplayStat) {

        StatEntry[] entries = null;
        entries = estat.getStatisticEntries();
        // Connected time is the span between creation time and last statistic time, rendered in
        // the long hours/minutes/seconds wording.
        String elapsed = calcHMS(estat.getLastStatTime() - estat.getCreationTime());

        output.println("\nStatistics for: " + estat.getId() + "\n"
                + "from: "
                + DateFormat.getDateTimeInstance().format(new Date(estat.getCreationTime()))
                + " to "
                + DateFormat.getDateTimeInstance().format(new Date(estat.getLastStatTime())) + "\n"
                + "\nConnected  for: " + elapsed);
        output.println("\n\t| Total execution count  : " + estat.getTotalExecutionCount());
        long avgDur = estat.getAvgExecutionDuration();
        String avgDurationStr = "" + avgDur;
        output.println("\t| Last  average duration : " + avgDurationStr + " ms\n");

        // -1 means every entry; any other value is capped at the array length.
        int nbDisplay = (maxDisplayStat == -1) ? entries.length : Math.min(maxDisplayStat, entries.length);
        output.print("Values:");
        for (int i = 0; i < nbDisplay; i++) {
            StatEntry entry = entries[i];
            output.print(entry.duration);
            output.print(";");
        }
        output.println();
    }

    /**
     * Entry-point to printing the statistic summary.
     *
     * @param output
     */
    private void printStatSummary(PrintStream output) {
        try {
            ISMDAgentHandle[] handles = AgentConnectionManager.get().getManagedHandles();
            // With no managed handles it prints a notice instead of an empty table.
            if (handles.length == 0) {
                output.println("No statistics found on this node.");
                return;
            }
            // Handles go through sortHandles before the loop, and each one then yields one summary
            // line, or a warning when no executor is registered for its execution id.
            sortHandles(output, handles);
            for (int i = 0; i < handles.length; i++) {
                ISMDAgentHandle handle = handles[i];
                String execId = AgentConnectionManager.get().getExecutionId(handle);
                StopWatchExecutor executor = SMDManager.getInstance().getExecMgr().getExecutor(execId);
                if (executor == null) {
                    output.println("!!! Cannot retrieve statistics for agent named '" + handle.getId() + "'");
                } else {
                    ExecutionStatistic estat = executor.getExecutionStatistic();
                    printExecutionStatisticSummary(output, estat);
                }
            }
            output.println("_________________________________________________________");
            // The count covers every managed handle, including those reported above as lacking
            // statistics.
            output.println("Found " + handles.length + " agents managed.");
            output.println("_________________________________________________________");
        } catch (IOException e) {
            output.println("Exception occured when retrieving statistics.");
        }
    }

    private void printClusterStatistics(OutputStream o) {
        super.remoteExec(o, new String[0]);
    }

    /**
     * Prints the connection history of agents.
     *
     * @param output Stream to be written to
     */
    public void printConnectionHistory(PrintStream output) {
        try {
            // Each statistic in the history kept by AgentConnectionManager writes its own text to
            // the stream.
            ExecutionStatistic[] stats = AgentConnectionManager.get().getConnectionHistory();
            output.println("------- Agent Connection Statistic History (unmanaged objects) -------");
            for (int i = 0; i < stats.length; i++) {
                ExecutionStatistic statistic = stats[i];
                statistic.toString(output);
            }
        } catch (IOException e) {
            output.println("Exception occured when retrieving statistics.");
        }
    }

    /**
     * Resolves the agent by the host or name given on the command line. It then follows the same
     * handle, execution id and executor chain as the listing commands, and prints every entry, raw
     * or colored depending on rawOutputFormat.
     */
    public void printStatisticForAgent(PrintStream output, String agentLookupName, boolean rawOutputFormat) {
        ISMDAgentHandle handle = SMDManager.getInstance().getSMDAgent(agentLookupName);
        if (handle == null) {
            output.println("Cannot retrieve agent. '" + agentLookupName + "'");
            return;
        }
        String execId = AgentConnectionManager.get().getExecutionId(handle);
        StopWatchExecutor executor = SMDManager.getInstance().getExecMgr().getExecutor(execId);
        try {
            if (executor == null) {
                output.println("!!! Cannot retrieve statistics for agent named '" + handle.getId() + "'");
            } else {
                ExecutionStatistic estat = executor.getExecutionStatistic();
                if (rawOutputFormat) {
                    printRawFormat(output, estat, -1);
                } else {
                    printExecutionStatistic(output, estat, -1);
                }
            }
        } catch (IOException e) {
            output.println("Exception occured when retrieving statistics. " + e.toString());
        }
    }

    /**
     * Uses the long wording; for example 3,725,000 ms gives '1 hour(s) 2 minute(s) 5 second(s)'.
     */
    public static String calcHMS(long timeInMilliSeconds) {
        return calcHMS(timeInMilliSeconds, false);
    }

    /**
     * Truncates to whole seconds and splits them by integer division. Tracing 3,725,000 ms: 3725 s
     * gives 1 hour, the 125 s left give 2 minutes, and 5 s remain. The short format pads each part
     * below 10 with a zero to give '01:02:05', and hours of 100 or more simply print wider.
     */
    public static String calcHMS(long timeInMilliSeconds, boolean shortFormat) {
        long timeInSeconds = timeInMilliSeconds / 1000;
        long hours, minutes, seconds;
        hours = timeInSeconds / 3600;
        timeInSeconds = timeInSeconds - (hours * 3600);
        minutes = timeInSeconds / 60;
        timeInSeconds = timeInSeconds - (minutes * 60);
        seconds = timeInSeconds;

        StringBuffer buffer = new StringBuffer();

        if (shortFormat) {
            if (hours < 10) {
                buffer.append('0');    // leading zero
            }
            buffer.append(hours);
            buffer.append(':');

            if (minutes < 10) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');

            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            return buffer.toString();
        } else {
            return buffer.append(hours).append(" hour(s) ").append(minutes).append(" minute(s) ").append(seconds).append(" second(s)").toString();
        }
    }

    /**
     * Outputs an execution statistic to the <code>output</code>.
     *
     * @param output         stream to be written to
     * @param estat          statistic to print
     * @param maxDisplayStat number of latest entries to show, -1 for all
     */
    public void printExecutionStatistic(PrintStream output, ExecutionStatistic estat, int maxDisplayStat) {
        StatEntry[] entries = null;

        entries = estat.getStatisticEntries();
        String elapsed = calcHMS(estat.getLastStatTime() - estat.getCreationTime());

        // Creation and last statistic times are formatted with the default locale's date-time
        // format.
        output.println("\nStatistics for : " + WHITE_BRIGHT + estat.getId() + WHITE_REGULAR + "\n"
                + "Connected for :  "
                + elapsed + ", from: "
                + DateFormat.getDateTimeInstance().format(new Date(estat.getCreationTime()))
                + " to "
                + DateFormat.getDateTimeInstance().format(new Date(estat.getLastStatTime())));

        output.println("\t| Total execution count  : " + estat.getTotalExecutionCount());
        long avgDur = estat.getAvgExecutionDuration();
        // Picks the color from the thresholds: an average of 900 ms is red, 500 ms yellow and 200
        // ms green. The normal color is restored right after the number.
        String avgDurationStr = (avgDur >= DURATION_THRESHOLD_HIGH ? RED
                : (avgDur >= DURATION_THRESHOLD_MEDIUM ? YELLOW : GREEN))
                + "" + avgDur + WHITE_REGULAR;
        output.println("\t| Last  average duration : " + avgDurationStr + " ms");

        // With maxDisplayStat 3 and ten entries, nbDisplay is 3 and the loop prints indexes 7 to
        // 9, the tail of the array; -1 prints all of them.
        int nbDisplay = (maxDisplayStat == -1) ? entries.length : Math.min(maxDisplayStat, entries.length);

        for (int i = entries.length - nbDisplay; i < entries.length; i++) {
            StatEntry entry = entries[i];
            output.println("\t" + entry.toString());
        }
    }

    /**
     * Writes one execution statistic on a single line.
     *
     * @param output stream to be written to
     * @param estat  statistic to print
     */
    public void printExecutionStatisticSummary(PrintStream output, ExecutionStatistic estat) {
        // Builds one row from the id, the short HH:MM:SS elapsed time, the execution count and the
        // colored average. The inherited addCol receives each value with a blank string of 50, 8,
        // 6 and 6 characters respectively.
        String elapsed = calcHMS(estat.getLastStatTime() - estat.getCreationTime(), true);
        StringBuffer strbuf = new StringBuffer(256);
        strbuf.append(WHITE_BRIGHT);
        addCol(strbuf, estat.getId(), SPACES.substring(0, 50));
        strbuf.append(WHITE_REGULAR).append(" ");
        addCol(strbuf, elapsed, SPACES.substring(0, 8));
        strbuf.append(" ");
        addCol(strbuf, "" + estat.getTotalExecutionCount(), SPACES.substring(0, 6));
        strbuf.append(" ");

        long avgDur = estat.getAvgExecutionDuration();
        String avgDurationStrPrefix = avgDur >= DURATION_THRESHOLD_HIGH ? RED
                : (avgDur >= DURATION_THRESHOLD_MEDIUM ? YELLOW : GREEN);

        strbuf.append(avgDurationStrPrefix);
        addCol(strbuf, "" + avgDur, SPACES.substring(0, 6));
        strbuf.append(WHITE_REGULAR);
        strbuf.append(" ").append("ms");

        output.println(strbuf.toString());
    }

    /**
     * Default listing, like the summary but with the full colored block for each agent, limited to
     * the last three statistic entries through printExecutionStatistic with a limit of 3.
     */
    public void printAllAgentStatistics(PrintStream output) {
        try {
            ISMDAgentHandle[] handles = AgentConnectionManager.get().getManagedHandles();
            if (handles.length == 0) {
                output.println("No statistics found on this node.");
                return;
            }

            sortHandles(output, handles);

            for (int i = 0; i < handles.length; i++) {
                ISMDAgentHandle handle = handles[i];
                String execId = AgentConnectionManager.get().getExecutionId(handle);
                StopWatchExecutor executor = SMDManager.getInstance().getExecMgr().getExecutor(execId);
                if (executor == null) {
                    output.println("!!! Cannot retrieve statistics for agent named '" + handle.getId() + "'");
                } else {
                    ExecutionStatistic estat = executor.getExecutionStatistic();
                    printExecutionStatistic(output, estat, 3);
                }
            }
            output.println("_________________________________________________________");
            output.println("Found " + handles.length + " agents managed.");
            output.println("_________________________________________________________");
        } catch (IOException e) {
            output.println("Exception occured when retrieving statistics.");
        }
    }
}
