/*
 * Starts a server and one agent in a temporary folder, with a ping period of 1000 and a refresh
 * period of 2000, then checks state-changing commands and the ping fault tolerance strategy. It
 * works through both the shell and the connection manager. All tests share the single server and
 * agent started before the class, so state carries from one test to the next. Name order puts the
 * kill_agent test last. Each ping test selects the strategy configuration itself rather than
 * relying on what an earlier test left.
 */
package com.sap.smd.server.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.smd.SMDManager;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.manager.connection.AgentConnectionFaultToleranceStrategyManager;
import com.sap.smd.server.manager.connection.AgentConnectionManager;
import com.sap.smd.server.manager.connection.AgentPingRunner;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The commands that change the server's or the agent's state (maintenance mode, kill_agent), and
 * the ping fault tolerance rule the agent's connection rests on. Run in name order: kill_agent
 * ends the agent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentControlCommandsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerAndAgent sa;
	private static Process agent;

	@BeforeClass
	public static void start() throws Exception {
		// Writes engine/service.properties before the server starts, so pings and refreshes come
		// quickly enough for the waits below.
		ShellCommandsTest.writeServiceProperties(tmp.getRoot(),
				"smd.acm.default.ping.period=1000\nsmd.default.refresh.period=2000\n");
		sa = new ServerAndAgent(tmp.getRoot());
		// The agent's connection interval of 1000 lets it register again soon after maintenance
		// mode is turned off.
		agent = sa.startAgent("AGT1", ServerAndAgent.PASSWORD, "smd.agent.connection.interval=1000\n");
		// Waits up to 30 s until the agent is managed, that is pinged, before any test runs.
		String stat = sa.awaitShell("agentstat -s", "Found 1 agents managed.", 30000);
		assertTrue(stat, stat.contains("localhost_DAA_AGT1"));
	}

	@AfterClass
	public static void stop() throws Exception {
		sa.stop();
	}

	@Test
	public void maintenanceModeUnregistersTheAgentUntilOff() throws Exception {
		// Maintenance mode drops the connected agent and disables registration. After it is turned
		// off the agent has to register again, which the awaitShell calls wait for.
		assertEquals("SMD Server is now in MAINTENANCE mode\n", sa.shell("mm on"));
		assertTrue(sa.shell("list_agents").contains("Couln't find any connected agent!"));
		String status = sa.shell("smdstatus");
		assertTrue(status, status.contains("SMD Server Mode : MAINTENANCE\nSMD Agent registration disabled."));

		assertEquals("SMD Server is now in NORMAL mode\n", sa.shell("maintenance_mode off"));
		String list = sa.awaitShell("list_agents", "DAA/AGT1", 30000);
		assertTrue(list, list.contains("Found 1 agents."));
		assertTrue(sa.awaitShell("agentstat -s", "Found 1 agents managed.", 30000).contains("localhost_DAA_AGT1"));
	}

	@Test
	public void pingTimeoutIsToleratedOnceBySecondFailureStrategy() throws Exception {
		// Strategy index 1 is chosen again here, independent of what earlier tests set.
		AgentConnectionManager.get().getPingErrorStrategyMgr().setCurrentStrategyConfiguration(
				AgentConnectionFaultToleranceStrategyManager.STRATEGIES_ID[1]);
		// The first managed handle is the only one, since setup waited for exactly one managed
		// agent.
		String id = AgentConnectionManager.get().getExecutionId(AgentConnectionManager.get().getManagedHandles()[0]);
		// the ping's executor, as the observer hands it on a timeout: after two pings without a
		// timeout, one is tolerated
		StopWatchExecutor executor = SMDManager.getInstance().getExecMgr().getExecutor(id);
		// Waits at most 40 rounds of 250 ms, about 10 s, for at least two recorded pings, so the
		// strategy has earlier pings to weigh the time-out against.
		for (int i = 0; i < 40 && executor.getExecutionStatistic().getStatisticEntries().length < 2; i++)
			Thread.sleep(250);
		// Applied by hand as if a ping had timed out; the agent must still be listed and managed
		// afterwards.
		AgentConnectionManager.get().getPingErrorStrategyMgr().applyStrategy(AgentConnectionErrorContext.UNREGISTER_SERVER_PING_TIMEOUT,
				(AgentPingRunner) executor.getMethodRunner(), id);
		String list = sa.shell("list_agents");
		assertTrue(list, list.contains("DAA/AGT1"));
		assertTrue(sa.shell("agentstat -s").contains("Found 1 agents managed."));
	}

	@Test
	public void pingTimeoutsBetweenAnsweredPingsAreTolerated() throws Exception {
		AgentConnectionManager.get().getPingErrorStrategyMgr().setCurrentStrategyConfiguration(
				AgentConnectionFaultToleranceStrategyManager.STRATEGIES_ID[1]);
		String id = AgentConnectionManager.get().getExecutionId(AgentConnectionManager.get().getManagedHandles()[0]);
		StopWatchExecutor executor = SMDManager.getInstance().getExecMgr().getExecutor(id);
		// timed out, answered, timed out: never two timeouts in a row
		boolean[] timedOut = {true, false, true};
		// Appends three synthetic entries after the real ones, so the latest statistics read
		// time-out, answer, time-out.
		for (int i = 0; i < timedOut.length; i++) {
			StatEntry entry = new StatEntry();
			entry.hasTimedOut = timedOut[i];
			executor.getExecutionStatistic().addStatEntry(entry);
		}
		AgentConnectionManager.get().getPingErrorStrategyMgr().applyStrategy(AgentConnectionErrorContext.UNREGISTER_SERVER_PING_TIMEOUT,
				(AgentPingRunner) executor.getMethodRunner(), id);
		assertTrue(sa.shell("list_agents").contains("DAA/AGT1"));
	}

	@Test
	public void shutdownWithKillAgentEndsTheAgent() throws Exception {
		// Waits for the agent to be listed again, since the maintenance test may have left it
		// re-registering.
		assertTrue(sa.awaitShell("list_agents", "DAA/AGT1", 30000).contains("DAA/AGT1"));
		assertEquals("SMD agent 'localhost' is shutdown.\n", sa.shell("kill_agent localhost"));
		// The agent's process must exit within 30 s; the server then keeps it among the known
		// agents as DISCONNECTED.
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		String known = sa.awaitShell("list_agents -g", "DISCONNECTED", 20000);
		assertTrue(known, known.contains("localhost                                          127.0.0.1       DISCONNECTED"));
		// its ping statistics move to the history
		String history = sa.awaitShell("agentstat -history", "localhost_DAA_AGT1", 10000);
		assertTrue(history, history.contains("Statistics for : localhost_DAA_AGT1"));
		// A second kill_agent finds no agent, and without a name the command prints its help.
		assertEquals("Cannot find the SMD agent.\n", sa.shell("kill_agent localhost"));
		assertTrue(sa.shell("kill_agent").startsWith("Shutdown a smd agent by the name"));
	}
}
