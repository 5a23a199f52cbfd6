/*
 * Writes four diagnostics agent configuration files from task parameters: DEFAULT.PFL, a start
 * profile and an instance (SID) profile in the system profile directory, and then smd.properties
 * in the instance's profile subdirectory. executeTasks reads every parameter and derives the
 * instance name, directories and profile names once. It then calls one generator method per file
 * in a fixed order. Each generator builds its content through a SetupFileWriter and writes it to a
 * newly opened output stream, which is closed in a finally block. The names computed up front tie
 * the files together: the start profile launches jcontrol with the SID profile's name, and the SID
 * profile points at the smd.properties path.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Generates the diagnostics agent profiles - setup task.
 * <ul>
 * <li>DEFAULT.PFL in the system profile directory</li>
 * <li>START_&lt;name&gt;_&lt;host&gt; start profile in the system profile directory</li>
 * <li>&lt;sid&gt;_&lt;name&gt;_&lt;host&gt; instance profile in the system profile directory</li>
 * <li>smd.properties in &lt;sapdir&gt;/&lt;sid&gt;/&lt;name&gt;/profile</li>
 * </ul>
 */
public class ProfilesGenerator extends SetupTask {

    /**
     * Parses the arguments into task parameters first, because the no-argument executeTasks reads
     * all its input through getParameterNotNull.
     */
    public int executeTasks(String[] cmds) throws Exception {
        parseCMDLine(cmds);
        return executeTasks();
    }

    /**
     * Command-line entry point. A non-zero prerequisite check ends the process with that code
     * before any file is touched. Otherwise the status from executeTasks becomes the exit code,
     * and an exception that escapes it exits with -1.
     */
    public static void main(String[] args) {
        ProfilesGenerator instance = new ProfilesGenerator();
        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        instance.dumpParameters();

        instance.newLine();
        instance.log("Start the setup task diagnostics agent profile generation...");
        instance.newLine();

        try {
            ec = instance.executeTasks();
            instance.newLine();
            instance.displayDatetime();
            instance.log("Task completed with status " + (ec == 0 ? "SUCCESS" : "ERROR") + " ("
                    + ec + ")");
            System.exit(ec);
        } catch (Exception e) {
            instance.newLine();
            instance.displayDatetime();
            instance.log("Error occurs during the task execution.", e);
            System.exit(-1);
        }
    }

    /**
     * Removes the domain part of the given host.
     * 
     * @param host
     *        the host
     * @return the shortened host name
     */
    private String removeDomain(String host) {
        // Cuts at the first dot, so "agent01.corp.local" becomes "agent01". A null name or one
        // without a dot is returned unchanged.
        if (host != null && host.indexOf('.') != -1) {
            return host.substring(0, host.indexOf('.'));
        }

        return host;
    }

    /**
     * Returns 0 on success, 3 when file I/O fails and -1 for any other exception. Files written
     * before a failure stay on disk.
     */
    public int executeTasks() {
        try {
            // prepare all the parameters
            String sid = getParameterNotNull("sid");
            String number = getParameterNotNull("number");
            String host = getParameterNotNull("host");
            String realhost = getParameterNotNull("realhost");
            String sapdir = getParameterNotNull("sapdir");
            String jdk = getParameterNotNull("javahome");

            // decides whether SAPLOCALHOST is written into the instance profile
            String agentInstallHostType = getParameterNotNull("agentInstallHostType");

            String sysProfilePath = getParameterNotNull("profiledir");
            String prefix = getParameterNotNull("prefix");

            // Worked example: prefix "SMDA", number "97", sid "DAA" and host "agent01.corp.local"
            // give the name SMDA97 and the profile names START_SMDA97_agent01 and
            // DAA_SMDA97_agent01.
            String name = prefix + number;
            String smddir = sapdir + SetupFileWriter.FSEP + sid;
            String instDir = smddir + SetupFileWriter.FSEP + name;
            String instProfilePath = instDir + SetupFileWriter.FSEP + "profile";
            String startProfileName = "START_" + name + "_" + removeDomain(host);
            String sidProfileName = sid + "_" + name + "_" + removeDomain(host);

            // Only the system profile directory is created here. The instance profile directory is
            // created later, just before smd.properties is written into it.
            createDirectories(sysProfilePath);

            generateDefaultProfile(number, jdk, sysProfilePath);
            log("STEP1 - DEFAULT.PFL generated in " + sysProfilePath + ".");

            // The SID profile name is passed in so the start profile's launch command can
            // reference it before that file exists.
            generateSTARTProfile(sid, name, number, host, jdk, instDir, sysProfilePath,
                    startProfileName, sidProfileName);
            log("STEP2 - Profile " + startProfileName + " generated in " + sysProfilePath + ".");

            // Receives the smd.properties path as text only; the file itself is generated in step
            // 4.
            generateSIDProfile(sid, name, number, host, realhost, agentInstallHostType, jdk, instDir,
                    instProfilePath + SetupFileWriter.FSEP + "smd.properties", sysProfilePath, sidProfileName);
            log("STEP3 - Profile " + sidProfileName + " generated in " + sysProfilePath + ".");

            createDirectories(instProfilePath);
            generateSMDPropertiesProfile(number, jdk, instProfilePath);
            log("STEP4 - smd instance properties generated in " + instProfilePath + ".");

            newLine();
            log("Information for SAPInst:");
            log("------------------------");
            newLine();
            // These key=value lines print the two generated profile names for the caller of the
            // task.
            log("startProfileName=" + startProfileName);
            log("sidProfileName=" + sidProfileName);
        } catch (IOException e) {
            log("Error during diagnostics agent profiles generation.", e);
            return 3;
        } catch (Exception e) {
            log("Error during diagnostics agent profiles generation.", e);
            return -1;
        }

        return 0;
    }

    private void generateDefaultProfile(String instanceNumber, String jdk, String targetDir)
            throws IOException {

        // Opening the stream creates or truncates DEFAULT.PFL. Its whole content comes from the
        // DESC_DEFAULT_PFL descriptor, with no properties added.
        File file = new File(targetDir, "DEFAULT.PFL");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            SetupFileWriter template = new SetupFileWriter("DEFAULT.PFL",
                    IFileDescriptor.DESC_DEFAULT_PFL);
            template.writeContent(fos);
        } finally {
            // Closes the stream whether or not writing succeeded. fos stays null if the file could
            // not be opened.
            if (fos != null) {
                fos.close();
            }
        }
    }

    private void generateSMDPropertiesProfile(String instanceNumber, String jdk, String targetDir)
            throws IOException {

        File file = new File(targetDir, "smd.properties");

        FileOutputStream fos = null;
        try {
            // smd.properties names SMDAgentLauncher as both the main class and the shutdown class
            // of the agent.
            fos = new FileOutputStream(file);
            SetupFileWriter template = new SetupFileWriter("smd.properties",
                    IFileDescriptor.DESC_SMD_PROPERTIES, 2);

            template.addLineBreak(2);
            template.addProperty("smdagent.name", "SMDAgent");
            template.addProperty("smdagent.type", "server");
            template.addProperty("smdagent.Id", "1");
            template.addProperty("smdagent.parameters", "run jcontrol");
            template.addProperty("smdagent.rootPath", "../SMDAgent");
            template.addLineBreak();
            template.addProperty("smdagent.classPath",
                    "lib/launcher/smdagentlauncher.jar:../../exe/jstartupapi.jar:../../exe/jstartupimpl.jar");
            template.addProperty("smdagent.mainClass", "com.sap.smd.agent.launcher.SMDAgentLauncher");
            template.addLineBreak();
            // JVM-specific options: IBM J9 on JDK 1.5 gets a 128 MB heap, later J9 gets a 256 MB
            // heap with -Xj9 and the gencon GC policy, and every other VM gets a 128 MB heap.
            if (isIBMJVM_J9()) {
                if (isJDK1_5()) {
                    template.addProperty("smdagent.javaParameters",
                            "-DP4ClassLoad=P4Connection -Xmn50m -Xmx128m -Xms128m");
                } else {
                    template.addProperty("smdagent.javaParameters",
                            "-DP4ClassLoad=P4Connection -Xj9 -Xmn50m -Xmx256m -Xms256m -Xgcpolicy:gencon");
                }
            } else if (isSAPVM5()) {
                template.addProperty("smdagent.javaParameters",
                        "-DP4ClassLoad=P4Connection -Xmx128m -Xms128m");
            } else {
                if (isJDK1_5()) {
                    template.addProperty("smdagent.javaParameters",
                            "-DP4ClassLoad=P4Connection -Xmx128m -Xms128m");
                } else {
                    template.addProperty("smdagent.javaParameters",
                            "-DP4ClassLoad=P4Connection -Xmx128m -Xms128m");
                }
            }
            template.addProperty("smdagent.DebugMode", "no");
            // The debug port embeds the instance number; for example, number "97" yields 58971.
            template.addProperty("smdagent.DebugPort", "58" + instanceNumber + "1");
            template.addProperty("smdagent.shutdownClassName",
                    "com.sap.smd.agent.launcher.SMDAgentLauncher");
            template.addProperty("smdagent.ShutdownTimeout", "20000");

            template.writeContent(fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private void generateSTARTProfile(String sid, String name, String number, String host, String jdk,
            String instDir, String targetDir, String startProfileName, String sidProfileName)
            throws IOException {

        // The file name is the START_<name>_<host> string built by executeTasks.
        File file = new File(targetDir, startProfileName);
        String sep = File.separator;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            SetupFileWriter template = new SetupFileWriter(startProfileName,
                    IFileDescriptor.DESC_START_PROFILE, 2);
            template.addLineBreak(2);
            template.addProperty("SAPSYSTEM", number);
            template.addProperty("SAPSYSTEMNAME", sid);
            template.addProperty("INSTANCE_NAME", name);
            template.addProperty("DIR_INSTANCE", instDir);
            // DIR_PROFILE resolves through the profile variable DIR_INSTANCE (instDir, then ..,
            // SYS, profile). It is not taken from the profiledir parameter this file is written
            // to.
            template.addProperty("DIR_PROFILE", "$(DIR_INSTANCE)" + SetupFileWriter.FSEP + ".."
                    + SetupFileWriter.FSEP + "SYS" + SetupFileWriter.FSEP + "profile");
            template.addProperty("DIR_EXECUTABLE", "$(DIR_INSTANCE)" + SetupFileWriter.FSEP + ".."
                    + SetupFileWriter.FSEP + "exe");

            // the diagnostics agent should be started always
            template.addProperty("Autostart", "1");

            template.addLineBreak();
            // start jcontrol
            template.addCommentLine("---------------------------------");
            template.addCommentLine("Start Diagnostics Agent");
            template.addCommentLine("---------------------------------");
            template.addLineBreak();

            // The .exe name is used unless the OS family check matches 0 or 2.
            if (!isOSFamily(0) && !isOSFamily(2)) {
                template.addProperty("_JC", "jcontrol.exe");
            } else {
                template.addProperty("_JC", "jcontrol");
            }
            // Joins DIR_EXECUTABLE, _JC, DIR_PROFILE and the SID profile name with FSEP, so
            // jcontrol starts with the instance profile written in step 3.
            template.addProperty("Start_Program_00", "local $(DIR_EXECUTABLE)" + SetupFileWriter.FSEP
                    + "$(_JC) pf=$(DIR_PROFILE)" + SetupFileWriter.FSEP + sidProfileName);
            template.writeContent(fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private void generateSIDProfile(String sid, String name, String number, String host, String realhost,
            String agentInstallHostType, String jdk, String instDir, String smdProfilePath,
            String targetDir, String sidProfileName) throws IOException {

        File file = new File(targetDir, sidProfileName);
        String sep = File.separator;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            SetupFileWriter template = new SetupFileWriter(sidProfileName,
                    IFileDescriptor.DESC_SID_PROFILE, 2);
            template.addLineBreak(2);
            template.addProperty("SAPSYSTEM", number);
            template.addProperty("SAPSYSTEMNAME", sid);
            template.addProperty("INSTANCE_NAME", name);
            template.addProperty("DIR_INSTANCE", instDir);
            template.addProperty("DIR_EXECUTABLE", "$(DIR_INSTANCE)" + SetupFileWriter.FSEP + ".."
                    + SetupFileWriter.FSEP + "exe");
            template.addProperty("DIR_PROFILE", "$(DIR_INSTANCE)" + SetupFileWriter.FSEP + ".."
                    + SetupFileWriter.FSEP + "SYS" + SetupFileWriter.FSEP + "profile");
            // SAPGLOBALHOST takes the realhost parameter as given, while SAPLOCALHOST, when
            // written, uses host.
            template.addProperty("SAPGLOBALHOST", realhost);
            // SAPLOCALHOST is written only when the install host type equals "vHost", ignoring
            // case; any other value leaves it out.
            if (agentInstallHostType.equalsIgnoreCase("vHost")) {
                template.addProperty("SAPLOCALHOST", host);
            }
            // Links this profile to the smd.properties file that executeTasks writes afterwards.
            template.addProperty("jstartup/instance_properties", smdProfilePath);
            template.addProperty("jstartup/protocol", "on");
            template.addProperty("jstartup/release", "6.20");
            template.addProperty("jstartup/vm/home", jdk);
            template.addProperty("rdisp/TRACE", "1");
            template.addProperty("j2ee/dbdriver", "novalue");

            template.writeContent(fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }
}
