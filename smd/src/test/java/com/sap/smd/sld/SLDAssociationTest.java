package com.sap.smd.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.server.DirectoryServer;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.server.manager.SMDRepository;
import com.sap.smd.server.util.SecStoreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Passive registration: the server's facade associates an agent found in the directory with this
 * server; the agent's association watcher switches its connection to it, and the server hands the
 * agent its login through registerCandidate when the agent starts again. The agent's watcher first
 * runs when the agent's runtime-properties monitor (a fixed 60 s poll) reloads the directory
 * settings, so this takes about 70 s.
 */
public class SLDAssociationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DirectoryServer directory;
	private ServerAndAgent sa;

	@Before
	public void start() throws Exception {
		directory = SLDRegistrationTest.startDirectory(tmp.getRoot());
		sa = new ServerAndAgent(tmp.getRoot());
	}

	@After
	public void stop() throws Exception {
		sa.stop();
		directory.stop();
	}

	/** Waits until the agent's runtime properties hold the connection URL; them as last read. */
	private Properties awaitURL(File runtime, String url, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Properties p = ServerAndAgent.load(runtime);
		while (!url.equals(p.getProperty("smd.agent.connection.url")) && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			p = ServerAndAgent.load(runtime);
		}
		return p;
	}

	@Test
	public void associationsSwitchTheAgentAndTheServerConfiguresIt() throws Exception {
		// a port nothing listens on
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		String msURL = "ms://localhost:" + gone.getLocalPort() + "/P4";

		// this server's managing system, known in the directory with its message server
		System.setProperty("SAPSYSTEMNAME", "SMD");
		System.setProperty("j2ee/dbhost", "localhost");
		directory.importFile(write(new File(tmp.getRoot(), "managing.xml"), "<sldinfo supplier_name=\"test\">"
				+ group("SAP_J2EEEngineCluster", property("Name", SLDHelper.computeManagingSystemKey()),
						"SAP_BCCentralServiceInstance", "SAP_J2EEEngineServiceInstance",
						property("Name", "SMD.CS") + property("SystemHome", "localhost"))
				+ group("SAP_BCCentralServiceInstance", property("Name", "SMD.CS"), "SAP_IPServicePort",
						"SAP_BCCentralServiceMsgHttpPort", property("Name", "SMD.MS.HTTP")
						+ property("PortNumber", String.valueOf(gone.getLocalPort())))
				+ "</sldinfo>"));

		// the agent points at a managing system that is gone, with a login of its own
		SLDRegistrationTest.sldCredentials(tmp.getRoot(), "SMDA98", "pw");
		Process agent = sa.startAgent("SMDA98", "stale", SLDRegistrationTest.sldSettings(directory)
				+ "smd.agent.connection.url=p4://localhost:" + gone.getLocalPort() + "\n");
		assertNotNull(SLDRegistrationTest.awaitAgent(directory, "SAPSystemName", "DAA", 30000));

		// the facade associates the candidate with this server's managing system
		SLDFacade facade = new SLDFacade(false, "http", "localhost", String.valueOf(directory.getPort()), "sld", "pw");
		facade.joinCandidate((IAgentCandidate) facade.getAgentCandidates().get(0), ServerAndAgent.USER, ServerAndAgent.PASSWORD);
		IAgentCandidate candidate = (IAgentCandidate) facade.getAgentCandidates().get(0);
		assertEquals("SMD.SystemHome.LOCALHOST", candidate.getManagingSystem());
		assertEquals(1, candidate.getOperationalStatus());
		assertNotNull(SMDRepository.getInstance().getRegistrationCandidate(candidate.getRegistrationGUID()));

		// a change of the agent's files makes it reload its directory settings (its monitor polls
		// every 60 s), which wakes the association watcher: the message server's HTTP port
		File runtime = new File(tmp.getRoot(), "SMDA98/configuration/runtime.properties");
		runtime.setLastModified(System.currentTimeMillis());
		Properties p = awaitURL(runtime, msURL, 75000);
		assertEquals(sa.agentLog("SMDA98"), msURL, p.getProperty("smd.agent.connection.url"));
		assertEquals(candidate.getRegistrationGUID(), p.getProperty("sld.association.guid"));

		// the agent acknowledges the switch in the directory; then connection parameters instead of
		// the managing system (a pseudo association)
		assertEquals("2", SLDRegistrationTest.value(SLDRegistrationTest.awaitAgent(directory, "OperationalStatus", "2", 10000),
				"OperationalStatus"));
		facade.joinCandidate(candidate, IManagingConnectionManipulator.P4_DISP, "localhost", String.valueOf(sa.engine.getPort()), ServerAndAgent.USER,
				ServerAndAgent.PASSWORD);
		candidate = (IAgentCandidate) facade.getAgentCandidates().get(0);
		assertEquals(0x81, candidate.getOperationalStatus());
		assertEquals(Arrays.asList(SLDConstants.UNRESOLVED_URL, String.valueOf(IManagingConnectionManipulator.P4_DISP), "localhost", String.valueOf(sa.engine.getPort())),
				Arrays.asList(candidate.getRoles()));
		String guid = candidate.getRegistrationGUID();
		p = awaitURL(runtime, "p4://localhost:" + sa.engine.getPort(), 15000);
		assertEquals(sa.agentLog("SMDA98"), "p4://localhost:" + sa.engine.getPort(), p.getProperty("smd.agent.connection.url"));

		// the agent started again registers with the GUID; the server hands it the login
		agent.destroy();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		sa.restartAgent("SMDA98");
		String list = sa.awaitShell("list_agents", "DAA/SMDA98", 30000);
		assertTrue(sa.agentLog("SMDA98"), list.contains("Found 1 agents."));
		assertTrue(sa.agentLog("SMDA98").contains("Received credentials from server."));
		assertNull(ServerAndAgent.load(runtime).getProperty("sld.association.guid"));
		assertEquals(ServerAndAgent.PASSWORD, SecStoreUtils.getSecureStore(
				new File(tmp.getRoot(), "SMDA98/configuration/secstore.properties").getPath(), null).getStringValue("smd/agent/Password"));
		assertNull(SMDRepository.getInstance().getRegistrationCandidate(guid));
		CIMInstance i = SLDRegistrationTest.awaitAgent(directory, "Status", "OK", 10000);
		assertEquals("OK", i.getValue(new ElementName("Status")));
		assertEquals("", i.getValue(new ElementName("ElementName")));
	}

	@Test
	public void aGuidRegistersAnAgentConfiguredWithServerHostAndPort() throws Exception {
		SLDRegistrationTest.sldCredentials(tmp.getRoot(), "SMDA97", "pw");
		Process agent = sa.startAgent("SMDA97", "stale", SLDRegistrationTest.sldSettings(directory));
		assertNotNull(SLDRegistrationTest.awaitAgent(directory, "SAPSystemName", "DAA", 30000));
		SLDFacade facade = new SLDFacade(false, "http", "localhost", String.valueOf(directory.getPort()), "sld", "pw");
		IAgentCandidate candidate = (IAgentCandidate) facade.getAgentCandidates().get(0);
		facade.joinCandidate(candidate, IManagingConnectionManipulator.P4_DISP, "localhost", String.valueOf(sa.engine.getPort()), ServerAndAgent.USER,
				ServerAndAgent.PASSWORD);
		String guid = ((IAgentCandidate) facade.getAgentCandidates().get(0)).getRegistrationGUID();
		agent.destroy();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));

		// the server given by host and port instead of a connection URL, with the GUID pending
		File runtime = new File(tmp.getRoot(), "SMDA97/configuration/runtime.properties");
		Properties p = ServerAndAgent.load(runtime);
		p.remove("smd.agent.connection.url");
		p.setProperty("smdserver.host", "localhost");
		p.setProperty("smdserver.port", String.valueOf(sa.engine.getPort()));
		p.setProperty("sld.association.guid", guid);
		FileOutputStream out = new FileOutputStream(runtime);
		p.store(out, null);
		out.close();
		sa.restartAgent("SMDA97");
		for (int k = 0; k < 120 && !sa.agentLog("SMDA97").contains("Received credentials from server."); k++)
			Thread.sleep(250);
		assertTrue(sa.agentLog("SMDA97"), sa.agentLog("SMDA97").contains("Received credentials from server."));
		assertNull(SMDRepository.getInstance().getRegistrationCandidate(guid));
	}

	/** A data-supplier group: the root instance, associated to the member instance. */
	private static String group(String rootClass, String root, String memberClass, String association, String member) {
		return "<group><rootclass name=\"" + rootClass + "\"><instance>" + root + "</instance></rootclass><memberclass name=\""
				+ memberClass + "\" association_name=\"" + association + "\" root_role=\"Antecedent\" member_role=\"Dependent\">"
				+ "<instance>" + member + "</instance></memberclass></group>";
	}

	private static String property(String name, String value) {
		return "<property name=\"" + name + "\"><value>" + value + "</value></property>";
	}

	private static File write(File f, String text) throws Exception {
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}
}
