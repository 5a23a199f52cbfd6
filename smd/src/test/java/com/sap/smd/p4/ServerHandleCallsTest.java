/*
 * Drives this JVM's server from a child JVM: each test builds a fresh ServerAndAgent in its own
 * temporary folder and stops it afterwards, killing any child still running first. The single test
 * starts P4Child in server mode against the engine's port, then alternates between reading the
 * child's console file through await and writing to its standard input, in the order PARKED,
 * newline, UNPARKED, DENIED, close; the parked list is checked through SMDManager on this side.
 * The fields child and out must be set before await is called.
 */
package com.sap.smd.p4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.smd.SMDManager;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.api.ISMDAgentHandle;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server (engine launcher, this JVM) called from another JVM (P4Child server) through
 * ISMDServerHandle_Stub and SMDServerHandlep4_Skel.
 */
public class ServerHandleCallsTest {

  /**
   * A new folder per test; it holds the engine's files, including the users.properties the test
   * appends to, and the child's PARK folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ServerAndAgent sa;
  private Process child;
  private File out;

  @Before
  public void start() throws Exception {
    sa = new ServerAndAgent(tmp.getRoot());
  }

  @After
  public void stop() throws Exception {
    // A child left running by a failed assertion is killed before the server stops.
    if (child != null) {
      child.destroyForcibly();
    }
    sa.stop();
  }

  /**
   * Polls the console file every 100 ms for up to 30 seconds and returns the whole text read so
   * far, which includes everything printed before the marker; fails with that text once the child
   * has exited or the deadline has passed.
   */
  private String await(String text) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    String s;
    while (!(s = new String(Files.readAllBytes(out.toPath()), "UTF-8")).contains(text)) {
      assertTrue(s, child.isAlive() && System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    return s;
  }

  @Test
  public void agentIsParkedAndUnparkedAndAUserWithoutTheRoleIsDenied() throws Exception {
    // a user the engine knows, in none of the roles smd.agent.role names
    Files.write(new File(tmp.getRoot(), "engine/security/users.properties").toPath(), "guest=guestpw\n".getBytes("UTF-8"),
        StandardOpenOption.APPEND);
    File dir = tmp.newFolder("PARK");
    P4Child.agentFolder(dir);
    out = new File(dir, "console.txt");
    // The system properties give the child its instance identity and point DIR_INSTANCE at the
    // test's root folder; "server" mode and the engine's port are the program arguments.
    child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "-DSAPSYSTEMNAME=DAA", "-DSAPSYSTEM=98", "-DINSTANCE_NAME=PARK",
        "-DSAPLOCALHOST=localhost", "-DDIR_INSTANCE=" + tmp.getRoot().getAbsolutePath(), P4Child.class.getName(), "server",
        String.valueOf(sa.engine.getPort())).directory(dir).redirectErrorStream(true).redirectOutput(out).start();

    String s = await("PARKED ");
    assertTrue(s, s.contains("AUTHORIZED com.sap.smd.api.ISMDServerHandle_Stub"));
    // The id is everything after "PARKED " (7 characters) up to the end of the text, trimmed, so
    // "PARKED a1\n" gives "a1"; this assumes the child prints nothing after the id before its
    // parking is seen.
    String id = s.substring(s.indexOf("PARKED ") + 7).trim();
    // the server called back into the agent's handle in the other JVM and parked it, with the cause sent
    // (polled without getSMDParkedAgent(id), whose JNDI refresh races the parking thread)
    ISMDAgentHandle[] parked = new ISMDAgentHandle[0];
    // Polls every 100 ms for up to 20 seconds until at least one parked agent appears.
    for (long end = System.currentTimeMillis() + 20000; parked.length == 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
      parked = SMDManager.getInstance().getSMDParkedAgents();
    }
    assertEquals(1, parked.length);
    assertEquals(id, parked[0].getId());
    assertEquals("parked by the test", SMDManager.getInstance().getIsolationCauseForAgent(parked[0]).getErrorMsg());

    OutputStream in = child.getOutputStream();
    // A newline on the child's input is followed by waiting for UNPARKED, after which no agent may
    // be parked.
    in.write('\n');
    in.flush();
    await("UNPARKED");
    assertEquals(0, SMDManager.getInstance().getSMDParkedAgents().length);

    s = await("DENIED");
    // The guest login is refused because the user holds none of the required roles, and the
    // message names them; closing the input then lets the child end within 10 seconds.
    assertTrue(s, s.contains("DENIED Access denied - SMD Agent connection requires some Security Roles: administrators"));
    in.close();
    assertTrue(child.waitFor(10, TimeUnit.SECONDS));
  }
}
