package com.sap.smd.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.sld.api.wbem.cim.CIMElementList;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMObjectWithReference;
import com.sap.sld.api.wbem.cim.CIMPropertyArray;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.CIMType;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.client.WBEMClient;
import com.sap.sld.api.wbem.client.WBEMClientFactory;
import com.sap.sld.server.DirectoryServer;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.server.util.SecStoreUtils;
import com.sap.security.core.server.secstorefs.SecStoreFS;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent, started with landscape directory settings, registers in the directory stand-in on
 * loopback; the server's facade reads it back as a registration candidate.
 */
public class SLDRegistrationTest {

	static final String AGENT_NAME = "DAA.SystemHome.LOCALHOST.InstanceNumber.98";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DirectoryServer directory;
	private ServerAndAgent sa;

	@Before
	public void start() throws Exception {
		directory = startDirectory(tmp.getRoot());
		sa = new ServerAndAgent(tmp.getRoot());
	}

	@After
	public void stop() throws Exception {
		sa.stop();
		directory.stop();
	}

	static DirectoryServer startDirectory(File root) throws Exception {
		DirectoryServer d = new DirectoryServer(0, new File(root, "cim.ser"), Collections.singletonMap("sld", "pw"),
				"1.5.26", Arrays.asList(new ElementName("OperationalStatus"), new ElementName("Roles")));
		d.start();
		return d;
	}

	/** The directory settings of the agent (as sldconf writes them), with short periods. */
	static String sldSettings(DirectoryServer d) {
		return "sld.hostname=localhost\nsld.hostport=" + d.getPort() + "\nsld.hostprotocol=http\n"
				+ "sld.reg.wakeup.time=3600000\nsld.managing.checker.wakeup.time=2000\nsmd.agent.connection.interval=2000\n";
	}

	/** sld/usr and sld/pwd in the agent's secure store (as secstoresld writes them). */
	static void sldCredentials(File root, String agent, String password) throws Exception {
		File conf = new File(root, agent + "/configuration");
		conf.mkdirs();
		SecStoreFS store = SecStoreUtils.getSecureStore(new File(conf, "secstore.properties").getPath(), null);
		store.insertPair("sld/usr", "sld");
		store.insertPair("sld/pwd", password);
	}

	static WBEMClient client(DirectoryServer d) throws Exception {
		return WBEMClientFactory.newInstance().createClient(WBEMClientFactory.newHttpURL("127.0.0.1", d.getPort()), "sld", "pw");
	}

	static CIMReference agentReference() {
		CIMReference ref = new CIMReference(null, null, new ElementName("SAP_DiagnosticsAgentInstance"));
		ref.setKey(new CIMReference.CIMKey(new ElementName("Name"), CIMType.STRING, AGENT_NAME));
		ref.setKey(new CIMReference.CIMKey(new ElementName("CreationClassName"), CIMType.STRING, "SAP_DiagnosticsAgentInstance"));
		return ref;
	}

	/** Waits until the agent's instance has the property value; the instance as last read. */
	static CIMInstance awaitAgent(DirectoryServer d, String property, String value, long millis) throws Exception {
		WBEMClient c = client(d);
		long end = System.currentTimeMillis() + millis;
		CIMInstance i = null;
		do {
			if (c.exists(agentReference())) {
				i = c.getInstance(agentReference(), false, true, false, null);
				if (value.equals(value(i, property)))
					return i;
			}
			Thread.sleep(250);
		} while (System.currentTimeMillis() < end);
		return i;
	}

	/** A scalar value, or the first of an array. */
	static String value(CIMInstance i, String property) {
		CIMPropertyArray a = i.getPropertyArray(new ElementName(property));
		return a != null ? a.getValueArray().getValue(0) : i.getValue(new ElementName(property));
	}

	@Test
	public void agentRegistersItsStateFollowsAndTheFacadeListsIt() throws Exception {
		sldCredentials(tmp.getRoot(), "SMDA98", "pw");
		Process agent = sa.startAgent("SMDA98", ServerAndAgent.PASSWORD, sldSettings(directory));

		CIMInstance i = awaitAgent(directory, "Status", "OK", 30000);
		assertEquals(String.valueOf(i), "OK", i.getValue(new ElementName("Status")));
		assertEquals("DAA", i.getValue(new ElementName("SAPSystemName")));
		assertEquals("98", i.getValue(new ElementName("InstanceNumber")));
		assertEquals("LOCALHOST", i.getValue(new ElementName("HostName")));
		assertEquals(new File(tmp.getRoot(), "SMDA98").getCanonicalPath(), i.getValue(new ElementName("WorkingDirectory")));
		CIMElementList hosts = client(directory).associators(agentReference(),
				new ElementName("SAP_DiagnosticsAgentInstanceHost"), null, null, null, false, false, null);
		assertEquals(1, hosts.size());
		assertEquals("LOCALHOST", ((CIMObjectWithReference) hosts.get(0)).getObject().getValue(new ElementName("Name")));
		assertTrue(sa.awaitShell("list_agents", "DAA/SMDA98", 10000).contains("DAA/SMDA98"));

		// the server's facade, connected as the repository's SLD connectors are
		List candidates = new SLDFacade(false, "http", "localhost", String.valueOf(directory.getPort()), "sld", "pw")
				.getAgentCandidates();
		assertEquals(1, candidates.size());
		IAgentCandidate candidate = (IAgentCandidate) candidates.get(0);
		assertEquals(AGENT_NAME, candidate.getAgentName());
		assertEquals("DAA", candidate.getSID());
		assertEquals("OK", candidate.getStatus());
		assertEquals("DiagnosticsAgentInstance", candidate.getDataSupplier());

		// stopping the agent updates its state
		agent.destroy();
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		i = awaitAgent(directory, "Status", "Stopped", 5000);
		assertEquals("Stopped", i.getValue(new ElementName("Status")));
	}

	@Test
	public void directoryAccessDecidesWhatAWrongManagingPasswordEndsIn() throws Exception {
		// a wrong directory password: the agent's user check fails, nothing is registered, and a
		// wrong server password then ends the agent as it does without a directory
		sldCredentials(tmp.getRoot(), "SMDA91", "wrong");
		Process agent = sa.startAgent("SMDA91", "wrong", sldSettings(directory));
		assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
		assertEquals(-11112 & 0xFF, agent.exitValue());
		assertFalse(client(directory).exists(agentReference()));
		assertTrue(sa.agentLog("SMDA91").contains("access denied for user 'sld'"));

		// with the directory usable, the same wrong server password disables the connector, which
		// waits for an association from the directory
		sldCredentials(tmp.getRoot(), "SMDA92", "pw");
		agent = sa.startAgent("SMDA92", "wrong", sldSettings(directory));
		String disabled = "smd connector has been disabled (waiting new SLD GUID)";
		for (int k = 0; k < 80 && !sa.agentLog("SMDA92").contains(disabled); k++)
			Thread.sleep(250);
		assertTrue(sa.agentLog("SMDA92"), sa.agentLog("SMDA92").contains(disabled));
		assertFalse(agent.waitFor(3, TimeUnit.SECONDS));
		assertTrue(client(directory).exists(agentReference()));
	}
}
