/*
 * Command-line task that configures the agent for SLD. It writes SLD host, port, protocol and
 * timer settings into the runtime properties and stores SLD credentials in a secure store. main
 * runs the same sequence as the other setup tasks (prerequisites, parameter dump, execute, exit),
 * with 3 for an IOException and -1 for any other exception. With skip=true only the default
 * protocol and timer values are rewritten. Otherwise the runtime properties are written only when
 * hostname and port are both given, and the secure store only when Java home, user and password
 * all are.
 */
package com.sap.smd.setup.tasks.agent.configuration;

import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.setup.tasks.AgentConfigurationGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class AgentSetupWithSLD extends AgentConfigurationGenerator {

    /**
     * Parses the command line and runs the tasks without main's prerequisite check or parameter
     * dump.
     */
    public int executeTasks(String[] args) throws Exception {
        parseCMDLine(args);
        return executeTasks();
    }

    public static void main(String[] args) {
        AgentSetupWithSLD instance = new AgentSetupWithSLD();
        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        // dump parameters info
        instance.dumpParameters();

        instance.newLine();
        instance.log("Start diagnostics agent sld configuration generation ...");
        instance.newLine();

        try {
            ec = instance.executeTasks();
            instance.newLine();
            instance.displayDatetime();
            instance.log("Task completed with status " + ((ec == 0) ? "SUCCESS" : "ERROR") + " (" + ec + ")");
            System.exit(ec);
        } catch (Exception e) {
            instance.newLine();
            instance.displayDatetime();
            instance.log("Error occurs during the task execution.", e);
            System.exit(-1);
        }
    }

    public int executeTasks() {
        try {
        	
        	// The skip flag is compared ignoring case. When it is set, no other parameter is read
        	// and the existing hostname and port in the file are kept.
        	String skipInstall = getParameter("skip", true);
        	
        	if(skipInstall != null && skipInstall.equalsIgnoreCase("true"))
        	{
        		log("Generate default configuration because the parameter skip=true");
        		generateDefaultSLDRuntimeProperties();
        		return 0;
        	}

            String hostname   = getParameter("hostname", true);
            String port       = getParameter("port", true);
            String jdk        = getParameter("javahome", true);
            String user       = getParameter("user", true);
            String password   = getParameter("pwd", true);
            String servername = getParameter("servername", true);
     
            int i = 1;
            
            // If hostname or port is missing, the runtime properties file is left as it was and
            // the counter is not advanced, so the secure store step is logged as STEP 1.
            if (hostname != null && port != null) {
                generateRuntimeProperties(hostname, port, servername);
                log("STEP " + (i++) + " - File " + Constants.FILE_RUNTIME_PROPERTIES + " generated.");
            }

            if (jdk != null && user != null && password != null) {
                generateSecStore(jdk, user, password);
                log("STEP " + (i++) + " - Agent secstore file generated.");
            }

            return 0;
        } catch (IOException e) {
            log("! Error ! during diagnostics agent sld configuration generation.", e);
            return 3;
        } catch (Exception e) {
            log("! Error ! during diagnostics agent sld configuration generation.", e);
            return -1;
        }
    }

    /**
     * Entries already in the loaded file are kept unless overwritten here. The server name is
     * stored as given, without trimming or validation, and only when non-empty.
     */
    protected void generateRuntimeProperties(String hostname, String port, String solmankey) throws IOException {
        File file = Constants.FILE_RUNTIME_PROPERTIES;

        Properties props = loadRuntimeProperties();

        props.setProperty("sld.hostname", hostname);
        props.setProperty("sld.hostprotocol", "http");
        props.setProperty("sld.reg.wakeup.time", "43200000");
        props.setProperty("sld.managing.checker.wakeup.time", "3600000|900000");
        props.setProperty("sld.hostport", port);
        props.setProperty("sld.httplog.debug", "false");

        if (solmankey != null && solmankey.length() > 0)
            props.setProperty("sap.solution.manager.server.name", solmankey);

        props.setProperty("smd.agent.bootstrap.application", "com.sap.smd.agent.application.runtime");
        props.setProperty("smd.agent.bootstrap.class", "com.sap.smd.core.runtime.Runtime");

        writeRuntimeProperties(file, props);
    }

	protected void generateDefaultSLDRuntimeProperties() 
			throws IOException
	{
        File file = Constants.FILE_RUNTIME_PROPERTIES;
        Properties props = loadRuntimeProperties();

        // keep hostname, keep port
        props.setProperty("sld.hostprotocol", "http");
        props.setProperty("sld.reg.wakeup.time", "43200000");
        // The checker value here is the single "3600000", whereas generateRuntimeProperties writes
        // "3600000|900000". A skip run therefore replaces the two-part value.
        props.setProperty("sld.managing.checker.wakeup.time", "3600000");
        props.setProperty("sld.httplog.debug", "false");
        
        writeRuntimeProperties(file, props);
	}

    /**
     * Always writes the store. Callers must pass a non-null user and password, because
     * Properties.setProperty throws NullPointerException on null.
     */
    protected void generateSecStore(String jdkpath, String user, String password) throws Exception {
        Properties p = new Properties();
        p.setProperty("sld/usr", user);
        p.setProperty("sld/pwd", password);

        generateSecStore(jdkpath, p, true);
    }
	
}
