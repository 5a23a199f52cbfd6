package com.sap.smd.agent.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.smd.setup.SetupMaintenance;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The login the maintenance tool writes into the agent's secure store through SecureStorage (a new
 * store the first time, an update the second) reads back through SecureStorage as it was given.
 */
public class SecureStorageTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String JAVA_HOME = System.getProperty("java.home");

  /** SetupMaintenance secstorej2ee in a child JVM whose working directory is the agent folder. */
  private static void secstorej2ee(File agent, String user, String pwd) throws Exception {
    File out = new File(agent, "tool.out");
    Process p = new ProcessBuilder(new File(JAVA_HOME, "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
        "com.sap.jvm.Launcher", SetupMaintenance.class.getName(), "secstorej2ee", "user=" + user, "pwd=" + pwd,
        "javahome=" + JAVA_HOME).directory(agent).redirectErrorStream(true).redirectOutput(out).start();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    assertEquals(new String(Files.readAllBytes(out.toPath()), "UTF-8"), 0, p.exitValue());
  }

  @Test
  public void loginWrittenByTheToolReadsBackThroughSecureStorage() throws Exception {
    File agent = tmp.newFolder("SMDAgent");
    new File(agent, "configuration").mkdirs();
    Files.write(new File(agent, "configuration/log-configuration.xml").toPath(),
        "<log-configuration><formatters/><destinations/><controllers/></log-configuration>".getBytes("UTF-8"));
    String store = new File(agent, "configuration/secstore.properties").getPath();

    secstorej2ee(agent, "ADM", "first");
    assertEquals("first", SecureStorage.getSecureStore(store, null).getStringValue("smd/agent/Password"));

    // the store exists now: the pairs are updated, values with the properties format's special characters
    secstorej2ee(agent, "ADM:2", "p:w#d! x\\y=z");
    assertEquals("ADM:2", SecureStorage.getSecureStore(store, null).getStringValue("smd/agent/User"));
    assertEquals("p:w#d! x\\y=z", SecureStorage.getSecureStore(store, null).getStringValue("smd/agent/Password"));
  }
}
