package com.sap.smd;

import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.EngineLauncher;
import com.sap.smd.server.util.SecStoreUtils;
import com.sap.security.core.server.secstorefs.SecStoreFS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: the server started through the engine launcher in this JVM (maintenance mode off),
 * with the user "smdagent" in the roles an agent needs, and agents started as their own program in
 * an agent folder.
 */
public class ServerAndAgent {

	public static final String USER = "smdagent";
	public static final String PASSWORD = "agentpw";

	public final EngineLauncher engine;
	private final File mm_root;
	private final List mm_agents = new ArrayList();

	public ServerAndAgent(File root) throws Exception {
		mm_root = root;
		File security = new File(root, "engine/security");
		security.mkdirs();
		write(new File(security, "users.properties"), USER + "=" + PASSWORD + "\n");
		write(new File(security, "roles.properties"),
				"administrators=" + USER + "\nservice.naming/jndi_all_operations=" + USER + "\n");
		// short ping and refresh periods (the service's properties), so that tests run fast
		write(new File(root, "engine/service.properties"), "smd.acm.default.ping.period=3000\nsmd.default.refresh.period=3000\n");
		engine = new EngineLauncher(new File(root, "engine"), 0, SMDServerFrame.class.getName());
		shell("mm off");
	}

	/** Runs a shell line as the launcher does; its output without colours. */
	public String shell(String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue("command of " + line, engine.execute(line, new PrintStream(out, true)));
		return out.toString().replaceAll("\u001B\\[[0-9;]*m", "");
	}

	/** Repeats the shell line until its output contains the text; the last output. */
	public String awaitShell(String line, String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		String out = shell(line);
		while (!out.contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			out = shell(line);
		}
		return out;
	}

	/**
	 * Prepares an agent folder (the log configuration of agent-folder/, the connection URL and the
	 * login in the secure store) and starts the agent in it.
	 */
	public Process startAgent(String name, String password, String runtimeProperties) throws Exception {
		File dir = new File(mm_root, name);
		File conf = new File(dir, "configuration");
		conf.mkdirs();
		Files.copy(new File(System.getProperty("basedir"), "../agent-folder/configuration/log-configuration.xml").toPath(),
				new File(conf, "log-configuration.xml").toPath());
		write(new File(conf, "runtime.properties"), "smd.agent.connection.url=p4://localhost:" + engine.getPort()
				+ "\nsmdserver.connection.requiresAuthentication=yes\nsmd.agent.connection.serversocket=0\n" + runtimeProperties);
		SecStoreFS store = SecStoreUtils.getSecureStore(new File(conf, "secstore.properties").getPath(), null);
		store.insertPair("smd/agent/User", USER);
		store.insertPair("smd/agent/Password", password);
		return restartAgent(name);
	}

	/** Starts the agent again in its folder, with the files as they are now. */
	public Process restartAgent(String name) throws Exception {
		File dir = new File(mm_root, name);
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DSAPSYSTEMNAME=DAA", "-DSAPSYSTEM=98", "-DINSTANCE_NAME=" + name,
				"-DSAPLOCALHOST=localhost", "-DDIR_INSTANCE=" + mm_root.getAbsolutePath(),
				"-DDIR_PROFILE=" + new File(mm_root, "../SYS/profile").getAbsolutePath(), "com.sap.smd.agent.SMDAgent");
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "console.txt"));
		Process p = pb.start();
		mm_agents.add(p);
		return p;
	}

	/** The agent's own log. */
	public String agentLog(String name) throws Exception {
		File log = new File(mm_root, name + "/log/smdsystem.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	public void stop() throws Exception {
		for (int i = 0; i < mm_agents.size(); i++)
			((Process) mm_agents.get(i)).destroyForcibly();
		engine.stop();
	}

	/** The properties of the file. */
	public static Properties load(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
