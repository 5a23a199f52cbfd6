/*
 * Each test calls start to get a ServerAndAgent, builds war files with archive, and deploys them
 * between "mm on" and "mm off". It then starts an agent process with AGENT_PROPERTIES. Shell
 * output is polled with awaitShell and files with await, because the agent runs on its own clock.
 * SMDRepository and SMDManager are used directly, since the engine runs in this JVM. The After
 * method stops the server and every agent it started.
 */
package com.sap.smd.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.smd.SMDManager;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.server.manager.SMDInternalNameResolver;
import com.sap.smd.server.manager.SMDPluginName;
import com.sap.smd.server.manager.SMDPluginProperties;
import com.sap.smd.server.manager.SMDRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Agent applications: an archive made here (a war whose jar holds a class the agent's runtime
 * start runs), deployed through the engine launcher, reaches the agent with its configuration.
 */
public class AgentApplicationsTest {

	/**
	 * The application name, also the war prefix, with the version after the underscore, as in
	 * RUNTIME_1.0.0.war.
	 */
	static final String RUNTIME = "com.sap.smd.agent.application.runtime";
	/**
	 * Appended to the runtime.properties that ServerAndAgent writes; it names AppBoot in RUNTIME
	 * as the agent's start class.
	 */
	static final String AGENT_PROPERTIES = "smd.agent.bootstrap.application=" + RUNTIME
			+ "\nsmd.agent.bootstrap.class=AppBoot\nsmd.agent.connection.serversocket=0\nsmd.agent.connection.interval=2000\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerAndAgent sa;

	@After
	public void stop() throws Exception {
		// sa stays null if start failed before the assignment; the guard keeps a
		// NullPointerException from hiding that failure.
		if (sa != null)
			sa.stop();
	}

	@Test
	public void deployedArchiveReachesAgentWithItsConfiguration() throws Exception {
		start(true);
		File war = archive(RUNTIME + "_1.0.0.war", "greeting=hello\ncolor=blue\n");
		sa.shell("mm on");
		String deployed = sa.shell("deploy " + war);
		assertTrue(deployed, deployed.contains("Deployed sap.com/" + RUNTIME + "."));
		sa.shell("mm off");
		SMDPluginName plugin = SMDRepository.getInstance().getSMDpluginFromName(RUNTIME);
		// A null key stores the resource for the application as a whole; later the agent's
		// configuration key stores one for this agent only.
		SMDRepository.getInstance().storeCustomResource(plugin, null, "res.txt",
				new ByteArrayInputStream("global resource".getBytes("UTF-8")));

		sa.startAgent("AGA", ServerAndAgent.PASSWORD, AGENT_PROPERTIES);
		File agent = new File(tmp.getRoot(), "AGA");
		String list = sa.awaitShell("list_agents", "STARTED", 30000);
		assertTrue(list, list.contains("STARTED"));
		// The deployed war is unpacked into applications/<name>_<version>, with the jar at that
		// folder's top.
		assertTrue(new File(agent, "applications/" + RUNTIME + "_1.0.0/AppBoot.jar").isFile());
		assertTrue(await(new File(agent, "console.txt"), "AppBoot run"));
		File config = new File(agent, "applications.config/" + RUNTIME);
		Properties p = ServerAndAgent.load(new File(config, "_Default_Configuration.properties"));
		assertEquals("hello", p.getProperty("greeting"));
		assertEquals("blue", p.getProperty("color"));
		// archive writes internal.smd.plugin into application.properties, but the agent's
		// configuration must get only the application's own keys.
		assertFalse(p.containsKey("internal.smd.plugin"));
		assertEquals("global resource", new String(Files.readAllBytes(new File(config, "res.txt").toPath()), "UTF-8"));

		String apps = sa.shell("get_agentapps localhost");
		assertTrue(apps, apps.contains("Application name: " + RUNTIME));
		assertTrue(apps, apps.contains("-Versions: 1.0.0"));

		assertTrue(sa.shell("stop_agent localhost").contains("SMD agent 'localhost' is stopped."));
		// Stopping the agent must reach AppBoot's stop, which prints this line to console.txt.
		assertTrue(await(new File(agent, "console.txt"), "AppBoot stop"));
		// a ping in flight may bind the old status again until the next ping
		assertTrue(sa.awaitShell("list_agents", "STOPPED", 10000).contains("STOPPED"));
		assertTrue(sa.shell("start_agent localhost").contains("SMD agent 'localhost' is started."));
		assertTrue(sa.awaitShell("list_agents", "STARTED", 10000).contains("STARTED"));

		// a later change: the application's new global value, the agent's own value and resource
		String key = SMDInternalNameResolver.getInternalKeyToConfiguration(SMDManager.getInstance().getSMDAgent("localhost"));
		sa.shell("mm on");
		// The same version is deployed again with color=green; archive uses a fresh folder, so the
		// earlier war is not overwritten.
		sa.shell("deploy " + archive(RUNTIME + "_1.0.0.war", "greeting=hello\ncolor=green\n"));
		SMDPluginProperties custom = SMDRepository.getInstance().getCustomPluginProperties(plugin, key);
		custom.setProperty("greeting", "hi agent");
		SMDRepository.getInstance().storePluginProperties(custom);
		SMDRepository.getInstance().storeCustomResource(plugin, key, "res.txt",
				new ByteArrayInputStream("agent resource".getBytes("UTF-8")));
		sa.shell("mm off");
		// The agent value for greeting overrides the global hello, while color still follows the
		// redeployed global value green.
		assertTrue(await(new File(config, "_Default_Configuration.properties"), "greeting=hi agent"));
		p = ServerAndAgent.load(new File(config, "_Default_Configuration.properties"));
		assertEquals("green", p.getProperty("color"));
		assertEquals("agent resource", new String(Files.readAllBytes(new File(config, "res.txt").toPath()), "UTF-8"));
		// stopped for the alignment, started again after it
		assertTrue(sa.awaitShell("list_agents", "STARTED", 30000).contains("STARTED"));
	}

	@Test
	public void registrationAlignsTheAgentsApplicationsWithTheServer() throws Exception {
		start(true);
		sa.shell("mm on");
		sa.shell("deploy " + archive(RUNTIME + "_1.0.1.war", "greeting=hello\n"));
		sa.shell("mm off");
		// archives in the agent's bootstrap folder: an older version and an application the server lacks
		File agent = new File(tmp.getRoot(), "AGB");
		File bootstrap = new File(agent, "bootstrap");
		bootstrap.mkdirs();
		// Bootstrap archives: an older 0.9 of RUNTIME and an application the server does not have.
		Files.copy(archive(RUNTIME + "_0.9.war", "").toPath(), new File(bootstrap, RUNTIME + "_0.9.war").toPath());
		Files.copy(archive("other_1.0.war", "").toPath(), new File(bootstrap, "other_1.0.war").toPath());

		sa.startAgent("AGB", ServerAndAgent.PASSWORD, AGENT_PROPERTIES);
		String list = sa.awaitShell("list_agents", "STARTED", 30000);
		assertTrue(list, list.contains("STARTED"));
		// Registration renames both bootstrap archives to .bak instead of deleting them.
		assertTrue(new File(bootstrap, RUNTIME + "_0.9.war.bak").isFile());
		assertTrue(new File(bootstrap, "other_1.0.war.bak").isFile());
		String[] deployed = new File(agent, "applications").list();
		// Only the server's 1.0.1 is left in applications, so the 0.9 and other archives were not
		// deployed.
		assertEquals(1, deployed.length);
		assertEquals(RUNTIME + "_1.0.1", deployed[0]);
		String apps = sa.shell("get_agentapps localhost");
		// The newline after 1.0.1 shows the version list ends there, with no second version after
		// it.
		assertTrue(apps, apps.contains("-Versions: 1.0.1\n"));
		assertFalse(apps, apps.contains("other"));
	}

	@Test
	public void withoutSynchronizationTheBootstrapArchiveIsStartedAfterAStop() throws Exception {
		// Without synchronization the agent starts its bootstrap archive itself.
		start(false);
		File agent = new File(tmp.getRoot(), "AGC");
		File bootstrap = new File(agent, "bootstrap");
		bootstrap.mkdirs();
		Files.copy(archive(RUNTIME + "_1.0.0.war", "").toPath(), new File(bootstrap, RUNTIME + "_1.0.0.war").toPath());

		sa.startAgent("AGC", ServerAndAgent.PASSWORD, AGENT_PROPERTIES);
		String list = sa.awaitShell("list_agents", "STARTED", 30000);
		assertTrue(list, list.contains("STARTED"));
		assertTrue(await(new File(agent, "console.txt"), "AppBoot run"));
		// the agent's applications were STOPPED at registration: the server stops them before the start
		String log = sa.agentLog("AGC");
		int started = log.indexOf("Agent Applications started.");
		// lastIndexOf searching backwards from the start message finds a stop message logged
		// before it; the server stops the applications before starting them.
		assertTrue(log, started > 0 && log.lastIndexOf("Agent Applications stopped.", started) > 0);
	}

	@Test
	public void aFolderWithoutVersionListsNoVersion() throws Exception {
		start(false);
		File other = new File(tmp.getRoot(), "AGE/applications/other");
		other.mkdirs();
		Files.write(new File(other, "readme.txt").toPath(), "other".getBytes("UTF-8"));

		sa.startAgent("AGE", ServerAndAgent.PASSWORD, AGENT_PROPERTIES);
		String apps = sa.awaitShell("get_agentapps localhost", "Application name: other", 30000);
		// A folder name without an underscore version gives "n.a." as the running version and an
		// empty version list.
		assertTrue(apps, apps.contains("Application name: other\n\t-Running Version: n.a.\n\t-Versions: \n"));
	}

	@Test
	public void serverApplicationPublishesConfigurationAndResourcesToTheRunningAgent() throws Exception {
		start(true);
		sa.shell("mm on");
		sa.shell("deploy " + archive(RUNTIME + "_1.0.0.war", "greeting=hello\n"));
		sa.shell("mm off");
		// the runtime application's own start (the setup's default bootstrap class)
		sa.startAgent("AGD", ServerAndAgent.PASSWORD, AGENT_PROPERTIES.replace("=AppBoot", "=com.sap.smd.core.runtime.Runtime"));
		assertTrue(sa.awaitShell("list_agents", "STARTED", 30000).contains("STARTED"));
		assertTrue(sa.shell("smdstatus -a").contains("Agent localhost answers remote calls"));
		File config = new File(tmp.getRoot(), "AGD/applications.config/" + RUNTIME);
		assertTrue(await(new File(config, "_Default_Configuration.properties"), "greeting=hello"));

		SMDPluginName plugin = SMDRepository.getInstance().getSMDpluginFromName(RUNTIME);
		ISMDAgentHandle handle = SMDManager.getInstance().getSMDAgent("localhost");
		String key = SMDInternalNameResolver.getInternalKeyToConfiguration(handle);
		SMDPluginProperties custom = SMDRepository.getInstance().getCustomPluginProperties(plugin, key);
		custom.setProperty("greeting", "published");
		SMDRepository.getInstance().storePluginProperties(custom);
		// Pushes the stored per-agent value to the running agent without a new registration.
		SMDManager.getInstance().publishApplicationConfiguration(plugin);
		assertTrue(await(new File(config, "_Default_Configuration.properties"), "greeting=published"));

		SMDRepository.getInstance().storeCustomResource(plugin, key, "pub.txt", new ByteArrayInputStream("published".getBytes("UTF-8")));
		SMDManager.getInstance().publishApplicationResource(plugin, handle, "pub.txt");
		assertTrue(await(new File(config, "pub.txt"), "published"));
		// The call returns true and the agent deletes its copy of the resource.
		assertTrue(SMDManager.getInstance().publishApplicationResourceRemoved(plugin, handle, "pub.txt"));
		assertFalse(new File(config, "pub.txt").exists());
		// no new registration
		String log = sa.agentLog("AGD");
		// The first and last positions are equal only with one or zero occurrences, so the agent
		// did not register again.
		assertEquals(log.indexOf("Registration done."), log.lastIndexOf("Registration done."));
	}

	/** The server; with synchronization, the service's property the registration reads (set as the engine's configuration tool does at runtime). */
	private void start(boolean synchronization) throws Exception {
		sa = new ServerAndAgent(tmp.getRoot());
		// The property is set on the running service's state, where registration reads it, not in
		// a file.
		if (synchronization)
			sa.engine.getContext().getServiceState().getProperties().setProperty("smd.agent.application.synchronization", "true");
	}

	/**
	 * A war: WEB-INF/AppBoot.jar with the class AppBoot (the agent's runtime start, printing what it
	 * does) and META-INF/application.properties (the application's global properties).
	 */
	private File archive(String name, String properties) throws Exception {
		File dir = tmp.newFolder();
		File src = new File(dir, "AppBoot.java");
		Files.write(src.toPath(), ("public class AppBoot implements com.sap.smd.agent.bootstrap.IBootstrap {\n"
				+ "  public void run() { System.out.println(\"AppBoot run\"); }\n"
				+ "  public void stop() { System.out.println(\"AppBoot stop\"); }\n"
				+ "  public void shutdown() { }\n}\n").getBytes("UTF-8"));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// Compiling against the test classpath lets AppBoot resolve IBootstrap; javac.run returns
		// 0 on success.
		assertEquals(0, javac.run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), src.getPath()));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		ZipOutputStream jz = new ZipOutputStream(jar);
		jz.putNextEntry(new ZipEntry("AppBoot.class"));
		jz.write(Files.readAllBytes(new File(dir, "AppBoot.class").toPath()));
		jz.close();
		File war = new File(dir, name);
		ZipOutputStream wz = new ZipOutputStream(new FileOutputStream(war));
		wz.putNextEntry(new ZipEntry("META-INF/application.properties"));
		// The plugin markers come first, and the caller's properties follow as the application's
		// global values.
		wz.write(("internal.smd.plugin=true\ninternal.smd.archives=" + name + "\n" + properties).getBytes("UTF-8"));
		wz.putNextEntry(new ZipEntry("WEB-INF/AppBoot.jar"));
		wz.write(jar.toByteArray());
		wz.close();
		return war;
	}

	/** Waits until the file holds the text. */
	private static boolean await(File f, String text) throws Exception {
		// Polls every 250 ms for up to 30 seconds and returns false on timeout, so the caller's
		// assertTrue fails.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// isFile lets the wait continue while the file does not exist yet, instead of throwing
			// on the read.
			if (f.isFile() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text))
				return true;
			Thread.sleep(250);
		}
		return false;
	}
}
