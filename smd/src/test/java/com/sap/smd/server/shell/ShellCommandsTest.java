/*
 * Starts a server and one agent in a temporary folder, then runs shell commands against them. It
 * checks the printed text both for normal output and for the help or error text given on bad
 * arguments. Before the agent starts, its applications folder gets two versions of demo, each
 * holding one empty file. Most checks use contains or regex matches rather than whole-output
 * equality, because times, counts and durations vary between runs. Statistics are polled until
 * enough pings exist, and the last test also reaches the shell through the platform MBean server.
 */
package com.sap.smd.server.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.smd.ServerAndAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine-shell commands, run as the launcher runs them, against the server with one connected
 * agent (AGT1 on localhost, two versions of an application "demo" in its applications folder, no
 * starter application, so its status is START_FAILED).
 */
public class ShellCommandsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerAndAgent sa;

	@BeforeClass
	public static void start() throws Exception {
		// A ping period of 1000 and a refresh period of 2000 shorten the wait for the agent to be
		// pinged and managed.
		writeServiceProperties(tmp.getRoot(), "smd.acm.default.ping.period=1000\nsmd.default.refresh.period=2000\n");
		sa = new ServerAndAgent(tmp.getRoot());
		for (String version : new String[] { "1.0", "2.0" }) {
			// Creates AGT1/applications/demo_1.0 and demo_2.0, each with an empty app.txt.
			// get_agentapps later reports these as one application, demo, with two versions.
			File app = new File(tmp.getRoot(), "AGT1/applications/demo_" + version);
			app.mkdirs();
			new FileOutputStream(new File(app, "app.txt")).close();
		}
		sa.startAgent("AGT1", ServerAndAgent.PASSWORD, "");
		// managed (pinged) once the server's refresh has taken it in
		String stat = sa.awaitShell("agentstat -s", "Found 1 agents managed.", 30000);
		assertTrue(stat, stat.contains("localhost_DAA_AGT1"));
	}

	/**
	 * Writes text as UTF-8 to root/engine/service.properties, creating the folder and replacing
	 * any earlier file. It is static and package-visible because AgentControlCommandsTest calls it
	 * too.
	 */
	static void writeServiceProperties(File root, String text) throws Exception {
		File engine = new File(root, "engine");
		engine.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(engine, "service.properties"));
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		sa.stop();
	}

	@Test
	public void listAgentsShowsTheConnectedAgent() throws Exception {
		// The columns are padded with spaces, so the row must match the exact spacing the command
		// prints.
		String row = "localhost                                  DAA/AGT1   127.0.0.1       START_FAILED";
		String list = sa.shell("list_agents");
		assertTrue(list, list.contains(row));
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences. For example, "a X b X" gives three pieces and so two matches; the
		// summary line must appear twice.
		assertEquals(list, 2, list.split("Found 1 agents.", -1).length - 1);
		// -g: the known agents, each with its connection
		String known = sa.shell("list_agents -g");
		assertTrue(known, known.contains(row) && known.contains("Found 1 agents."));
		// An option without its dash is not accepted, and the command prints its help instead.
		assertTrue(sa.shell("list_agents g").startsWith("Retrieve the smd agents list from SMD server"));
		// no agent parked in the isolation zone
		assertTrue(sa.shell("lap").contains("No agents into the Isolation Zone."));
		assertTrue(sa.shell("lap x").startsWith("Retrieve the smd agents list parked into isolation zone."));
	}

	@Test
	public void knownAgentsHostMappingAndFindAgent() throws Exception {
		assertTrue(sa.shell("known_agents -n").contains("Fully Qualified Host Name\n"
				+ "--------------------------------------------------------------------------------\n"
				+ "localhost                               localhost\n"));
		assertTrue(sa.shell("known_agents -s").contains("Short Host Name"));
		// With -c, each row holds the host name, 31 spaces, and a date and time shaped like
		// yyyy-MM-dd HH:mm:ss.
		assertTrue(sa.shell("known_agents -c").matches("(?s).*localhost {31}\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
		String version = sa.shell("known_agents -v");
		assertTrue(version, version.matches("(?s).*Agent Version\n-+\nlocalhost {31}\\d+\\.\\d+.*"));
		assertTrue(sa.shell("known_agents x").startsWith("Displays the list of known agents."));

		// address, local, short and canonical name all map to the agent
		String mapping = sa.shell("host_mapping");
		assertTrue(mapping, mapping.contains("127.0.0.1                               localhost"));
		// Three rows map a name to localhost; together with the address row above they give the
		// four mappings.
		assertEquals(mapping, 3, mapping.split("\nlocalhost {31}localhost", -1).length - 1);

		String found = sa.shell("find_agent 127.0.0.1");
		assertTrue(found, found.contains("Ok, find localhost\n"));
		assertTrue(found, found.contains("Ok, find localhost / localhost / 127.0.0.1 / localhost_DAA_AGT1"));
		// The .invalid top-level domain is reserved, so the name never resolves and both lookups
		// report their failure.
		String missing = sa.shell("find_agent nohost.invalid");
		assertTrue(missing, missing.contains("Cannot resolve the hostname by SMDManager.resolveHostName.")
				&& missing.contains("Cannot resolve the hostname by SMDManager.getSMDAgent()."));
		assertTrue(sa.shell("find_agent").startsWith("Retrieve an agent from name"));
	}

	@Test
	public void applicationsAndStartStopOfTheAgent() throws Exception {
		String apps = sa.shell("get_agentapps localhost");
		assertTrue(apps, apps.startsWith("List Agent Applications of 'localhost'."));
		assertTrue(apps, apps.contains("Application name: demo\n\t-Running Version: n.a.\n"));
		// The order of the versions is not fixed, so either order is accepted.
		assertTrue(apps, apps.contains("\t-Versions: 1.0, 2.0\n") || apps.contains("\t-Versions: 2.0, 1.0\n"));
		assertTrue(sa.shell("get_agentapps").startsWith("Retrieve the agent applications list from a smd agent."));
		assertEquals("Cannot find the SMD agent.\n", sa.shell("get_agentapps nohost"));
		// nothing deployed on the server
		assertEquals("Cannot find any SMD agent applications.\n", sa.shell("list_smdapps"));

		// starts only from STOPPED, stops only from STARTED
		assertEquals("SMD agent 'localhost' status is not good.\n", sa.shell("start_agent localhost"));
		// Although the agent's status is START_FAILED, stop_agent answers as if it were stopped.
		assertEquals("SMD agent 'localhost' is already stopped.\n", sa.shell("stop_agent localhost"));
		assertEquals("Cannot find the SMD agent.\n", sa.shell("start_agent nohost"));
		assertTrue(sa.shell("stop_agent").startsWith("Stop a smd agent by the name"));
	}

	@Test
	public void pingAndExecutionStatistics() throws Exception {
		String all = sa.shell("agentstat");
		// Re-runs agentstat every 250 ms, up to 40 times, until the execution count is 4 or more.
		// The pattern accepts a single digit from 4 to 9 or any number of two or more digits.
		for (int i = 0; i < 40 && !all.matches("(?s).*execution count  : ([4-9]|\\d\\d+)\n.*"); i++) {
			Thread.sleep(250);
			all = sa.shell("agentstat");
		}
		assertTrue(all, all.contains("Statistics for : localhost_DAA_AGT1\n"));
		// the last three pings of each agent
		assertTrue(all, all.contains("\t| 3.\tElapsed:") && !all.contains("\t| 1.\tElapsed:"));
		assertTrue(all, all.contains("Found 1 agents managed."));
		// the average in its colour (green below 350 ms), then back to white
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Runs the command on the engine directly into a byte stream. The pattern then expects
		// ESC[32;1m before the average and ESC[37;0m after it.
		sa.engine.execute("agentstat", new PrintStream(raw, true));
		assertTrue(raw.toString(), raw.toString().matches("(?s).*average duration : \u001B\\[32;1m\\d+\u001B\\[37;0m ms\n.*"));
		// as is accepted in place of agentstat. With -s it prints one line per agent: the name, 33
		// spaces, a time, two numbers and ms.
		assertTrue(sa.shell("as -s").matches("(?s)localhost_DAA_AGT1 {33}\\d\\d:\\d\\d:\\d\\d \\d+ +\\d+ +ms\n.*"));
		// With -ui the output ends in a Values: line of at least four numbers, each followed by a
		// semicolon.
		assertTrue(sa.shell("agentstat -ui localhost").matches("(?s).*\nValues:(\\d+;){4,}\n"));
		// -ui without the agent's name: the failure is reported, not only logged
		assertTrue(sa.shell("agentstat -ui").contains("Exception occured when calling statistics method."));
		// Unlike the full listing above, naming the agent shows entry 1.
		assertTrue(sa.shell("agentstat localhost").contains("\t| 1.\tElapsed:"));
		assertEquals("Cannot retrieve agent. 'nohost'\n", sa.shell("agentstat nohost"));
		assertTrue(sa.shell("agentstat -history").contains("Agent Connection Statistic History"));
		assertTrue(sa.shell("as -h").contains("Agent Connection Statistic History"));
		assertTrue(sa.shell("agentstat -sw").contains(" statistics found."));

		// the SMD manager's executors, the agents' pings among them
		String es = sa.shell("execstat");
		assertTrue(es, es.contains("Statistics for : localhost_DAA_AGT1"));
		assertTrue(sa.shell("es -s").contains(" Statistics for object : localhost_DAA_AGT1\n\tExecution count  : "));
		// The output must start with a blank line and the statistics header, followed by the total
		// count and at least one Elapsed entry.
		assertTrue(sa.shell("es localhost").matches("(?s)\nStatistics for : localhost_DAA_AGT1\n.*\\| Total execution count  : \\d+\n.*Elapsed:.*"));
	}

	@Test
	public void serverStatusAndListeners() throws Exception {
		// -x adds, for each connection, its creation line and status.
		String status = sa.shell("smdstatus -x");
		assertTrue(status, status.contains("SMD Server Mode : NORMAL\nSMD Agent registration enabled."));
		assertTrue(status, status.contains("SMD Server remote handle available in jndi context."));
		assertTrue(status, status.contains("Connection:localhost_DAA_AGT1, created: "));
		assertTrue(status, status.contains("Status: START_FAILED"));
		// -a calls a service of each agent: not started, so none answers
		String agents = sa.shell("smdstatus -a");
		assertTrue(agents, agents.contains("Agent localhost failed to answer remote calls")
				&& agents.contains("Invalid Status : START_FAILED"));
		// An argument that is not an option prints the usage.
		assertTrue(sa.shell("smdstatus x").startsWith("Command: smdstatus [-x]"));
		assertTrue(sa.shell("mm maybe").startsWith("Turns on or off SMD maintenance mode."));

		String listeners = sa.shell("smdlisteners");
		assertTrue(listeners, listeners.contains("Maintenance mode listeners")
				&& listeners.contains("SMDManager:ServerBinder -> ")
				&& listeners.contains("com.sap.smd.server.manager.SMDRepository -> ")
				&& listeners.contains("Agent listeners\n----------------------------------\n\ncom.sap.smd.server.manager.SMDConnectionHistoryManager"));
	}

	@Test
	public void clusterWideCommandAndShellMBean() throws Exception {
		// cw runs the given command on every cluster node and labels each node's output; here the
		// only node is server1.
		String cw = sa.shell("cw list_agents -g");
		assertTrue(cw, cw.contains("Remote node : server1/1/"));
		assertTrue(cw, cw.contains("DAA/AGT1") && cw.contains("START_FAILED"));
		assertTrue(sa.shell("cw nosuch").contains("Cannot find command : 'nosuch' to execute."));
		assertTrue(sa.shell("cw").contains("Executes a command on all cluter nodes"));
		// -a also asks the other server nodes: this cluster has none
		assertTrue(sa.shell("agentstat -a").endsWith("Found 1 agents managed.\n_________________________________________________________\n\n"));

		// The shell is also registered as an MBean named SMD_CL_COMMAND in the engine domain, and
		// exactly one must exist.
		MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
		Set names = jmx.queryNames(new ObjectName("engine:name=SMD_CL_COMMAND,*"), null);
		assertEquals(names.toString(), 1, names.size());
		ObjectName name = (ObjectName) names.iterator().next();
		// The signature of exec(String, String[]); the second entry is the JVM's name for
		// String[].
		String[] signature = { "java.lang.String", "[Ljava.lang.String;" };
		// Command names are matched regardless of case, since LIST_AGENTS runs list_agents.
		String list = (String) jmx.invoke(name, "exec", new Object[] { "LIST_AGENTS", new String[0] }, signature);
		assertTrue(list, list.contains("DAA/AGT1") && list.contains("Found 1 agents."));
		// no arguments at all: the command's help
		assertTrue(((String) jmx.invoke(name, "exec", new Object[] { "as", null }, signature))
				.startsWith("provides statistics on agent ping."));
		// an empty first argument: the command's help
		assertTrue(((String) jmx.invoke(name, "exec", new Object[] { "smdstatus", new String[] { "" } }, signature))
				.startsWith("Command: smdstatus [-x]"));
		assertEquals("Cannot find command : 'nosuch' to execute.",
				jmx.invoke(name, "exec", new Object[] { "nosuch", new String[0] }, signature));
		// A null command name is reported in the returned text rather than thrown.
		assertEquals("Cannot execute method on command : 'null'",
				jmx.invoke(name, "exec", new Object[] { null, new String[0] }, signature));
	}
}
