package com.sap.smd.setup.tasks.v710;

import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * This utility generates agent profiles for version 7.10+.
 * <ul>
 * <li>Creates the DEFAULT.PFL file in the &lt;PROFILEDIR&gt; directory.
 * <li>Appends the following profiles to the &lt;SID&gt;_&lt;PREFIX&gt;&lt;NUMBER&gt;_&lt;HOST&gt; file in the &lt;PROFILEDIR&gt;
 *   directory:<br />
 *   <code>
 *      smd/agent/type = 710 <br />
 *      jstartup/instance_properties = $(DIR_INSTANCE)/SMDAgent/smdagent.properties <br />
 *   </code>
 * <li>Creates the smdagent.properties file in the &lt;SAPDIR&gt;/&lt;SID&gt;/&lt;PREFIX&gt;&lt;NUMBER&gt;/SMDAgent directory.
 * </ul>
 * Mandatory parameters for this task are:
 * <ul>
 *  <li><b>javahome</b> - path to the JDK.
 *  <li><b>sapdir</b> - system wide sapdir (path to the SAPDIR).
 *  <li><b>profiledir</b> - system wide SAP profile directory.
 *  <li><b>sid</b>, <b>number</b> and <b>prefix</b> - the instance identification.
 *  <li><b>os_unicode</b>, <b>exe_platform</b> and <b>runsOnSAPJVM</b>.
 *  <li><b>ssl</b> - SSL is enabled when the value is 'true' (case insensitive).
 * </ul>
 * Optional parameters are <b>realhost</b>, <b>host</b>, <b>sapjvm_version</b> and <b>osBits</b>.
 */
public class ProfilesGenerator extends SetupTask {

  /**
   * Command-line parsing runs before the task, and any exception it throws reaches the caller
   * instead of becoming a status code.
   */
  public int executeTasks(String[] args) throws Exception {
    parseCMDLine(args);
    // start task
    return executeTasks();
  }



  /**
   * Exit status is whatever checkPrerequisites returns when it is non-zero, otherwise the task
   * result (0 success, 3 I/O error, -1 unexpected error).
   */
  public static void main(String[] args) {
    ProfilesGenerator instance = new ProfilesGenerator();

    int ec = instance.checkPrerequisites(args);
    if (ec != 0)
      System.exit(ec);
    instance.dumpParameters();

    instance.newLine();
    instance.log("Start the setup task diagnostics agent profile generation...");
    instance.newLine();
    try {
      ec = instance.executeTasks();
      // done
      instance.newLine();
      instance.displayDatetime();
      instance.log("Task completed with status " + (ec == 0 ? "SUCCESS" : "ERROR")
          + " (" + ec + ")");

      System.exit(ec);
    } catch (Exception e) {
      instance.newLine();
      instance.displayDatetime();
      instance.log("Error occurs during the task execution.", e);
      System.exit(-1);
    }
  }



  /**
   * Keeps only the text before the first dot, so "abc.def.ghi" becomes "abc"; null and dot-free
   * names come back unchanged.
   */
  private String removeDomain(String host) {
    if (host != null && host.indexOf('.') != -1)
      return host.substring(0, host.indexOf('.'));
    return host;
  }

  public int executeTasks() {
    try {
      // read the parameters
      String jdk = getParameterNotNull("javahome");
      String sapdir = getParameterNotNull("sapdir");
      String sysProfilePath = getParameterNotNull("profiledir");
      String sid = getParameterNotNull("sid");
      String number = getParameterNotNull("number");
      String prefix = getParameterNotNull("prefix");
      String realhost = getParameter("realhost", true);
      String host = getParameter("host", true);
      String os_unicode = getParameterNotNull("os_unicode");
      String exeType = getParameterNotNull("exe_platform");
      String sapjvm_version = getParameter("sapjvm_version", true);
      String sslEnable = getParameterNotNull("ssl");
      String runsOnSAPJVM = getParameterNotNull("runsOnSAPJVM");

      // Instance name is the plain concatenation, e.g. prefix "X" and number "97" give "X97".
      String name = prefix + number;
      String smddir = sapdir + SetupFileWriter.FSEP + sid; // get diagnostics agent dir
      String instDir = smddir + SetupFileWriter.FSEP + name; // instance dir
      String smdPropsDir = instDir + SetupFileWriter.FSEP + "SMDAgent"; // smdagent.properties dir only
      // An explicit host wins over realhost, then the local host name, and the domain part is dropped in every case.
      String sidProfileName = sid + "_" + name + "_" + removeDomain(host != null ? host
          : realhost != null ? realhost : InetAddress.getLocalHost().getHostName());

      // start generations
      createDirectories(sysProfilePath);

      // DEFAULT.PFL is overwritten, whereas the SID profile below is appended to.
      generateDefaultProfile(sid, os_unicode, realhost, sysProfilePath);
      log("STEP1 - DEFAULT.PFL generated in " + sysProfilePath + ".");

      generateSIDProfile(sid, name, number, host, realhost, jdk, instDir, sapdir,
          sysProfilePath, sidProfileName,
          runsOnSAPJVM,
          sapjvm_version,
          exeType);
      log("STEP3 - Profile " + sidProfileName + " generated in " + sysProfilePath
          + ".");

      // Any ssl value other than "true" in any letter case leaves SSL disabled.
      generateSMDPropertiesProfile(number, jdk, smdPropsDir,
          sslEnable.equalsIgnoreCase("true"));
      log("STEP4 - smdagent.properties generated in " + smdPropsDir + ".");


      // print some information for SAPInst
      newLine();
      log("Information for SAPInst:");
      log("------------------------");
      newLine();
      // Printed as key=value so SAPInst can read the generated profile name back.
      log("sidProfileName=" + sidProfileName);

      return 0;
    } catch (IOException e) { // I/O error
      log("Error during diagnostics agent profiles generation.", e);
      return 3;
    } catch (Exception e) { // unexpected error
      log("Error during diagnostics agent profiles generation.", e);
      return -1;
    }
  }



  private void generateDefaultProfile(String sid, String os_unicode_value,
      String phost, String targetDir) throws IOException {
    // The stream is opened without append, so an existing DEFAULT.PFL is replaced.
    File file = new File(targetDir, "DEFAULT.PFL");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      SetupFileWriter template = new SetupFileWriter("DEFAULT.PFL",
          IFileDescriptor.DESC_DEFAULT_PFL);
      // sid in the default profile
      template.addProperty("SAPSYSTEMNAME", sid);
      template.addProperty("OS_UNICODE", os_unicode_value);
      template.addProperty("system/type", "SMDA");
      // done
      template.writeContent(fos);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  private void generateSMDPropertiesProfile(String instanceNumber, String jdk,
      String targetDir, boolean SslEnable)
      throws IOException {
    File file = new File(targetDir, "smdagent.properties");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      SetupFileWriter template = new SetupFileWriter("smdagent.properties", IFileDescriptor.DESC_SMD_PROPERTIES, 2);

      template.addLineBreak(2); // line break
      // add the main section
      template.addProperty("smdagent.name", "SMDAgent");
      template.addProperty("smdagent.type", "java");
      template.addProperty("smdagent.isWorker", "true");
      template.addProperty("smdagent.LoadBalanceRestricted", "false");
      template.addProperty("smdagent.Id", "1");
      template.addProperty("smdagent.parameters", "run jcontrol");
      template.addProperty("smdagent.rootPath", "../SMDAgent");
      template.addLineBreak();

      // add the IAIK libraries to the classPath if SSL is enabled.
      if (SslEnable) {
        StringBuffer buffer = new StringBuffer();
        // Each library gets its own path entry followed by ':', so the list joins directly onto
        // the jstartup jars. With libraries a.jar and b.jar in a folder named "iaik" this gives
        // "lib/iaik/a.jar:lib/iaik/b.jar:". The separator is a literal ':' and is not
        // File.pathSeparator.
        for (int i = 0; i < IManagingConnectionManipulator.IAAK_LIBS.length; i++) {
          String lib = IManagingConnectionManipulator.IAAK_LIBS[i];
          buffer.append("lib/" +IManagingConnectionManipulator.LIB_IAIK_FILE.getName() +"/");
          buffer.append(lib);
          buffer.append(':');
        }
        template.addProperty("smdagent.classPath", "lib/launcher/smdagentlauncher.jar:"+buffer+"../exe/jstartupapi.jar:../exe/jstartupimpl.jar");
      } else {
        template.addProperty("smdagent.classPath", "lib/launcher/smdagentlauncher.jar:../exe/jstartupapi.jar:../exe/jstartupimpl.jar");
      }

      template.addProperty("smdagent.mainClass", "com.sap.smd.agent.launcher.SMDAgentLauncher");
      template.addLineBreak();

      // A missing osBits is treated as "32". Only "64" (any letter case, after trimming) selects
      // the 256m heap in the non-IBM branch, and every other value gets 128m.
      String osbits = getParameter("osBits", true);
      if (osbits == null) osbits = "32";
      else osbits = osbits.trim();

      // resolve (64 & IBM) java parameters
      if (isIBMJVM_J9()) {
        // These ifs have no braces, so each else binds to the nearest unmatched if. The first else
        // pairs with the osBits check and the last with isJDK1_5(). On IBM J9 the heap is 256m
        // whatever osBits says; only non-1.5 J9 adds -Xj9 and the gencon policy.
        if (isJDK1_5())
          if (osbits.equalsIgnoreCase("64"))
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmn50m -Xmx256m -Xms256m");
          else
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmn50m -Xmx256m -Xms256m");
        else
          template.addProperty("smdagent.javaParameters",
              "-DP4ClassLoad=P4Connection -Xj9 -Xmn50m -Xmx256m -Xms256m -Xgcpolicy:gencon");
      } else
      {
        // java parameters for non-IBM VMs
        if (isSAPVM5()) // Java 5 SAP VM
          if (osbits.equalsIgnoreCase("64"))
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmx256m -Xms256m");
          else
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmx128m -Xms128m");

        else if (isJDK1_5()) // Java 5
          if (osbits.equalsIgnoreCase("64"))
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmx256m -Xms256m");
          else
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmx128m -Xms128m");

        else // Java != 1.5
          if (osbits.equalsIgnoreCase("64"))
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmx256m -Xms256m");
          else
            template.addProperty("smdagent.javaParameters",
                "-DP4ClassLoad=P4Connection -Xmx128m -Xms128m");

      } // non-IBM VM

      template.addProperty("smdagent.DebugMode", "no");
      template.addProperty("smdagent.Debuggable", "yes");
      // The port is built as text, so a two-digit instance number "97" gives "59721". A number of
      // any other length changes the digit count of the port.
      template.addProperty("smdagent.DebugPort", "5" + instanceNumber + "21");
      template.addProperty("smdagent.shutdownMethod",
          "com.sap.smd.agent.launcher.SMDAgentLauncher.shutdown");
      template.addProperty("smdagent.ShutdownTimeout", "20000");
      // done
      template.writeContent(fos);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  private void generateSIDProfile(String sid, String name, String number,
      String host, String realhost, String jdk, String instDir,
      String sapDir, String targetDir,
      String sidProfileName,
      String runsOnSAPJVM,
      String sapjvm_version,
      String exeType) throws IOException {
    File file = new File(targetDir, sidProfileName);
    String sep = File.separator;
    SetupFileWriter template;
    FileOutputStream fos = null;
    try {
      // Append mode relies on the SID profile already holding the instance settings. Running the
      // task again adds these properties a second time.
      fos = new FileOutputStream(file, true); // append mode
      template = new SetupFileWriter(sidProfileName, IFileDescriptor.DESC_SID_PROFILE, 2, false);
      template.addLineBreak(2);
      // use the physical hostname if it is defined
      if (realhost != null) {
        template.addProperty("SAPGLOBALHOST", realhost);
      }

      template.addProperty("smd/agent/type", "710");
      template.addProperty("jstartup/instance_properties", "$(DIR_INSTANCE)"+SetupFileWriter.FSEP+"SMDAgent"+SetupFileWriter.FSEP+"smdagent.properties");

      // add the autostart parameter for OS family 1 only
      if (isOSFamily(1))
        template.addProperty("Autostart", "1");
      // done
      template.writeContent(fos);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }
}
