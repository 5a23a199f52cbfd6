/*
 * A shell command that prints agent connection statistics. exec picks an output mode from the
 * first argument. The per-agent modes go from an agent handle, through AgentConnectionManager's
 * execution id, to the StopWatchExecutor that ExecutionManager holds for that id, and then format
 * its ExecutionStatistic. The output is a detailed block, a raw semicolon-separated line, or a
 * one-line summary. Average durations are marked with the inherited RED, YELLOW or GREEN values
 * according to the two thresholds. calcHMS turns the span between creation time and last statistic
 * time into text.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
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

public class AgentStatCommand extends ClusterGenericShellCommand {
	/**
	 * Average durations at or above this threshold are considered to be high duration.
	 */
	public static final long DURATION_THRESHOLD_HIGH = 800;
	/**
	 * Average durations at or above this threshold are considered to be medium duration.
	 */
	public static final long DURATION_THRESHOLD_MEDIUM = 350;

	/**
	 * Used when the one-argument constructor is chosen. getName and the help text both report this
	 * field, so the constructor that takes a name changes both.
	 */
	private String mm_commandName = "agentstat";

	public AgentStatCommand(SMDShellManager shellManager, String commandName) {
		super(shellManager);
		mm_commandName=commandName;
	}

	public AgentStatCommand(SMDShellManager shellManager) {
		super(shellManager);
	}

	/**
	 * exec also accepts -ui followed by an agent name, which prints that agent in raw format; this
	 * help text does not list it.
	 */
	public String getHelpMessage() {
		return
			  "provides statistics on agent ping.\n"
			+ "usage:\n"
			+ "agent_stat -a                             -- prints all agent statistics \n"
			+ getName()+"                             -- alias for agent_stat command \n"
			+ " -history (-h)                            -- history of agent connections \n"
			+ " -s                                       -- shows agent statistics summary \n"
			+ " -sw [servername:applicationservicename]  -- show stop watch data\n"
			+ " agent_stat [host|agentName]              -- shows statistics for a specified agent \n"
			;
	}

	public String getName() {
		return mm_commandName;
	}

	/**
	 * Dispatches to the statistics output selected by the first argument and writes it to the output stream.
	 */
	public void exec(Environment environment, InputStream inputStream, OutputStream outputStream, String[] args) {
		// The caller's stream is wrapped but never closed here; the finally block only flushes it,
		// so the stream stays open for the shell.
		PrintStream buffer = new PrintStream(outputStream);
		try {
			// Null arguments print help. An empty array prints the local agent statistics only,
			// while -a also runs printClusterStatistics.
			if (args==null) {
				buffer.println(getHelpMessage());
				return;
			} else if (args.length==0) {
				printAllAgentStatistics(buffer);
				return;
			}
			String param1=args[0];
			if(param1.equalsIgnoreCase("-a")) {
				printAllAgentStatistics(buffer);
				// This is given the unwrapped stream, and it runs after the local statistics have
				// been written.
				printClusterStatistics(outputStream);
			} else if (param1.equalsIgnoreCase("-history")) {
				printConnectionHistory(buffer);
			} else if(param1.equalsIgnoreCase("-s")) {
				printStatSummary(buffer);
			} else if(param1.equalsIgnoreCase("-ui")) {
					// "-ui" needs the agent name as a second argument. If it is missing, the index
					// error is caught below, logged and reported in the output.
					printStatisticForAgent(buffer, args[1], true);
	  } else if(param1.equalsIgnoreCase("-sw")) {
			printStopWatchStatisticForAgent(buffer,args,true);
		} else {				
				// Any other first argument is taken as an agent host or name and printed in the
				// detailed format with all entries.
				printStatisticForAgent(buffer, param1, false);
			}
		} catch (Throwable e) {
		    SMDLogger.exception("Exception occured when calling statistics method",e);
		    buffer.println("Exception occured when calling statistics method. " + e.toString());
		} finally {
			buffer.flush();
		}
	}

	/**
	 * Splits the optional second argument on ':' into server and application service names. For
	 * example, "srv1:svc" gives {"srv1","svc"} and "srv1" gives {"srv1", null}. Only exactly two
	 * arguments are read; any other count leaves the lookup string empty.
	 */
	private void printStopWatchStatisticForAgent(PrintStream buffer,String[] args,boolean rawOutput) {
		String lookupParams="";
		if(args.length==2) {
			lookupParams=args[1];
		}
		String[] params=StringUtils.tokenize(lookupParams,':');
		String[] realParams=new String[2];
		// Copies at most two tokens, so a third ':' part is dropped, and unfilled slots stay null.
		int minLength=Math.min(params.length,realParams.length);
		for(int i=0;i<minLength;i++) {
			String token=params[i];
			realParams[i]=token;
		}
		StopWatchExecutor[] execs=StopWatchProxy.getExecutors(realParams[0],realParams[1],null);
		for(int i=0;i<execs.length;i++) {
			StopWatchExecutor executor=execs[i];
			buffer.println(executor.getExecutionStatistic().toString());
		}
		buffer.println("\n----- "+execs.length+" statistics found.");
	}

	/*
		Prints the statistic in raw format, listing the entry durations separated by ';'.
	*/
	private void printRawFormat(PrintStream buffer, ExecutionStatistic estat, int maxDisplayStat) {
		StatEntry[] entries = null;

		entries = estat.getStatisticEntries();
		String elapsed = calcHMS(estat.getLastStatTime() - estat.getCreationTime());
		buffer.println("\nStatistics for: " + estat.getId() + "\n" + "from: " + DateFormat.getDateTimeInstance().format(new Date(estat.getCreationTime())) + " to " + DateFormat
				.getDateTimeInstance().format(new Date(estat.getLastStatTime())) + "\n" + "\nConnected  for: "
				+ elapsed);
		buffer.println("\n" + "\t| Total execution count  : " + estat.getTotalExecutionCount());
		long avgDur = estat.getAvgExecutionDuration();
		String avgDurationStr = ""+avgDur;
		buffer.println("\t| Last  average duration : " + avgDurationStr + " ms\n");
		// -1 shows every entry; otherwise the first maxDisplayStat entries are shown. For example,
		// 10 entries with a limit of 3 print indices 0 to 2. Each duration is followed by ';',
		// giving "Values:12;15;".
		int nbDisplay = maxDisplayStat == -1 ? entries.length : Math.min(maxDisplayStat, entries.length);
		buffer.print("Values:");
		for (int i = 0; i < nbDisplay; i++) {
			StatEntry entry = entries[i];
			buffer.print(entry.duration);
			buffer.print(";");
		}
		buffer.println();
	}

	/**
	 * Summary commands prints a nice table with all the agent statistics summary.
	 * 
	 * @param buffer
	 */
	private void printStatSummary(PrintStream buffer) {
		try {
			ISMDAgentHandle[] handles = AgentConnectionManager.get().getManagedHandles();
			if (handles.length == 0) {
				buffer.println("No statistics found on this node.");
				return;
			}
			// Handles are passed to sortHandles first, so the lines come out in the order that
			// leaves in the array.
			sortHandles(buffer, handles);
			for (int i = 0; i < handles.length; i++) {
				ISMDAgentHandle handle = handles[i];
				// An agent without an executor gets a warning line, and the loop goes on to the
				// next agent.
				String execId = AgentConnectionManager.get().getExecutionId(handle);
				StopWatchExecutor executor = ExecutionManager.get().getExecutor(execId);
				if (executor == null) {
					buffer.println("!!! Cannot retrieve statistics for agent named '" + handle.getId() + "'");
				} else {
					ExecutionStatistic estat = executor.getExecutionStatistic();
					printExecutionStatisticSummary(buffer, estat);
				}
			}
			buffer.println("_________________________________________________________");
			buffer.println("Found " + handles.length + " agents managed.");
			buffer.println("_________________________________________________________");
		} catch (IOException e) {
			buffer.println("Exception occured when retrieving statistics.");
		}
	}

	private void printClusterStatistics(OutputStream buffer) {
		// Hands an empty argument list to the inherited remoteExec, which writes straight to the
		// raw stream.
		remoteExec(buffer,new String[0]);
	}

	public void printConnectionHistory(PrintStream buffer) {
		try {
			ExecutionStatistic[] stats = AgentConnectionManager.get().getConnectionHistory();
			buffer.println("------- Agent Connection Statistic History (unmanaged objects) -------");
			for (int i = 0; i < stats.length; i++) {
				ExecutionStatistic statistic = stats[i];
				// Each statistic writes its own text into the buffer, so this loop adds no
				// formatting of its own.
				statistic.toString(buffer);
			}
		} catch (IOException e) {
			buffer.println("Exception occured when retrieving statistics.");
		}
	}

	public void printStatisticForAgent(final PrintStream buffer, final String agentLookupName, boolean rawOutputFormat) {
		// A null handle means no agent matched the host or name, so the name is echoed and nothing
		// more is printed.
		ISMDAgentHandle handle = SMDManager.getInstance().getSMDAgent(agentLookupName);

		if (handle == null) {
			buffer.println("Cannot retrieve agent. '" + agentLookupName + "'");
			return;
		}

		String execId = AgentConnectionManager.get().getExecutionId(handle);
		StopWatchExecutor executor = ExecutionManager.get().getExecutor(execId);
		try {
			if (executor == null) {
				buffer.println("!!! Cannot retrieve statistics for agent named '" + handle.getId() + "'");
				return;
			}
			ExecutionStatistic estat = executor.getExecutionStatistic();
			if (rawOutputFormat) {
				// Both formats receive -1, so either output includes every statistic entry.
				printRawFormat(buffer, estat, -1);
			} else {
				printExecutionStatistic(buffer, estat, -1);
			}
		} catch (IOException e) {
			buffer.println("Exception occured when retrieving statistics. " + e.toString());
		}
	}

	/**
	 * Convert a time duration given in milliseconds to a human readable format like:
	 * "X hour(s) Y minute(s) Z second(s)"
	 * @param timeInMilliSeconds
	 */
	public static String calcHMS(long timeInMilliSeconds) {
		return calcHMS(timeInMilliSeconds, false);
	}

	/**
	 * Integer division drops the remainders. For example, 3,725,400 ms becomes 3725 s, which is 1
	 * hour plus 125 s, then 2 minutes plus 5 s. That prints "01:02:05" in short form, or "1
	 * hour(s) 2 minute(s) 5 second(s)" in long form. Hours are not wrapped at 24.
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
			// Each part gets a leading zero only below 10, so 100 hours prints as "100" and makes
			// the short form wider.
			if (hours < 10) {
				buffer.append('0');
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
			return buffer
				.append(hours)
				.append(" hour(s) ")
				.append(minutes)
				.append(" minute(s) ")
				.append(seconds)
				.append(" second(s)")
				.toString();
		}
	}

	/**
	 * Print out an execution statistic: its id, connection time, total execution count,
	 * last average duration and the most recent statistic entries.
	 * 
	 * @param buffer
	 * @param estat
	 * @param maxDisplayStat The max number of statG to display. -1 means display all statistics.
	 */
	public void printExecutionStatistic(PrintStream buffer, ExecutionStatistic estat, int maxDisplayStat) {
		StatEntry[] entries = null;

		entries = estat.getStatisticEntries();

		String elapsed = calcHMS(estat.getLastStatTime() - estat.getCreationTime());

		buffer.println("\nStatistics for : " + WHITE_BRIGHT + estat.getId() + WHITE_REGULAR
				+ "\n" + "Connected for :  " + elapsed + ", from: " 
				+ DateFormat.getDateTimeInstance().format(new Date(estat.getCreationTime())) + " to " 
				+ DateFormat.getDateTimeInstance().format(new Date(estat.getLastStatTime())));

		buffer.println("\t| Total execution count  : " + estat.getTotalExecutionCount());

		long avgDur = estat.getAvgExecutionDuration();
		// An average of 800 or more gets RED, 350 to 799 gets YELLOW, and anything lower gets
		// GREEN. For example, 400 ms is YELLOW. WHITE_REGULAR follows the number.
		String avgDurationStr = new StringBuffer()
			.append((avgDur >= DURATION_THRESHOLD_HIGH ? String.valueOf(RED) : (avgDur >= DURATION_THRESHOLD_MEDIUM ? String.valueOf(YELLOW) : String.valueOf(GREEN))))
			.append(avgDur)
			.append(String.valueOf(WHITE_REGULAR))
			.toString();
		
		buffer.println("\t| Last  average duration : " + avgDurationStr + " ms");

		int nbDisplay = maxDisplayStat == -1 ? entries.length : Math.min(maxDisplayStat, entries.length);

		// Starting at length minus nbDisplay shows the tail of the array. For example, 10 entries
		// with a limit of 3 print indices 7 to 9, and fewer than 3 entries print them all.
		for (int i = entries.length - nbDisplay; i < entries.length; i++) {
			StatEntry entry = entries[i];
			buffer.println("\t" + entry.toString());
		}
	}

	/**
	 * Prints a single summary line for the statistic: id, elapsed time, execution count and average duration.
	 */
	public void printExecutionStatisticSummary(PrintStream buffer, ExecutionStatistic estat) {
		// The short form "HH:MM:SS" keeps the elapsed column narrow.
		String elapsed = calcHMS(estat.getLastStatTime() - estat.getCreationTime(), true);
		StringBuffer strbuf = new StringBuffer(256);
		strbuf.append(String.valueOf(WHITE_BRIGHT));
		// The substring calls give strings of 50, 8, 6 and 6 spaces, which go to addCol along with
		// the id, the elapsed time, the count and the average.
		addCol(strbuf, estat.getId(), "                                                                                ".substring(0, 50));
		strbuf.append(String.valueOf(WHITE_REGULAR)).append(" ");
		addCol(strbuf, elapsed, "                                                                                ".substring(0, 8));
		strbuf.append(" ");
		addCol(strbuf, "" + estat.getTotalExecutionCount(), "                                                                                ".substring(0, 6));
		strbuf.append(" ");
		long avgDur = estat.getAvgExecutionDuration();
		// Uses the same thresholds as the detailed view. The marker is added before the average
		// column only, and WHITE_REGULAR is appended right after that column.
		String avgDurationStrPrefix = (avgDur >= DURATION_THRESHOLD_HIGH ? String.valueOf(RED) : (avgDur >= DURATION_THRESHOLD_MEDIUM ? String.valueOf(YELLOW) : String.valueOf(GREEN)));
		strbuf.append(avgDurationStrPrefix);
		addCol(strbuf, "" + avgDur, "                                                                                ".substring(0, 6));
		strbuf.append(String.valueOf(WHITE_REGULAR)).append(" ");
		strbuf.append("ms");
		buffer.println(strbuf.toString());
	}

	/**
	 * Prints the statistics of all managed agents, each with its last three entries.
	 * 
	 * @param buffer
	 */
	public void printAllAgentStatistics(PrintStream buffer) {
		// Follows the same handle-to-executor chain as printStatSummary but prints detailed
		// blocks.
		try  {
			ISMDAgentHandle[] handles = AgentConnectionManager.get().getManagedHandles();
			if (handles.length == 0) {
				buffer.println("No statistics found on this node.");
				return;
			}
			sortHandles(buffer, handles);
			for (int i = 0; i < handles.length; i++) {
				ISMDAgentHandle handle = handles[i];
				String execId = AgentConnectionManager.get().getExecutionId(handle);
				StopWatchExecutor executor = ExecutionManager.get().getExecutor(execId);
				if (executor == null) {
					buffer.println("!!! Cannot retrieve statistics for agent named '" + handle.getId() + "'");
				} else {
					ExecutionStatistic estat = executor.getExecutionStatistic();
					// A limit of 3 prints the last three entries of each agent's statistic array.
					printExecutionStatistic(buffer, estat, 3);
				}
			}
			buffer.println("_________________________________________________________");
			buffer.println("Found "+ handles.length + " agents managed.");
			buffer.println("_________________________________________________________");
		} catch (IOException e) {
			buffer.println("Exception occured when retrieving statistics.");
		}
	}



}
