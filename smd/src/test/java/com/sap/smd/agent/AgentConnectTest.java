package com.sap.smd.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.smd.ServerAndAgent;

import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent, started as its own program, connects to the server started by the engine launcher. */
public class AgentConnectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerAndAgent sa;

	@Before
	public void start() throws Exception {
		sa = new ServerAndAgent(tmp.getRoot());
	}

	@After
	public void stop() throws Exception {
		sa.stop();
	}

	@Test
	public void agentRegistersIsPingedAndUnregistersOnShutdown() throws Exception {
		Process agent = sa.startAgent("AGT1", ServerAndAgent.PASSWORD, "");
		String list = sa.awaitShell("list_agents", "DAA/AGT1", 30000);
		assertTrue(list, list.contains("Found 1 agents."));
		// the agent binds its info after the registration call has returned
		String status = sa.awaitShell("smdstatus -x", "Connection:localhost_DAA_AGT1", 10000);
		assertTrue(status, status.contains("Connection:localhost_DAA_AGT1"));

		// the server's pings reach the agent and its status is bound
		String stat = sa.awaitShell("agentstat", "Total execution count  : 1", 45000);
		assertTrue(stat, stat.contains("Statistics for : localhost_DAA_AGT1"));
		// the run is counted when it starts; its status is bound once it has succeeded
		Object bound = null;
		for (int i = 0; i < 100 && bound == null; i++) {
			try {
				bound = new InitialContext().lookup("com.sap.smd.server.connections/status/localhost_DAA_AGT1.status");
			} catch (NameNotFoundException notYet) {
				Thread.sleep(100);
			}
		}
		assertNotNull(bound);

		agent.destroy();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		assertTrue(sa.awaitShell("list_agents", "find any connected agent", 20000).contains("find any connected agent"));
		assertTrue(sa.agentLog("AGT1").contains("SMDAgent is shut down."));
	}

	@Test
	public void wrongPasswordEndsInAccessDenied() throws Exception {
		Process agent = sa.startAgent("AGT2", "wrong", "");
		assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
		// access denied with basic login and no landscape directory: shutdownWithNoRestart
		assertEquals(-11112 & 0xFF, agent.exitValue());
		assertFalse(sa.shell("list_agents").contains("DAA/AGT2"));
		assertTrue(sa.agentLog("AGT2").contains("Wrong user name or password for user smdagent"));
	}
}
