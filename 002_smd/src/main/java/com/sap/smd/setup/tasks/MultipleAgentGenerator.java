/*
 * Clones an extra agent beside an existing one inside a single agent instance directory, or
 * removes such a clone, driven by command-line parameters. executeTasks reads the instance layout
 * from the working directory, which must be SMDAgent inside SMDA<nr> inside the system directory,
 * and then dispatches on the action to addAgent or removeAgent. Adding copies the source agent's
 * folders into SMDAgent_<virtualhost>, appends a process block to the shared
 * smdagentgroup.properties and rewrites the clone's runtime properties. Removing checks through
 * sapcontrol that no agent process runs, deletes the clone folder and then edits the group file or
 * reverts the instance profile. The nested FileHelper edits these property and profile files as
 * plain text.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.agent.util.RunExec;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Relies on inherited parameter parsing, logging and OS checks; each path that stops with an error
 * logs it and returns a nonzero code instead of throwing, with 3 for layout or input errors and 8
 * for an unknown action.
 */
public class MultipleAgentGenerator extends AgentConfigurationGenerator {

    /**
     * The keep options act at two points: applications.config is copied only for ALL and CONFIG,
     * and the connection URL is dropped only for CONFIG and NONE. So ALL keeps both, CONFIG keeps
     * only the application configuration, CONNECTION keeps only the URL and NONE keeps neither.
     */
    public static final int KEEP_OPTION_ALL = 1;
    public static final int KEEP_OPTION_CONFIG = 2;
    public static final int KEEP_OPTION_CONNECTION = 3;
    public static final int KEEP_OPTION_NONE = 4;
    public static final int KEEP_OPTION_DEFAULT = KEEP_OPTION_ALL;

    /**
     * Entry point for callers that already hold the raw arguments; the parameters must be parsed
     * before the no-argument executeTasks reads them.
     */
    public int executeTasks(String[] args) throws Exception {
        parseCMDLine(args);
        dumpParameters(true);
        return executeTasks();
    }

    /**
     * Command-line entry: the process exit code is the value returned by executeTasks, the
     * prerequisite check's code if that check fails, or -1 when any exception escapes the task.
     */
    public static void main(String[] args) {
        MultipleAgentGenerator instance = new MultipleAgentGenerator();

        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        instance.dumpParameters(true);

        instance.newLine();
        instance.log("Start the setup task Installation Manager ...");
        instance.newLine();

        try {
            ec = instance.executeTasks();
            instance.newLine();
            instance.displayDatetime();
            instance.log("Task completed with status " + (ec == 0 ? "SUCCESS" : "ERROR") + " (" + ec + ")");

            System.exit(ec);
        } catch (Exception e) {
            instance.newLine();
            instance.displayDatetime();
            instance.log("Error occurs during the task execution.", e);

            System.exit(-1);
        }
    }


    /**
     * Validates the directory layout step by step before any file is touched, so a wrong working
     * directory fails with code 3 and leaves nothing half cloned. Three or fewer parameters only
     * print the help and count as success (0).
     */
    public int executeTasks() throws IOException {

        if (getParameters().length <= 3) {
            help();
            return 0;
        }

        // The second parameter is the action name, compared case-insensitively further down.
        String action = getParameters()[1];
        log("Action selected :" + action);

        newLine();
        log("Current Folder: " + new File(".").getCanonicalPath());

        // Everything below is resolved from the canonical working directory: its parent is the
        // SMDA<nr> folder and its grandparent is the system directory.
        File smdAgentDir = new File(".").getCanonicalFile();

        // Counts the instance folders of the system directory: every subdirectory whose name
        // begins with J or SMDA. More than one such folder rejects the run.
        File[] files = smdAgentDir.getParentFile().getParentFile().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory()
                        & (pathname.getName().startsWith("J") || pathname.getName().startsWith("SMDA"));
            }
        });

        if (files.length > 1) {
            newLine();
            log("!! Error !! cloning method is available only in Agent SID with one instance .");
            newLine();
            return 3;
        }

        String smdaDirName = smdAgentDir.getParentFile().getName();

        // Runs after the count check, so a parent folder outside the J/SMDA naming (count 0) is
        // rejected here.
        if (!smdaDirName.startsWith("SMDA")) {
            newLine();
            log("!! Error !! cloning methods supported since Diagnostics agent 7.1");
            newLine();
            return 3;
        }

        // The instance number is whatever follows the four letters SMDA, e.g. "SMDA98" gives "98";
        // it is passed to sapcontrol -nr.
        String instanceNumber = smdaDirName.substring(4);
        File sidDir = smdAgentDir.getParentFile().getParentFile();
        String profiledir = new File(sidDir, "SYS" + SetupFileWriter.FSEP + "profile").getCanonicalPath();
        log("Profile Folder: " + profiledir);

        // Prefix of the instance profile file name, e.g. system folder "DAA" with "SMDA98" gives
        // "DAA_SMDA98"; updateKernelconfiguration matches profile names starting with it.
        final String profileNamePrefix = sidDir.getName() + "_" + smdaDirName;

        log("Source Folder: " + smdAgentDir);
        newLine();

        // The working directory itself must be named SMDAgent (any case), because addAgent
        // resolves its sources and targets through ".." relative to it.
        if (!smdAgentDir.getName().equalsIgnoreCase("SMDAgent")) {
            newLine();
            log("!! Error !! cloning methods are available only into smdsetup script original folder (SMDAXX/script).");
            newLine();
            return 3;
        }

        newLine();

        if (action.equalsIgnoreCase("addagent")) {
            return addAgent(smdAgentDir, smdaDirName, sidDir, profiledir, profileNamePrefix);
        } else if (action.equalsIgnoreCase("removeagent")) {
            return removeAgent(smdAgentDir, smdaDirName, instanceNumber, sidDir, profiledir, profileNamePrefix);
        }

        newLine();
        log("!! Error !! Action is not supported.");
        newLine();
        return 8;
    }

    /**
     * Removes the clone named by the virtualhost parameter; the folder is deleted only after
     * sapcontrol confirms no agent process of the instance is running.
     */
    private int removeAgent(File smdAgentDir, String smdaDirName, String instanceNumber, File sidDir, String profiledir,
                            final String profileNamePrefix) throws IOException {
        String virtualhost = getParameterNotNull("virtualhost");

        int checkRes = checkVirtualHostvalue(virtualhost);
        if (checkRes != 0) {
            return checkRes;
        }

        logInfo("Removing agent '" + virtualhost + "'...");
        File dest = new File(smdAgentDir.getParentFile(), "SMDAgent_" + virtualhost).getCanonicalFile();
        if (!dest.exists()) {
            newLine();
            log("!! Error !! Diagnostics agent '" + virtualhost + " not exists. (path not found: " + dest.getAbsolutePath() + ")");
            newLine();
            return 3;
        }


        File exe = new File(smdAgentDir.getParentFile(), "exe");

        // Runs sapcontrol from the instance's exe folder to list the instance's Java processes;
        // both exit code 0 and 1 are accepted as a successful query.
        String cmd = exe.getAbsolutePath() + SetupFileWriter.FSEP + "sapcontrol -nr " + instanceNumber + " -function J2EEGetProcessList";
        RunExec exec = new RunExec("check process", cmd);
        int res = -1;
        try {
            res = exec.execAndWaitFor();
        } catch (Exception e) {
            newLine();
            // If the command cannot even be started, res is still -1 here, so the message reports
            // -1.
            log("!! Error !! cannot connect to sapstartrv process, check if sapstartsrv is started (exitcode: " + res + ")",e);
            newLine();
            return 3;
        }

        if (res != 0 && res != 1) {
            newLine();
            log("!! Error !! cannot connect to sapstartrv process, check if sapstartsrv is started (exitcode: " + res + ")");
            newLine();
            log("!! Error !! command : " + cmd);
            newLine();
            log("!! Error !! output : " + exec.getOutput());
            newLine();
            log("!! Error !! error : " + exec.getError());
            return 3;
        }

        // check that process stopped
        BufferedReader out = new BufferedReader(new StringReader(exec.getOutput()));
        String line = null;
        while ((line = out.readLine()) != null) {
            // Any listing line that begins with "0," is taken as a running agent process, so the
            // removal stops with code 3 and prints the full listing.
            if (line.startsWith("0,")) {
                newLine();
                log("!! Error !! Alls diagnostics agents of instance " + instanceNumber + " must be stopped before a remove action. Stop the instance " + instanceNumber + ".");
                newLine();
                log(exec.getOutput());
                return 3;
            }
        }

        logInfo("Diagnostics are stopped.");
        logInfo("Removing agent folder ....");

        // The clone folder is deleted before the group file is edited; a failure in the later
        // steps leaves the folder already gone.
        FileUtils.removeDir(dest);

        // Counts the SMDAgent* folders left after the deletion; exactly one means only the source
        // agent remains.
        File[] files = smdAgentDir.getParentFile().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory() & pathname.getName().startsWith("SMDAgent");
            }
        });

        File instanceGroup = new File(smdAgentDir.getParentFile() + File.separator + "smdagentgroup.properties").getCanonicalFile();

        // Last clone removed: the profile is pointed back at the source agent's own
        // smdagent.properties and the group file is deleted. Otherwise only this clone's block is
        // removed from the group file.
        if (files.length == 1) {
            logInfo("Update Kernel configuration : " + profileNamePrefix);
            updateKernelconfiguration(profiledir, profileNamePrefix, "$(DIR_INSTANCE)" + SetupFileWriter.FSEP + "SMDAgent" + SetupFileWriter.FSEP + "smdagent.properties");
            FileUtils.delete(instanceGroup);
            // remove all backup files
            File[] list = instanceGroup.getParentFile().listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].getName().endsWith(".bak")) {
                        FileUtils.delete(list[i]);
                    }
                }
            }

            logInfo("Removing instance group properties : " + instanceGroup.getAbsolutePath());
        } else {
            logInfo("Update Agent instance group configuration : " + instanceGroup.getAbsolutePath());
            removeOneProcess(instanceGroup);
        }

        return restartMessage(smdaDirName, sidDir);

    }

    /**
     * Builds the clone folder from the source agent, registers it in the group file and rewrites
     * its runtime properties; an existing target folder is refused so a clone is never
     * overwritten.
     */
    private int addAgent(File smdAgentDir, String smdaDirName, File sidDir, String profiledir, final String profileNamePrefix) throws IOException {
        logInfo("Cloning agent ...");
        String virtualhost = getParameterNotNull("virtualhost");

        logInfo("virtual host selected : " + virtualhost);

        int checkRes = checkVirtualHostvalue(virtualhost);
        if (checkRes != 0) {
            return checkRes;
        }

        // Relative to the working directory (the source SMDAgent folder), so the clone lands
        // beside it, e.g. SMDA98/SMDAgent_host1.
        File dest = new File(".." + File.separator + "SMDAgent_" + virtualhost).getCanonicalFile();
        if (dest.exists()) {
            newLine();
            log("!! Error !! new agent '" + virtualhost + " already exists.");
            newLine();
            return 3;
        }

        // The source agent's smdagent.properties; if it is absent the agent layout is rejected,
        // and on the first clone this file seeds the group file.
        File smdagentprops = new File(".." + File.separator + "SMDAgent" + File.separator + "smdagent.properties");
        if (!smdagentprops.exists()) {
            newLine();
            log("!! Error !! cloning method supported since Diagnostics agent 7.1");
            newLine();
            return 3;
        }

        logInfo("Creation of new agent folder in progress... ");

        // copy folder
        com.sap.engine.lib.io.FileUtils.copyDirectory(new File(smdAgentDir, "bootstrap"), new File(dest, "bootstrap"));
        // Unrecognised or missing keep values fall back to ALL, see getKeepOptionParamater.
        int keepOption = getKeepOptionParamater();
        logInfo("Keep option set to " + keepOption);

        // drop the four-character suffix from each copied bootstrap file name
        File[] list = new File(dest, "bootstrap").listFiles();
        for (int i = 0; i < list.length; i++) {
            File file = list[i];
            String newpath = file.getAbsolutePath();
            // Cuts the last four characters of the absolute path, e.g.
            // ".../bootstrap/agent.cfg.new" becomes ".../bootstrap/agent.cfg", and moves the file
            // to that name.
            newpath = newpath.substring(0, newpath.length() - 4);
            FileUtils.move(file.getAbsolutePath(), newpath);
        }

        com.sap.engine.lib.io.FileUtils.copyDirectory(new File(smdAgentDir, "configuration"), new File(dest, "configuration"));
        com.sap.engine.lib.io.FileUtils.copyDirectory(new File(smdAgentDir, "lib"), new File(dest, "lib"));

        // Log, temp and applications start empty in the clone instead of being copied from the
        // source.
        new File(dest, "log").mkdirs();
        new File(dest, "temp").mkdirs();
        new File(dest, "applications").mkdirs();

        if (keepOption == KEEP_OPTION_ALL || keepOption == KEEP_OPTION_CONFIG) {
            com.sap.engine.lib.io.FileUtils.copyDirectory(new File(smdAgentDir, "applications.config"), new File(dest, "applications.config"));
        } else {
            new File(dest, "applications.config").mkdirs();
        }

        // On the OS family tested by isOSFamily(0), the clone tree gets mode 750 (owner full
        // access, group read and execute, others none); if the command fails this is only logged
        // and cloning continues.
        if (isOSFamily(0)) {
            RunExec chmod = new RunExec("chmod", "chmod -R 750 " + dest.getAbsolutePath());
            try {
                chmod.execAndWaitFor();
                logInfo("File permissions assgined to folder " + dest.getAbsolutePath());
            } catch (Exception e) {
                log("Cannot assign file permissions to folder " + dest.getAbsolutePath(), e);
            }
        }


        logInfo("Creation of new agent folder done. " + dest.getAbsolutePath());

        // search smdagentgroup properties
        File source = new File(".." + File.separator + "smdagentgroup.properties").getCanonicalFile();

        // Only on the first clone: the file is seeded with a copy of smdagent.properties and the
        // profile's jstartup/instance_properties is set to
        // "$(DIR_INSTANCE)/smdagentgroup.properties". Later clones only append to it.
        if (!source.exists()) {
            //first agent creation, so need to update also the Kernel profile
            FileUtils.copy(smdagentprops, source);
            logInfo("Copy done: " + source.getAbsolutePath());

            logInfo("First agent cloning, need to update Kernel configuration");
            updateKernelconfiguration(profiledir, profileNamePrefix, "$(DIR_INSTANCE)/" + source.getName());
        }

        // The block is keyed by the clone's folder name, e.g. "SMDAgent_host1", which becomes its
        // rootPath.
        updateGroupProperties(source, dest.getName());
        // Targets the copied runtime file inside the clone's configuration folder.
        updateRuntimeProperties(new File(new File(dest, "configuration"), Constants.FILE_RUNTIME_PROPERTIES.getName()), keepOption);

        return restartMessage(smdaDirName, sidDir);
    }

    /**
     * Reads the optional keep parameter, trimmed and case-insensitive, e.g. " Config " gives
     * KEEP_OPTION_CONFIG; null or any other text yields KEEP_OPTION_DEFAULT.
     */
    private int getKeepOptionParamater() {
        String keepOption = getParameter("keep", true);
        if (keepOption == null) {
            return KEEP_OPTION_DEFAULT;
        }
        keepOption = keepOption.trim();
        if (keepOption.equalsIgnoreCase("all")) {
            return KEEP_OPTION_ALL;
        } else if (keepOption.equalsIgnoreCase("config")) {
            return KEEP_OPTION_CONFIG;
        } else if (keepOption.equalsIgnoreCase("connection")) {
            return KEEP_OPTION_CONNECTION;
        } else if (keepOption.equalsIgnoreCase("none")) {
            return KEEP_OPTION_NONE;
        }
        return KEEP_OPTION_DEFAULT;
    }

    /**
     * Removes the header line and the same fifteen smdagent_<virtualhost>.* keys that
     * updateGroupProperties writes, then saves the file, which also collapses the blank lines the
     * removals leave behind. Each call strips only the first textual match of its key.
     */
    private void removeOneProcess(File instanceGroup) throws IOException {
        String virtualhost = getParameterNotNull("virtualhost");
        String processname = "smdagent_" + virtualhost;
        String content = FileHelper.getFileAsContent(instanceGroup);

        content = FileHelper.removeProperty(content, getHeader(virtualhost));
        content = FileHelper.removeProperty(content, processname + ".Id");
        content = FileHelper.removeProperty(content, processname + ".name");
        content = FileHelper.removeProperty(content, processname + ".type");
        content = FileHelper.removeProperty(content, processname + ".isWorker");
        content = FileHelper.removeProperty(content, processname + ".LoadBalanceRestricted");
        content = FileHelper.removeProperty(content, processname + ".shutdownMethod");
        content = FileHelper.removeProperty(content, processname + ".ShutdownTimeout");
        content = FileHelper.removeProperty(content, processname + ".parameters");
        content = FileHelper.removeProperty(content, processname + ".rootPath");
        content = FileHelper.removeProperty(content, processname + ".Debuggable");
        content = FileHelper.removeProperty(content, processname + ".DebugMode");
        content = FileHelper.removeProperty(content, processname + ".DebugPort");
        content = FileHelper.removeProperty(content, processname + ".mainClass");
        content = FileHelper.removeProperty(content, processname + ".classPath");
        content = FileHelper.removeProperty(content, processname + ".javaParameters");

        FileHelper.saveContentInFile(content, instanceGroup);
    }

    /**
     * Returns 3 if the name has more than 13 characters or contains a dot, else 0; e.g.
     * "host1.corp" and a 14-character name are both rejected.
     */
    private int checkVirtualHostvalue(String virtualhost) {
        if (virtualhost.length() > 13) {
            newLine();
            log("!! Error !! virtual host value > 13 characters ");
            newLine();
            return 3;
        }

        if (virtualhost.indexOf(".") != -1) {
            newLine();
            log("!! Error !! virtual host value has forbidden characters");
            newLine();
            return 3;
        }
        return 0;
    }

    /**
     * Prints where the instance must be restarted and returns 0 in every case; on the
     * isOSFamily(1) branch it names the service SAP<system folder>_<SMDA folder>.
     */
    private int restartMessage(String smdaDirName, File sidDir) {
        if (isOSFamily(1)) {
            logInfo("Restart the Windows NT service SAP" + sidDir.getName() + "_" + smdaDirName + " after start the instance.");
        } else {
            logInfo("Cloning agent is done, restart the Agent instance " + sidDir.getName() + "/" + smdaDirName);
        }
        return 0;
    }

    /**
     * Usage text shown when too few parameters are given.
     */
    private void help() {
        newLine();
        log("|-------------------------------------------------|");
        log("|  Multiple agents in one SAP instance version 2  |");
        log("|  Example Corp 2010                              |");
        log("|-------------------------------------------------|");
        newLine();

        log(">> Allow to run some diagnostics agents into the same SAP instance number");
        log(">> by cloning the source agent. Theses agents can connect to same");
        log(">> solution manager if each agent used a unique servername (equals a virtual");
        log(">> host name).");
        newLine();
        log(">> Ask more information to SAP support development");
        newLine();
        log(">> [-] Pre-requisites:");
        log(">> 1. The source agent must be install with SAPinst 7.1x or higher on physical host");
        log(">> 2. The source agent must NOT used or configured in different RCA scenario.");
        log(">> 3. The source agent must be connected to solution manager.");
        log(">> 4. [Optional] The source agent can be connected to a SLD.");
        newLine();
        log("----------------------");
        newLine();
        newLine();

        log("Script which allows to install / uninstall some diagnostics agent from the agent source.");
        newLine();
        log("!IMPORTANT ! The script command must be still executed from the folder script of agent source folder.");
        newLine();
        log("smdsetup installer <action> <action parameters>");
        newLine();
        log("List of actions:");
        newLine();

        log(
                align(
                        "   [+] addagent virtualhost:\"<value>\" [servername:\"<value>\" keep=(all or config or connection or none)",
                        80)
        );
        newLine();
        log(align("   [+] removeagent virtualhost:<value>", 80));
        newLine();
    }


    /**
     * Loads the properties from Constants.FILE_RUNTIME_PROPERTIES rather than from the copied file
     * passed as runtime, changes them, and writes the result to runtime.
     */
    private void updateRuntimeProperties(File runtime, int keepOption) throws IOException {
        String virtualhost = getParameterNotNull("virtualhost");

        Properties props = new Properties();

        FileInputStream input = null;

        try {
            input = new FileInputStream(Constants.FILE_RUNTIME_PROPERTIES);
            props.load(input);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        // The clone gets the virtual host as its local host name, and its server socket setting is
        // reset to "0".
        props.setProperty("SAPLOCALHOST", virtualhost);
        props.setProperty("smd.agent.connection.serversocket", "0");

        // reset because can reuse old value from original agent
        props.remove("sap.solution.manager.server.name");

        // The server name is set only when a non-empty servername parameter is given; otherwise
        // the clone has no server name entry at all.
        String servername = getParameter("servername", true);

        if (servername != null && servername.length() > 0) {
            props.setProperty("sap.solution.manager.server.name", servername);
        }

        // CONFIG and NONE drop the connection URL, so the clone keeps no connection copied from
        // the source.
        if (keepOption == KEEP_OPTION_NONE || keepOption == KEEP_OPTION_CONFIG) {
            props.remove("smd.agent.connection.url");
        }

        writeRuntimeProperties(runtime, props);

        logInfo("Update smd agent configuration : " + runtime.getAbsolutePath());
    }

    /**
     * Logs a message framed by blank lines.
     */
    private void logInfo(String msg) {
        newLine();
        log(msg);
        newLine();
    }

    /**
     * Appends one process block for the new agent to the group file. Values are copied from the
     * file's own smdagent.* keys and renamed to smdagent_<virtualhost>.*. The ID is counted before
     * the append, so the new block is not counted.
     */
    private void updateGroupProperties(File source, String agentDir) throws IOException {
        String virtualhost = getParameterNotNull("virtualhost");
        logInfo("Update smd agent instance group file : " + source.getAbsolutePath());

        int newID = retrieveNextID(source);

        Properties currentProps = new Properties();

        FileInputStream inp = new FileInputStream(source);

        try {
            currentProps.load(inp);
        } finally {
            if (inp != null) {
                inp.close();
            }
        }

        FileOutputStream fos = null;
        try {
            // Opened in append mode, so existing blocks stay untouched and the new one goes at the
            // end.
            fos = new FileOutputStream(source, true);

            SetupFileWriter template = new SetupFileWriter("smd.properties",
                    IFileDescriptor.DESC_SMD_PROPERTIES,
                    2, false);

            template.addLineBreak(2);
            // The header line is the same text that getHeader gives to removeOneProcess, which
            // uses it to find and delete this block.
            template.addLine(getHeader(virtualhost));

            String processname = "smdagent_" + virtualhost;

            template.addProperty(processname + ".Id", "" + newID);
            template.addProperty(processname + ".name", "SMDAgent_" + virtualhost);
            template.addProperty(processname + ".type", currentProps.getProperty("smdagent.type"));

            template.addLineBreak();

            // isWorker defaults to "true" and Debuggable to "no" when the source keys are missing.
            template.addProperty(processname + ".isWorker", currentProps.getProperty("smdagent.isWorker", "true"));
            template.addProperty(processname + ".LoadBalanceRestricted", currentProps
                    .getProperty("smdagent.LoadBalanceRestricted"));
            template.addProperty(processname + ".shutdownMethod", currentProps.getProperty("smdagent.shutdownMethod"));
            template.addProperty(processname + ".ShutdownTimeout", currentProps.getProperty("smdagent.ShutdownTimeout"));
            template.addProperty(processname + ".parameters", currentProps.getProperty("smdagent.parameters"));

            template.addLineBreak();

            // The root path is relative, e.g. "../SMDAgent_host1".
            template.addProperty(processname + ".rootPath", "../" + agentDir);

            template.addLineBreak();

            template.addProperty(processname + ".Debuggable", currentProps.getProperty("smdagent.Debuggable", "no"));
            template.addProperty(processname + ".DebugMode", currentProps.getProperty("smdagent.DebugMode"));
            // A numeric debug port is shifted by the new ID so that agents do not share it, e.g.
            // 50021 with ID 2 gives 50023; a missing or non-numeric value (parseInt of null also
            // throws NumberFormatException) is copied unchanged.
            String debugport = currentProps.getProperty("smdagent.DebugPort");
            try {
                int dport = Integer.parseInt(debugport);
                dport = dport + newID;
                template.addProperty(processname + ".DebugPort", "" + dport);
            } catch (NumberFormatException e) {
                template.addProperty(processname + ".DebugPort", debugport);
            }

            template.addLineBreak();

            template.addProperty(processname + ".mainClass", currentProps.getProperty("smdagent.mainClass"));
            template.addProperty(processname + ".classPath", currentProps.getProperty("smdagent.classPath"));
            template.addProperty(processname + ".javaParameters", currentProps.getProperty("smdagent.javaParameters"));

            template.writeContent(fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

    }

    /**
     * Comment line marking a clone's block; it is written on add and matched verbatim on remove,
     * so both sides must keep the same text.
     */
    private String getHeader(String virtualhost) {
        return "# Agent settings for virtual host '" + virtualhost + "'#";
    }

    /**
     * Counts every line containing ".Id" anywhere, comments included, and returns that count plus
     * one; e.g. a seeded file holding only "smdagent.Id" gives 2 for the first clone.
     */
    private int retrieveNextID(File source) throws IOException {
        int index = 0;

        BufferedReader reader = new BufferedReader(new StringReader(FileHelper.getFileAsContent(source)));

        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line.indexOf(".Id") != -1) {
                index++;
            }
        }

        return index + 1;
    }

    /**
     * Sets jstartup/instance_properties in the instance profile to value. The profile is the
     * single file in profiledir whose name has no dot and starts with the prefix, e.g.
     * "DAA_SMDA98_host" matches but "DAA_SMDA98_host.1" does not. No match or several matches
     * throw IOException.
     */
    private void updateKernelconfiguration(String profiledir, final String profileNamePrefix, String value)
            throws IOException {

        File prfdir = new File(profiledir);
        File[] list = prfdir.listFiles(new java.io.FileFilter() {
            public boolean accept(File pathname) {
                // Logs every path the filter inspects, not just the matching ones.
                logInfo(pathname.getAbsolutePath());
                if (pathname.getName().indexOf(".") == -1) {
                    boolean res = pathname.getName().startsWith(profileNamePrefix);
                    return res;
                }

                return false;
            }
        });

        if (list.length != 1) {
            throw new IOException("Cannot find the profile of instance " + profileNamePrefix + "_*");
        }

        String profileContent = FileHelper.getFileAsContent(list[0]);
        // Replaces from the end of the first textual match of the key to the line end, so "key =
        // old" becomes "key=new"; the match may also be in a commented line.
        profileContent = FileHelper.changePropertyValue(profileContent, "jstartup/instance_properties", value);
        FileHelper.saveContentInFile(profileContent, list[0]);

        logInfo("Profile updated: " + list[0].getAbsolutePath());
    }

    /**
     * Text-level helpers that treat content as lines separated by SetupFileWriter.LBR and act on
     * the first textual occurrence of a key.
     */
    private static class FileHelper {
        /**
         * Returns the end of the first line: -1 for null, 0 for empty, the index of the first LBR,
         * or the length if there is none; e.g. "a=1" + LBR + "b" gives 3.
         */
        private static int indexOfEOForFirstLineBreak(String content) {
            if (content == null) {
                return -1;
            }
            if (content.length() == 0) {
                return 0;
            }

            int ind = content.indexOf(SetupFileWriter.LBR);
            if (ind != -1) {
                return ind;
            }
            return content.length();
        }

        /**
         * Returns -1 for null, 0 for empty, the index of the last LBR, or 0 if there is none.
         */
        private static int lastIndexFirstLineBreak(String content) {
            if (content == null) {
                return -1;
            }
            if (content.length() == 0) {
                return 0;
            }

            int ind = content.lastIndexOf(SetupFileWriter.LBR);
            if (ind != -1) {
                return ind;
            }
            return 0;
        }

        /**
         * Cuts from the match position to the end of its line; text before the match on that line
         * stays. If both sides then meet at line breaks, one break is dropped so no blank line
         * remains, e.g. removing "b" from lines "a=1","b=2","c=3" yields "a=1","c=3".
         */
        public static String removeProperty(String content, String property) {
            int ind = content.indexOf(property);
            if (ind != -1) {
                String part2 = content.substring(ind);
                int end = indexOfEOForFirstLineBreak(part2);

                if (end != -1) {
                    String part1 = content.substring(0, ind);
                    part2 = part2.substring(end);
                    boolean lastLineEndsWithLBR = part1.endsWith(SetupFileWriter.LBR);
                    boolean nextLineStartWithLBR = part2.startsWith(SetupFileWriter.LBR);
                    if (lastLineEndsWithLBR && nextLineStartWithLBR) {
                        part2 = part2.substring(SetupFileWriter.LBR.length());
                    }
                    return part1 + ((part2.length() > 0) ? part2 : "");
                }
            }

            return content;
        }

        public static String addProperty(String content, String property, String value) {
            return content + SetupFileWriter.LBR + property + "=" + value;
        }

        /**
         * Keeps everything up to the end of the key and everything from the next line break,
         * writing "=" and value between; if the key ends the text, nothing follows the new value.
         */
        public static String changePropertyValue(String content, String property, String value) {
            int ind = content.indexOf(property);
            if (ind != -1) {
                ind = ind + property.length();
                String part2 = content.substring(ind);
                int end = indexOfEOForFirstLineBreak(part2);
                if (end != -1) {
                    String part1 = content.substring(0, ind);
                    part2 = part2.substring(end);
                    if (part2.length() > 0) {
                        if (!part2.startsWith(SetupFileWriter.LBR)) {
                            part2 = SetupFileWriter.LBR + part2;
                        }
                    } else {
                        part2 = "";
                    }
                    return part1 + "=" + value + part2;
                }
            }

            return content;
        }

        /**
         * Plain substring test, so a key found inside a comment or a longer key also counts.
         */
        public static boolean isExistsProperty(String content, String property) {
            return content.indexOf(property) != -1;
        }

        /**
         * True when the text between the preceding line break and the first match has no '#', e.g.
         * "a" + LBR + "# key=1" gives false; a match at the very start gives true.
         */
        public static boolean isEnableProperty(String content, String property) {
            int ind = content.indexOf(property);
            if (ind != -1) {
                String part1 = content.substring(0, ind);
                int end = lastIndexFirstLineBreak(part1);
                if (end != -1) {
                    String part0 = content.substring(end, ind);
                    if (part0.indexOf('#') == -1) {
                        return true;
                    }
                }
            }
            return false;
        }

        public static String disableProperty(String content, String property) {
            return commentOrUncommentProperty(content, property, true);
        }

        public static String enableProperty(String content, String property) {
            return commentOrUncommentProperty(content, property, false);
        }

        /**
         * Rebuilds the text as everything before the last line break preceding the match, a line
         * break, an optional "#" and the match onward, so text between line start and key is
         * dropped; enabling "#key=2" gives "key=2". With no earlier line break the result starts
         * with LBR.
         */
        private static String commentOrUncommentProperty(String content, String property, boolean disable) {
            int ind = content.indexOf(property);
            if (ind != -1) {
                String part1 = content.substring(0, ind);
                String part2 = content.substring(ind);
                int end = lastIndexFirstLineBreak(part1);
                if (end != -1) {
                    String part0 = content.substring(0, end);
                    return part0 + SetupFileWriter.LBR + (disable ? "#" : "") + part2;
                }
            }
            return content;
        }

        /**
         * Reads line by line and appends LBR after each line, so original line endings become LBR
         * and any non-empty file yields text ending in LBR; an empty file yields "".
         */
        public static String getFileAsContent(File file) throws IOException {
            BufferedReader reader = null;
            StringBuffer buffer = new StringBuffer();

            try {
                reader = new BufferedReader(new FileReader(file));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append(SetupFileWriter.LBR);
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return buffer.toString();
        }

        /**
         * Overwrites the file, writing each line followed by LBR and dropping some blank
         * (whitespace-only) lines.
         */
        public static void saveContentInFile(String content, File file) throws IOException {
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file, false));
                BufferedReader reader = new BufferedReader(new StringReader(content));

                // The counter is reset only once it reaches two and a non-blank line follows, so
                // the second blank since the last reset is dropped even when not adjacent; e.g.
                // a,"",b,"",c is saved as a,"",b,c, and three blanks after a reset shrink to one.
                int countLBRConsecutive = 0;
                String line = null;
                boolean nextlineIsLBR = false;

                while ((line = reader.readLine()) != null) {
                    nextlineIsLBR = false;
                    if (line.trim().length() == 0) {
                        countLBRConsecutive++;
                        nextlineIsLBR = true;
                    }

                    if (countLBRConsecutive < 2) {
                        writer.write(line);
                        writer.write(SetupFileWriter.LBR);
                    } else if (!nextlineIsLBR) {
                        countLBRConsecutive = 0;
                        writer.write(line);
                        writer.write(SetupFileWriter.LBR);
                    }
                }
                writer.flush();
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }
}
