/*
 * Runs installer task programs against folders under a temporary root. Two of them run in a child
 * JVM through SetupToolRunner.run and are judged by exit code and printed output. The rest are
 * called in-process through executeTasks and judged by its return value and the files they write.
 * Each task takes its settings as key=value arguments, and the @Before method fixes the sapdir and
 * profiledir that most tests pass.
 */
package com.sap.smd.setup;

import static com.sap.smd.setup.SetupToolRunner.JAVA_HOME;
import static com.sap.smd.setup.SetupToolRunner.read;
import static com.sap.smd.setup.SetupToolRunner.run;
import static com.sap.smd.setup.SetupToolRunner.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.smd.setup.SetupToolRunner.Result;
import com.sap.smd.setup.tasks.InstallationInfoGenerator;
import com.sap.smd.setup.tasks.InstallationSettingsGenerator;
import com.sap.smd.setup.tasks.MaintenanceScriptsGenerator;
import com.sap.smd.setup.tasks.ProfilesGenerator;
import com.sap.smd.setup.tasks.SupportUniqueAgentOnHost;
import com.sap.smd.setup.tasks.UnixStartupScriptGenerator;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installer's task programs that write under the folders they are given. */
public class InstallerTasksTest {

  /**
   * Gives each test an empty root, so files written by one task never reach another test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String sapdir;
  private String profiledir;

  @Before
  public void folders() {
    // sapdir is usr/sap under the root and profiledir is DAA/SYS/profile below it, as strings
    // because they go straight into arguments.
    sapdir = new File(tmp.getRoot(), "usr/sap").getPath();
    profiledir = sapdir + "/DAA/SYS/profile";
  }

  @Test
  public void settingsProposeAFreeSystemAndRejectATakenHost() throws Exception {
    // The list holds an SMD agent numbered 98 with exeversion 7.11/x and a system NW1 number 00,
    // both on host h1.
    File list = write(tmp.newFile("instances.txt"), "sid=SMD,number=98,type=SMD,exeversion=7.11/x,host=h1\n"
        + "sid=NW1,number=00,type=ABAP,exeversion=7.00,host=h1\n");
    String[] args = {"file=" + list, "sapinst_version=7.11", "nw_sid=NW1", "nw_number=00", "nw_host=h2"};
    Result proposal = run(tmp.getRoot(), InstallationSettingsGenerator.class, args);
    assertEquals(proposal.output, 0, proposal.exitCode);
    // With nw_host h2 the proposal is expected to reuse sid SMD with number 97, beside the listed
    // 98.
    assertTrue(proposal.output, proposal.output.contains("sid=SMD") && proposal.output.contains("number=97"));
    // Index 4 is nw_host; moving it to h1, where an SMD agent is already listed, is expected to
    // give EC_AGENT_ALREADY_INSTALLED_ON_HOST.
    args[4] = "nw_host=h1";
    assertEquals(ISetupExitCode.EC_AGENT_ALREADY_INSTALLED_ON_HOST, run(tmp.getRoot(), InstallationSettingsGenerator.class, args).exitCode);
  }

  @Test
  public void settingsProposeNoSystemOfAnotherVersion() throws Exception {
    // The only SMD listed has exeversion 7.10, not the requested 7.11, so the proposal is expected
    // to name sid DAA instead.
    File list = write(tmp.newFile("instances.txt"), "sid=SMD,number=98,type=SMD,exeversion=7.10,host=h1\n");
    Result proposal = run(tmp.getRoot(), InstallationSettingsGenerator.class, "file=" + list, "sapinst_version=7.11",
        "nw_host=h2");
    assertEquals(proposal.output, 0, proposal.exitCode);
    assertTrue(proposal.output, proposal.output.contains("sid=DAA"));
  }

  @Test
  public void installationInfoIsWrittenInTheAgentFolder() throws Exception {
    String[] args = {"sid=DAA", "number=98", "prefix=SMDA", "host=h1", "sapdir=" + sapdir, "javahome=" + JAVA_HOME,
        "profiledir=" + profiledir, "sidProfileName=DAA_SMDA98_h1", "username=daaadm", "userhome=/home/daaadm"};
    // The task runs in-process and returns its exit code instead of ending the JVM.
    assertEquals(0, new InstallationInfoGenerator().executeTasks(args));
    // The instance folder name joins prefix and number: SMDA and 98 give SMDA98.
    String info = read(new File(sapdir, "DAA/SMDA98/SMDAgent/configuration/installationinfo.properties"));
    // No start profile argument is passed, and START_PROFILE is expected to read na.
    assertTrue(info, info.contains("SAPSYSTEMNAME=DAA") && info.contains("INSTANCE_NAME=SMDA98")
        && info.contains("SID_PROFILE=DAA_SMDA98_h1") && info.contains("START_PROFILE=na"));
    // Replacing the last argument, userhome, with an unrecognised key is expected to make the task
    // return -1.
    args[9] = "x=y";
    assertEquals(-1, new InstallationInfoGenerator().executeTasks(args));
  }

  @Test
  public void profilesOfTheCurrentLayout() throws Exception {
    // The agent folder is created beforehand, since the task writes smdagent.properties into it.
    new File(sapdir, "DAA/SMDA98/SMDAgent").mkdirs();
    int ec = new com.sap.smd.setup.tasks.v710.ProfilesGenerator().executeTasks(new String[] {"javahome=" + JAVA_HOME,
        "sapdir=" + sapdir, "profiledir=" + profiledir, "sid=DAA", "number=98", "prefix=SMDA",
        "realhost=h1.example.com", "os_unicode=uc", "exe_platform=x", "ssl=false", "runsOnSAPJVM=no", "osBits=64"});
    assertEquals(0, ec);
    assertTrue(read(new File(profiledir, "DEFAULT.PFL")).contains("SAPSYSTEMNAME=DAA"));
    // The profile name takes the short host h1 from realhost h1.example.com.
    String profile = read(new File(profiledir, "DAA_SMDA98_h1"));
    assertTrue(profile, profile.contains("smd/agent/type=710")
        && profile.contains("jstartup/instance_properties=$(DIR_INSTANCE)/SMDAgent/smdagent.properties"));
    String props = read(new File(sapdir, "DAA/SMDA98/SMDAgent/smdagent.properties"));
    assertTrue(props, props.contains("smdagent.DebugPort=59821") && props.contains("-Xmx256m"));
  }

  @Test
  public void profilesOfTheEarlierLayout() throws Exception {
    // The earlier-layout generator, called with prefix J and a separate host h1.x beside the real
    // host.
    int ec = new ProfilesGenerator().executeTasks(new String[] {"javahome=" + JAVA_HOME, "sapdir=" + sapdir,
        "profiledir=" + profiledir, "sid=DAA", "number=98", "prefix=J", "host=h1.x", "realhost=h1.example.com",
        "agentInstallHostType=vHost"});
    assertEquals(0, ec);
    // The start profile refers to the instance profile DAA_J98_h1 through $(DIR_PROFILE).
    assertTrue(read(new File(profiledir, "START_J98_h1")).contains("pf=$(DIR_PROFILE)/DAA_J98_h1"));
    String profile = read(new File(profiledir, "DAA_J98_h1"));
    // SAPLOCALHOST comes from host h1.x, not from realhost.
    assertTrue(profile, profile.contains("SAPLOCALHOST=h1.x") && profile.contains("jstartup/vm/home=" + JAVA_HOME));
    assertTrue(new File(sapdir, "DAA/J98/profile/smd.properties").isFile());
  }

  @Test
  public void maintenanceScriptRunsTheMaintenanceTool() throws Exception {
    File scripts = new File(sapdir, "DAA/SMDA98/script");
    // scriptsdir points into the instance folder, where the maintenance script lives beside
    // SMDAgent.
    int ec = new MaintenanceScriptsGenerator().executeTasks(new String[] {"javahome=/jdk", "sid=DAA", "number=98",
        "prefix=SMDA", "sapdir=" + sapdir, "scriptsdir=" + scripts, "smdagentype=710"});
    assertEquals(0, ec);
    File script = new File(scripts, "smdsetup.sh");
    String text = read(script);
    // The expected command line, including its double space, must match the generated text
    // exactly.
    assertTrue(text, text.startsWith("#!/bin/sh") && text.contains("Unix script")
        && text.contains("cd \"" + sapdir + "/DAA/SMDA98/SMDAgent\"") && text.contains("jdk=\"/jdk\"")
        && text.contains("com.sap.smd.setup.SetupMaintenance $* javahome=$jdk  smdagentype=710"));
    // The script is made executable.
    assertTrue(script.canExecute());
  }

  @Test
  public void unixStartupScriptsAndSapServices() throws Exception {
    File exe = new File(tmp.getRoot(), "exe");
    File scripts = new File(tmp.getRoot(), "script");
    int ec = new UnixStartupScriptGenerator().executeTasks(new String[] {"sid=SMD", "number=98",
        "scriptsdir=" + scripts, "profiledir=" + tmp.getRoot() + "/profile", "sapdir=" + tmp.getRoot(),
        "exedir=" + exe, "startProfileName=START_J98_h1", "username=smdadm"});
    assertEquals(0, ec);
    // Each of the three scripts is expected executable in the exe folder, and a copy in scripts is
    // expected to call it with the sid and number, for example exe/smdstop.sh SMD 98.
    for (String name : new String[] {"smdstart.sh", "smdstop.sh", "smdadmin.sh"}) {
      assertTrue(name, new File(exe, name).canExecute());
      assertTrue(name, read(new File(scripts, name)).contains(exe + "/" + name + " SMD 98"));
    }
    // Running smdstop.sh with no arguments is expected to print usage and exit with 2.
    Process stop = new ProcessBuilder("sh", new File(exe, "smdstop.sh").getPath()).start();
    assertEquals("no instance number: usage", 2, stop.waitFor());
    // The sapservices file at the sapdir root is expected to start sapstartsrv on the start
    // profile as user smdadm.
    String services = read(new File(tmp.getRoot(), "sapservices"));
    assertTrue(services, services.contains(exe + "/sapstartsrv pf=" + tmp.getRoot() + "/profile/START_J98_h1 -D -u smdadm"));
  }

  @Test
  public void uniqueAgentOnHostIsNotSupported() throws Exception {
    // Runs with no arguments; it is expected to print NOT SUPPORTED and still exit with 0.
    Result r = run(tmp.getRoot(), SupportUniqueAgentOnHost.class);
    assertEquals(r.output, 0, r.exitCode);
    assertTrue(r.output, r.output.contains("NOT SUPPORTED"));
  }
}
