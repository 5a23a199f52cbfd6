/*
 * Runs each agent-folder tool as a child process through SetupToolRunner.run, with the SMDAgent
 * folder as working directory, then checks the exit code and the files the tool rewrote. The
 * @Before method rebuilds a small instance tree for every test, so no test sees another's edits: a
 * logging configuration, an instance profile and a sapcontrol shell stub. Tests that need a live
 * peer start a ServerAndAgent or DirectoryServer and stop it in finally, so a failed assertion
 * does not leave it running. The tool's output is passed as the assertion message, so a failing
 * exit code shows what the tool printed.
 */
package com.sap.smd.setup;

import static com.sap.smd.setup.SetupToolRunner.JAVA_HOME;
import static com.sap.smd.setup.SetupToolRunner.read;
import static com.sap.smd.setup.SetupToolRunner.run;
import static com.sap.smd.setup.SetupToolRunner.script;
import static com.sap.smd.setup.SetupToolRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.sld.server.DirectoryServer;
import com.sap.smd.ServerAndAgent;
import com.sap.smd.setup.SetupToolRunner.Result;
import com.sap.smd.setup.tasks.AgentCertificateConfiguration;
import com.sap.smd.setup.tasks.MultipleAgentGenerator;
import com.sap.smd.setup.tasks.WilyHostAgentConfGenerator;
import com.sap.smd.setup.tasks.agent.configuration.AgentSetupWithMonitoringData;
import com.sap.smd.setup.tasks.agent.configuration.AgentSetupWithSLD;
import com.sap.smd.setup.tasks.agent.configuration.check.CheckConfigurationMonitoringData;
import com.sap.smd.setup.tasks.agent.configuration.check.CheckConfigurationSLDData;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that run in an agent folder &lt;sapdir&gt;/DAA/SMDA98/SMDAgent, each in a child JVM
 * started there through the vendor-JVM launcher.
 */
public class AgentFolderToolsTest {

  /**
   * A fresh root for each test, deleted afterwards; every folder below hangs off it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Working directory of every child run, because the tools resolve their files relative to it;
   * sibling folders such as ../exe and ../script are reached from here.
   */
  private File agent;
  /**
   * Kept so tests can read back the jstartup entries that the tools rewrite.
   */
  private File profile;

  /**
   * Builds usr/sap/DAA/SMDA98 with SMDAgent inside, the profile in DAA/SYS/profile and the
   * sapcontrol stub in SMDA98/exe. The stub takes the parameter name from its seventh argument and
   * prints arguments five and six, then OK, then the value: the test JVM's home for
   * jstartup/vm/home, localhost for names matching SAP*HOST, and an empty line for anything else.
   */
  @Before
  public void agentFolder() throws Exception {
    File instance = new File(tmp.getRoot(), "usr/sap/DAA/SMDA98");
    agent = new File(instance, "SMDAgent");
    write(new File(agent, "configuration/log-configuration.xml"),
        "<log-configuration><formatters/><destinations/><controllers/></log-configuration>");
    // The profile path climbs from the instance folder to DAA/SYS/profile. Its instance_properties
    // entry points at SMDAgent/smdagent.properties, the value the clone test expects to see
    // restored after removal.
    profile = write(new File(instance, "../SYS/profile/DAA_SMDA98_h1"),
        "SAPSYSTEMNAME=DAA\njstartup/instance_properties=$(DIR_INSTANCE)/SMDAgent/smdagent.properties\n");
    // sapcontrol answers ParameterValue with OK and the value
    script(new File(instance, "exe/sapcontrol"), "case \"$7\" in jstartup/vm/home) v=" + JAVA_HOME
        + ";; SAP*HOST) v=localhost;; *) v=;; esac\necho \"$5 $6\"; echo OK; echo $v");
  }

  /**
   * The path is relative to the agent folder and may use ../ to reach the instance folder or a
   * cloned agent beside it.
   */
  private Properties properties(String path) throws Exception {
    return ServerAndAgent.load(new File(agent, path));
  }

  @Test
  public void maintenanceActionsRewriteTheAgentConfiguration() throws Exception {
    // The action's own value uses key:value, while javahome uses key=value.
    Result r = run(agent, SetupMaintenance.class, "changeservername", "servername:Central2", "javahome=" + JAVA_HOME);
    assertEquals(r.output, 0, r.exitCode);
    // The server name is stored in lower case: Central2 becomes central2.
    assertEquals("central2", properties("configuration/runtime.properties").getProperty("sap.solution.manager.server.name"));

    // The exit code alone is checked here; the output is not used as the message.
    assertEquals(0, run(agent, SetupMaintenance.class, "addsaprouter", "route:/H/r/S/3299", "javahome=/jdk").exitCode);
    Properties runtime = properties("configuration/runtime.properties");
    assertEquals("/H/r/S/3299", runtime.getProperty("smd.agent.connection.saprouter"));
    // Adding a router route also switches the transport to SAPRouter.
    assertEquals("SAPRouter", runtime.getProperty("smd.agent.connection.transport"));

    // A minimal smdsetup.sh whose jdk line holds /old, which the javahome=/old argument matches,
    // so changejdk has a line to replace.
    File smdsetup = write(new File(agent, "../script/smdsetup.sh"), "cd x\njdk=\"/old\"\n");
    r = run(agent, SetupMaintenance.class, "changejdk", "javahome:" + JAVA_HOME, "javahome=/old");
    assertEquals(r.output, 0, r.exitCode);
    assertTrue(read(smdsetup).contains("jdk=\"" + JAVA_HOME + "\""));
    // changejdk updates both the script and the profile's jstartup/vm/home.
    assertTrue(read(profile).contains("jstartup/vm/home=" + JAVA_HOME));

    // secstorej2ee given a user but no pwd is expected to exit with 255.
    assertEquals("missing pwd", 255, run(agent, SetupMaintenance.class, "secstorej2ee", "user:ADM", "javahome=/jdk").exitCode);
  }

  @Test
  public void monitoringSetupWritesTheConnectionAndTheSecureStore() throws Exception {
    Result r = run(agent, AgentSetupWithMonitoringData.class, "connection=ms", "hostname=localhost", "port=8101",
        "javahome=" + JAVA_HOME, "user=ADM", "pwd=secret");
    assertEquals(r.output, 0, r.exitCode);
    assertEquals("ms://localhost:8101/P4", properties("configuration/runtime.properties").getProperty("smd.agent.connection.url"));
    // The user goes to secstore.properties, not runtime.properties.
    assertEquals("ADM", properties("configuration/secstore.properties").getProperty("smd/agent/User"));
  }

  @Test
  public void sldSetupWritesTheDirectorySettings() throws Exception {
    // The port ends up as sld.hostport and the user as sld/usr in the secure-store file.
    Result r = run(agent, AgentSetupWithSLD.class, "hostname=localhost", "port=50000", "javahome=" + JAVA_HOME,
        "user=sld", "pwd=secret");
    assertEquals(r.output, 0, r.exitCode);
    assertEquals("50000", properties("configuration/runtime.properties").getProperty("sld.hostport"));
    assertEquals("sld", properties("configuration/secstore.properties").getProperty("sld/usr"));
  }

  @Test
  public void monitoringCheckPassesAgainstTheServerAndNamesWhatFails() throws Exception {
    // The server gets its own folder, so its files stay apart from the agent tree.
    ServerAndAgent server = new ServerAndAgent(tmp.newFolder("server"));
    try {
      // Index 5 holds pwd, which the next step overwrites to test a failed login.
      String[] login = {"connection=p4", "hostname=localhost", "port=" + server.engine.getPort(), "javahome=" + JAVA_HOME,
          "user=" + ServerAndAgent.USER, "pwd=" + ServerAndAgent.PASSWORD};
      Result r = run(agent, CheckConfigurationMonitoringData.class, login);
      assertEquals(r.output, 0, r.exitCode);
      login[5] = "pwd=wrong";
      // A rejected password is expected to give exit code 6.
      assertEquals("wrong password", 6, run(agent, CheckConfigurationMonitoringData.class, login).exitCode);
    } finally {
      server.stop();
    }
    // Binding port 0 takes a free port; closing it at once leaves a port nothing listens on.
    ServerSocket s = new ServerSocket(0);
    int closed = s.getLocalPort();
    s.close();
    String[] args = {"hostname=127.0.0.1", "port=" + closed, "javahome=" + JAVA_HOME, "user=a", "pwd=b"};
    // A refused connection is expected to give exit code 2.
    assertEquals("nothing listens", 2, run(agent, CheckConfigurationMonitoringData.class, args).exitCode);
    // Index 1 holds the port; a non-numeric port is expected to give 30.
    args[1] = "port=x";
    assertEquals("bad port", 30, run(agent, CheckConfigurationMonitoringData.class, args).exitCode);
  }

  @Test
  public void sldCheckLogsInToTheDirectory() throws Exception {
    // Port 0 lets the directory pick a free port, read back through getPort; its one login is sld
    // with password pw.
    DirectoryServer sld = new DirectoryServer(0, new File(tmp.getRoot(), "cim.ser"), Collections.singletonMap("sld", "pw"),
        "1.5.26", Collections.emptyList());
    sld.start();
    try {
      String[] args = {"hostname=127.0.0.1", "port=" + sld.getPort(), "javahome=" + JAVA_HOME, "user=sld", "pwd=pw"};
      Result r = run(agent, CheckConfigurationSLDData.class, args);
      assertEquals(r.output, 0, r.exitCode);
      // A successful check also writes the checked host into runtime.properties.
      assertEquals("127.0.0.1", properties("configuration/runtime.properties").getProperty("sld.hostname"));
      args[4] = "pwd=wrong";
      // A rejected directory login is expected to give exit code 53.
      assertEquals("wrong password", 53, run(agent, CheckConfigurationSLDData.class, args).exitCode);
    } finally {
      sld.stop();
    }
  }

  @Test
  public void hostAgentConfigurationComesFromTheHighestVersion() throws Exception {
    // Only the 7.1.0 folder gets files; 7.0.5 is left empty, so finding the copied files proves
    // the generator took 7.1.0 over 7.0.5.
    File config = new File(agent, "applications/com.sap.smd.agent.application.wilyhost_7.1.0/smd.config");
    write(new File(config, "SapAgentConfig.xml"), "<a/>");
    write(new File(config, "WilyHostAgentTemplate.xml"), "<t/>");
    write(new File(config, "IntroscopeSapAgent.profile.template"), "x=1\n");
    write(new File(config, "wmi/w.txt"), "w");
    write(new File(config, "trex/t.txt"), "t");
    new File(agent, "applications/com.sap.smd.agent.application.wilyhost_7.0.5/smd.config").mkdirs();
    // The target configuration folder exists before the run.
    new File(agent, "applications.config/com.sap.smd.agent.application.wilyhost").mkdirs();

    // state=on is expected to appear as com.sap.hostagent.enable=true in the generated profile.
    Result r = run(agent, WilyHostAgentConfGenerator.class, "emhost=em.example.com", "emport=6001", "state=on");
    assertEquals(r.output, 0, r.exitCode);
    String dir = "applications.config/com.sap.smd.agent.application.wilyhost/";
    Properties p = properties(dir + "IntroscopeSapAgent.profile");
    assertEquals("em.example.com", p.getProperty("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT"));
    assertEquals("true", p.getProperty("com.sap.hostagent.enable"));
    // The wmi subfolder is copied and a default configuration properties file is created beside
    // it.
    assertTrue(new File(agent, dir + "wmi/w.txt").isFile() && new File(agent, dir + "_Default_Configuration.properties").isFile());
    // An unknown state is expected to exit with 255.
    assertEquals("bad state", 255, run(agent, WilyHostAgentConfGenerator.class, "state=x").exitCode);
  }

  @Test
  public void agentIsClonedForAVirtualHostAndRemoved() throws Exception {
    // The clone is expected to hold this file as bootstrap/a.jar, without the trailing suffix.
    write(new File(agent, "bootstrap/a.jarXXXX"), "jar");
    new File(agent, "lib").mkdirs();
    new File(agent, "applications.config").mkdirs();
    write(new File(agent, "configuration/runtime.properties"), "smd.agent.connection.url=p4://localhost:50004\n");
    // The source agent has Id 1 and DebugPort 59821; the clone for vh1 is expected to get Id 2 and
    // DebugPort 59823, one and two above these.
    write(new File(agent, "smdagent.properties"), "smdagent.Id=1\nsmdagent.DebugPort=59821\n");

    Result r = run(agent, MultipleAgentGenerator.class, "installer", "addagent", "virtualhost=vh1", "javahome=/jdk");
    assertEquals(r.output, 0, r.exitCode);
    assertTrue(new File(agent, "../SMDAgent_vh1/bootstrap/a.jar").isFile());
    Properties group = properties("../smdagentgroup.properties");
    assertEquals("2", group.getProperty("smdagent_vh1.Id"));
    assertEquals("59823", group.getProperty("smdagent_vh1.DebugPort"));
    // Once a second agent exists, the profile points at the shared group file instead of
    // SMDAgent/smdagent.properties.
    assertTrue(read(profile).contains("jstartup/instance_properties=$(DIR_INSTANCE)/smdagentgroup.properties"));
    // The clone's runtime.properties gets serversocket set to 0.
    assertEquals("0", properties("../SMDAgent_vh1/configuration/runtime.properties").getProperty("smd.agent.connection.serversocket"));

    // Removal deletes the clone folder and points the profile back at the single agent's
    // properties.
    r = run(agent, MultipleAgentGenerator.class, "installer", "removeagent", "virtualhost=vh1", "javahome=/jdk");
    assertEquals(r.output, 0, r.exitCode);
    assertFalse(new File(agent, "../SMDAgent_vh1").exists());
    assertTrue(read(profile).contains("jstartup/instance_properties=$(DIR_INSTANCE)/SMDAgent/smdagent.properties"));
  }

  @Test
  public void certificateIsAddedToAndRemovedFromTheAgentKeystore() throws Exception {
    File p12 = new File(tmp.getRoot(), "c.p12");
    // keytool from the test JVM creates a PKCS12 file holding an RSA key pair under alias t;
    // inheritIO sends its output to the test's console.
    Process keytool = new ProcessBuilder(JAVA_HOME + "/bin/keytool", "-genkeypair", "-alias", "t", "-keyalg", "RSA",
        "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-dname", "CN=t").inheritIO().start();
    assertEquals(0, keytool.waitFor());

    Result r = run(agent, AgentCertificateConfiguration.class, "operation=ADD", "alias=t", "file=" + p12, "pwd=changeit",
        "import_type=p4c");
    // Success is judged by the printed message, not by the exit code.
    assertTrue(r.output, r.output.contains("installed in agent keystore"));
    // The agent keystore password is read from the secure store. The key is expected under alias
    // p4s_client_cert, whatever alias it had in the source file.
    String pass = properties("configuration/secstore.properties").getProperty("smd/agent/certificate/pass");
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new FileInputStream(new File(agent, "configuration/security/agent.keystore")), pass.toCharArray());
    assertTrue(ks.isKeyEntry("p4s_client_cert"));

    // The exit code of the delete is not checked; reloading the same KeyStore object replaces its
    // contents with the file's current state.
    run(agent, AgentCertificateConfiguration.class, "operation=DEL", "alias=t", "import_type=p4c");
    ks.load(new FileInputStream(new File(agent, "configuration/security/agent.keystore")), pass.toCharArray());
    assertFalse(ks.containsAlias("p4s_client_cert"));
  }

  @Test
  public void diagnosticsStartSapstartsrvAndZipTheLogs() throws Exception {
    File exe = new File(agent, "../exe");
    File up = new File(tmp.getRoot(), "sapstartsrv.up");
    File sapcontrol = new File(exe, "sapcontrol");
    // The setup stub is kept as sapcontrol.answers. The new wrapper prints NIECONN_REFUSED and
    // fails until the marker file exists, then passes every argument on to the kept stub.
    sapcontrol.renameTo(new File(exe, "sapcontrol.answers"));
    script(sapcontrol, "[ -f " + up + " ] || { echo 'FAIL: NIECONN_REFUSED'; exit 1; }\nexec " + exe + "/sapcontrol.answers \"$@\"");
    // The sapstartsrv stub records its arguments in the marker file, which also makes later
    // sapcontrol calls succeed, so the test passes only if diagnostics starts sapstartsrv.
    script(new File(exe, "sapstartsrv"), "echo \"$@\" > " + up);

    Result r = run(agent, SMDAgentDiagnostics.class);
    assertEquals(r.output, 0, r.exitCode);
    // The canonical path is compared because the profile File was built with ../ in it.
    assertEquals("pf=" + profile.getCanonicalPath() + " -D", read(up).trim());
    String report = read(new File(agent, "log/AgentSupportToolReport.log"));
    assertTrue(report, report.contains("JDK in profile :") && report.contains(JAVA_HOME)
        && report.contains("SAPLOCALHOST resolution"));
    // Exactly one supportLogs_*.zip is expected in the agent folder.
    assertEquals(1, agent.list((d, n) -> n.startsWith("supportLogs_") && n.endsWith(".zip")).length);

    // The exe folder is emptied first because File.delete does not remove a folder that still has
    // entries.
    for (File f : exe.listFiles()) {
      f.delete();
    }
    exe.delete();
    // Without an exe folder the tool is expected to exit with 255.
    assertEquals("no exe folder", 255, run(agent, SMDAgentDiagnostics.class).exitCode);
  }

  @Test
  public void diagnosticsReportEndsWithTheNote() throws Exception {
    // This runs against the setup's plain sapcontrol stub, with no sapstartsrv stub present.
    Result r = run(agent, SMDAgentDiagnostics.class);
    assertEquals(r.output, 0, r.exitCode);
    String report = read(new File(agent, "log/AgentSupportToolReport.log"));
    assertTrue(report, report.contains("NOTE: Attached support logs file generated to OSS message."));
  }
}
