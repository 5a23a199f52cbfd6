/*
 * Starts the engine launcher in a temporary folder with port 0, then reaches it through JNDI at
 * the port it reports and through its shell commands. The test first shows that a fresh repository
 * is in maintenance mode and the name smdserver is unbound. After "mm off" the same lookup returns
 * an ISMDServerHandle, and the status output and the engine's trace file are checked. The engine
 * is stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.sap.smd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.EngineLauncher;
import com.sap.smd.api.ISMDServerHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server started as the engine starts it binds smdserver once maintenance mode is off. */
public class ServerStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs one shell line through the launcher into an in-memory buffer and fails the test when
	 * execute returns false.
	 */
	private static String shell(EngineLauncher engine, String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(engine.execute(line, new PrintStream(out, true)));
		// The regex removes ANSI colour sequences such as ESC[1;32m, so callers can match plain
		// text like "Mode : NORMAL".
		return out.toString().replaceAll("\u001B\\[[0-9;]*m", "");
	}

	@Test
	public void startBindsTheServerOnlyOutsideMaintenanceMode() throws Exception {
		// Port 0 is passed here and the real port comes from getPort, which PROVIDER_URL below
		// uses.
		EngineLauncher engine = new EngineLauncher(tmp.getRoot(), 0, SMDServerFrame.class.getName());
		try {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
			env.put(Context.PROVIDER_URL, "localhost:" + engine.getPort());
			// The lookup must throw NameNotFoundException; if it returns, assertTrue(false) fails
			// with the maintenance-mode message.
			try {
				new InitialContext(env).lookup("smdserver");
				assertTrue("a fresh repository is in maintenance mode", false);
			} catch (NameNotFoundException expected) {
			}
			assertTrue(shell(engine, "smdstatus").contains("Mode : MAINTENANCE"));

			// "mm off" has to run before the lookup below, since binding smdserver depends on
			// leaving maintenance mode.
			assertTrue(shell(engine, "mm off").contains("NORMAL mode"));
			Object handle = new InitialContext(env).lookup("smdserver");
			assertTrue(handle instanceof ISMDServerHandle);
			String status = shell(engine, "smdstatus");
			assertTrue(status, status.contains("version : 7.1000"));
			assertTrue(status.contains("Mode : NORMAL"));
			assertTrue(status.contains("remote handle available"));
			// the server's tasks are read from the engine's applications: nothing fails on a fresh engine
			String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "log/server.trc").toPath()), "UTF-8");
			// The whole trace is the assertion message, so a failure shows which ERROR line
			// appeared.
			assertFalse(log, log.contains(" ERROR "));
		} finally {
			engine.stop();
		}
	}
}
