/*
 * Covers server work that needs a live agent: each test builds a fresh ServerAndAgent in its own
 * folder, starts an agent with a folder name, password and extra properties, and stops everything
 * afterwards. Because the agent connects on its own threads, the tests poll SMDManager, the
 * repository, the agent's runtime properties and its log with deadlines of up to 30 seconds before
 * asserting. One test reads the agent through the server API, host name resolution and a
 * server-name message to this node; the other sets up a user certificate and a migration mode
 * before the agent starts, then follows the agent through its migration and its login with the
 * certificate.
 */
package com.sap.smd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.smd.SMDManager;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.util.SMDAgentCertificateGenerator;
import com.sap.smd.api.util.SMDHelper;
import com.sap.smd.local.ServerNameChangeListener;
import com.sap.smd.local.ServerNameChangeMessage;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.server.manager.CertificateMigrationManager;
import com.sap.smd.server.manager.SMDConnectionHistory;
import com.sap.smd.server.manager.SMDConnectionHistoryManager;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDInternalNameResolver;
import com.sap.smd.server.manager.SMDRepository;
import com.sap.smd.server.util.SMDMessage;

import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's jobs that need an agent: the server API for applications, known agents and host
 * resolution, the server-name change across the cluster, the certificate migration.
 */
public class ServerAgentJobsTest {

	/**
	 * A new folder per test holding the engine and agent folders, so agents and certificates from
	 * one test never reach the next.
	 */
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

	/** Waits until the agent is managed under the name; its handle. */
	private static ISMDAgentHandle awaitAgent(String name) throws Exception {
		// Polls SMDManager every 250 ms for up to 30 seconds; the returned handle is never null,
		// since a null handle fails the assertion.
		long end = System.currentTimeMillis() + 30000;
		ISMDAgentHandle h = SMDManager.getInstance().getSMDAgent(name);
		while (h == null && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			h = SMDManager.getInstance().getSMDAgent(name);
		}
		assertTrue("agent " + name, h != null);
		return h;
	}

	@Test
	public void applicationsFindTheAgentAndItsNamesAcrossTheCluster() throws Exception {
		// The extra property gives the agent the server name srv1, which is the name it is then
		// managed under; exactly one agent is known and none is parked.
		sa.startAgent("AGT1", ServerAndAgent.PASSWORD, "sap.solution.manager.server.name=srv1\n");
		ISMDAgentHandle agent = awaitAgent("srv1");
		assertEquals(1, SMDManager.getInstance().getSMDAgents().length);
		assertEquals(0, SMDManager.getInstance().getSMDParkedAgents().length);
		assertNull(SMDManager.getInstance().getSMDParkedAgent("srv1"));

		// the server API: the agent runs no applications, so it is not started
		assertTrue(!SMDHelper.isMaintenanceMode());
		assertEquals(-1, SMDHelper.getTimeoutForJcoEJB("SomeBean"));
		try {
			// A managed but not started agent and an unknown name fail with different messages, so
			// the two cases are told apart.
			SMDHelper.getSMDAgent("srv1");
			fail();
		} catch (SMDException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("isn't started"));
		}
		try {
			SMDHelper.getSMDAgent("nobody");
			fail();
		} catch (SMDException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("hasn't been found"));
		}
		try {
			// The remote service lookup wraps the failure; its cause reports the START_FAILED
			// status.
			SMDHelper.getRemoteService(agent, "aService", IRemoteService.class);
			fail();
		} catch (SMDException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Invalid Status : START_FAILED"));
		}

		// known agents and host resolution
		awaitKnown("srv1");
		// The loopback address resolves to srv1 as key and server name, with localhost as the
		// former agent name; the repository also resolves the upper-case SRV1 to the same agent
		// id, and an unknown host gives null.
		SMDInternalNameResolver resolved = (SMDInternalNameResolver) SMDManager.getInstance().resolveHostName("127.0.0.1");
		assertEquals("srv1", resolved.getInternalKeyToConfiguration());
		assertEquals("srv1", resolved.getServerName());
		assertEquals("localhost", resolved.getFormerAgentName());
		assertEquals(agent.getId(), SMDRepository.getInstance().resolveHostName("SRV1").getAgentID());
		assertNull(SMDManager.getInstance().resolveHostName("unknown.host"));

		// the cluster nodes are told to apply the agent's server name: the entry is managed again
		ServerNameChangeMessage change = new ServerNameChangeMessage();
		change.agentHandleId = agent.getId();
		change.newServerName = "srv1";
		// The message goes to this node only and is waited on; the answer's content is TRUE when
		// the name matches the agent's own.
		SMDMessage answer = SMDManager.getInstance().getSmdNotificator().sendMessageAndWait(new SMDMessage(
				ServerNameChangeListener.SERVER_NAME_ASSIGNMENT_KEY, change), SMDManager.getInstance().getJ2eeCurrentServerNodeID());
		assertEquals(Boolean.TRUE, answer.getContent());
		assertEquals("srv1", awaitAgent("srv1").getServerName());
		// a name the agent does not have is refused
		change.newServerName = "srv2";
		answer = SMDManager.getInstance().getSmdNotificator().sendMessageAndWait(new SMDMessage(
				ServerNameChangeListener.SERVER_NAME_ASSIGNMENT_KEY, change), SMDManager.getInstance().getJ2eeCurrentServerNodeID());
		assertEquals(Boolean.FALSE, answer.getContent());
	}

	private static void awaitKnown(String key) throws Exception {
		// Polls the repository every 250 ms for up to 30 seconds until the key resolves, then
		// checks the entry carries that key.
		long end = System.currentTimeMillis() + 30000;
		while (SMDRepository.getInstance().resolveHostName(key) == null && System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		assertEquals(key, SMDRepository.getInstance().resolveHostName(key).getAgentKey());
	}

	@Test
	public void aRegisteringAgentIsMovedToTheCertificateOfItsUser() throws Exception {
		// A certificate for the test user is generated, installed and assigned to the user, and
		// the key store then returns that same certificate.
		X509Certificate cert = SMDAgentCertificateGenerator.generateAndInstallCert(ServerAndAgent.USER, 12);
		SMDAgentCertificateGenerator.assignCertificateToUserAccount(ServerAndAgent.USER, cert);
		assertEquals(cert, SMDAgentCertificateGenerator.readCertFromKeyStore());
		CertificateMigrationManager migration = new CertificateMigrationManager();
		assertEquals("none", migration.getAuthenticationTypeAfterNextAgentConnection());
		// Migration starts at "none"; setting "certificate" makes the next agent connection switch
		// the agent to certificate login.
		migration.setAuthenticationTypeAfterNextAgentConnection("certificate");
		assertEquals("certificate", migration.getAuthenticationTypeAfterNextAgentConnection());
		// Turns on level 0 of the connection history, whose events are searched below for the
		// restart message.
		SMDConnectionHistoryManager.getInstance().setEnableLogLevel(0, true);

		// a short connection interval: the reconnection after the migration waits up to 1.2 times it
		sa.startAgent("AGT2", ServerAndAgent.PASSWORD, "smd.agent.connection.interval=2000\n");
		File runtime = new File(tmp.getRoot(), "AGT2/configuration/runtime.properties");
		long end = System.currentTimeMillis() + 30000;
		// Polls the agent's runtime.properties every 250 ms for up to 30 seconds until it records
		// certificate authentication.
		while (!new String(Files.readAllBytes(runtime.toPath()), "UTF-8").contains("requiresAuthentication=certificate")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(250);
		}
		assertTrue(new String(Files.readAllBytes(runtime.toPath()), "UTF-8").contains("requiresAuthentication=certificate"));
		assertTrue(sa.agentLog("AGT2").contains("Agent certificate stored."));
		boolean logged = false;
		SMDConnectionHistory[] events = SMDConnectionHistoryManager.getInstance().takeEvents();
		for (int i = 0; i < events.length; i++) {
			// The or-assignment keeps the flag true once any taken event carries the restart
			// message.
			logged |= events[i].getMessage().contains("restarted to use the certificate authentication method");
		}
		assertTrue(logged);

		// the agent logs in again with its certificate (the engine maps it to its user) and registers
		end = System.currentTimeMillis() + 30000;
		String log = sa.agentLog("AGT2");
		int byCertificate = log.indexOf("(method: certificate)");
		// The ready line must come after the certificate login, not from the earlier password
		// login: with "Agent ready." at 100, the certificate login at 500 and "Agent ready." again
		// at 900, searching from 500 finds 900; the loop rereads the log every 250 ms for up to 30
		// seconds.
		while ((byCertificate < 0 || log.indexOf("Agent ready.", byCertificate) < 0) && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			log = sa.agentLog("AGT2");
			byCertificate = log.indexOf("(method: certificate)");
		}
		assertTrue(log, byCertificate > 0 && log.indexOf("Agent ready.", byCertificate) > 0);
		// The shell lists agents, retrying for up to 10 seconds, until DAA/AGT2 appears.
		assertTrue(sa.awaitShell("list_agents", "DAA/AGT2", 10000).contains("DAA/AGT2"));
	}
}
