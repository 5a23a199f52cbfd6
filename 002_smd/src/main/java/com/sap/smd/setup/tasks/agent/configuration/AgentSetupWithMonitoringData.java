/*
 * Command-line task that writes the diagnostics agent's runtime properties and, when a Java home
 * is given, a secure store holding the agent credentials and SAP router password. main checks
 * prerequisites and exits at once on a non-zero code. Otherwise it dumps the parameters, runs
 * executeTasks and exits with its result: 0 on success, 3 for an IOException and -1 for any other
 * exception. executeTasks reads every parameter first, then generateRuntimeProperties merges
 * settings into the loaded runtime properties and writes them back, and generateSecStore runs
 * last.
 */
package com.sap.smd.setup.tasks.agent.configuration;

import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.setup.tasks.AgentConfigurationGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class AgentSetupWithMonitoringData extends AgentConfigurationGenerator {
   
    public static void main(String[] args) {
        AgentSetupWithMonitoringData instance = new AgentSetupWithMonitoringData();
        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        // dump parameters info
        instance.dumpParameters();

        instance.newLine();
        instance.log("Start diagnostics agent configuration generation ...");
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
            String connection    = getParameter("connection", true);
 
            String hostname      = getParameter("hostname", true);
            String port          = getParameter("port", true);
            String jdk           = getParameter("javahome", true);
             String user     = getParameter("user", true);
            String password = getParameter("pwd", true);
            String install_scenario = getParameter("install_scenario", true); 
            String servername       = getParameter("servername", true);
            
            // The server name survives only when hostname, user and port are all absent. Giving
            // any of them nulls it, so no server name entry is written.
            if (hostname != null || user != null || port != null){ 
            	 servername = null;
            }
            
            String saprouterpass = getParameter("pass", true);
            String saprouter = getParameter("route", true);
            
            // Step counter for the log. Only the runtime properties step uses it; the secure store
            // step logs its own unnumbered line.
            int i = 1;
            
            // Because this runs first, a server name that fails validation throws IOException,
            // executeTasks returns 3 and no secure store is generated.
            generateRuntimeProperties(connection, hostname, port, servername, install_scenario, saprouter);
            log("STEP " + (i++) + " - File " + Constants.FILE_RUNTIME_PROPERTIES + " generated.");

            // Without a Java home no secure store is made, even when user, password or router
            // password were given.
            if (jdk != null) {
                generateSecStore(jdk, user, password, saprouter, saprouterpass);
            }

            return 0;
        } catch (IOException e) {
            log("! Error ! during diagnostics agent configuration generation.", e);
            return 3;
        } catch (Exception e) {
            log("! Error ! during diagnostics agent configuration generation.", e);
            return -1;
        }
    }

    private void generateRuntimeProperties(String connection, String hostname, String port, String solmankey, String install_scenario, String saprouter) throws IOException {
        
        File file = Constants.FILE_RUNTIME_PROPERTIES;
        
        Properties props = loadRuntimeProperties();

        // The host and port entries are removed on every run, so the rewritten file never keeps
        // them, even when connection is null and no URL is set.
        props.remove("smdserver.host");
        props.remove("smdserver.port");

        // The trimmed name must be at most 13 characters and contain none of '.', '!', '$' or '?'.
        // For example, "  SolMan01 " is stored as "solman01", while "sm.prod" throws IOException.
        // A null or blank name leaves any existing server name entry untouched.
        if (solmankey != null && solmankey.trim().length() > 0) {
            String checkValue = solmankey.trim();
            if (checkValue.length() > 13)
            	throw new IOException("ServerName field is too long ! (maximun 13 characters).");
            if (checkValue.indexOf('.') != -1)
            	throw new IOException("ServerName field contains illegal character '.'");
            if (checkValue.indexOf('!') != -1)
            	throw new IOException("ServerName field contains illegal character '!'");
            if (checkValue.indexOf('$') != -1)
            	throw new IOException("ServerName field contains illegal character '$'");
            if (checkValue.indexOf('?') != -1)
            	throw new IOException("ServerName field contains illegal character '?'");
            	
        	props.setProperty("sap.solution.manager.server.name", solmankey.trim().toLowerCase());
        }

        props.setProperty("smd.agent.bootstrap.application", "com.sap.smd.agent.application.runtime");
        props.setProperty("smd.agent.bootstrap.class", "com.sap.smd.core.runtime.Runtime");
        // Only scenarios starting with "epos" (case-sensitive) disable synchronization. Other
        // scenarios leave an existing setting as loaded.
        if (install_scenario != null && install_scenario.startsWith("epos")) {
            props.setProperty("smd.agent.application.synchronization.disable", "true");
        }
        
        if (connection != null) {
            // If the base class yields no URL, the connection URL already in the loaded file is
            // kept.
            String url = getP4ConnectionURL(); 
            if (url != null) {	              
	            props.setProperty("smd.agent.connection.url", url);
            }
            // Only "p4_ssl" and "ms_ssl" select ssl, with case ignored. Any other non-null
            // connection value gives "None".
            if( (connection.equalsIgnoreCase("p4_ssl")) || (connection.equalsIgnoreCase("ms_ssl"))) {
            	props.setProperty("smd.agent.connection.transport", "ssl");
            } else {
            	props.setProperty("smd.agent.connection.transport", "None");
            }
        }
        
        props.setProperty("smd.agent.connection.enableNAT", "true");
        
        // This must stay after the connection block: a non-empty router overrides the transport
        // chosen there, and it also sets the transport when connection is null.
        if ((saprouter != null) && (saprouter.length() > 0)) {
            props.setProperty("smd.agent.connection.saprouter", saprouter);
            props.setProperty("smd.agent.connection.transport", "SAPRouter");
        }
        
        props.setProperty("smdserver.connection.requiresAuthentication", "yes");
        writeRuntimeProperties(file, props);
    }

    /**
     * Collects secure store entries and writes the store only when there is at least one. User and
     * password entries are added when either is non-null. The router password is added only when
     * both router and password are non-empty. For example, null user and password with router
     * "/H/r1" and pass "x" still write a store holding just the router password.
     */
    protected void generateSecStore(String jdkpath, String user, String password, String saprouter, String saprouterpass) throws Exception {

        Properties p = new Properties();
        boolean updateUser = false;
        
        if ((user == null) && (password == null)) {
          updateUser = false;
        } else {
	        if (user != null) {
	        	p.setProperty("smd/agent/User", user);
	        }
	        if (password != null) {
	        	p.setProperty("smd/agent/Password", password);
	        }
	        updateUser = true;
        }
        
        boolean updateSaproutePass = false;
        
		if ((saprouter != null) && (saprouter.length() > 0)) {
			if ((saprouterpass != null) && (saprouterpass.length() > 0)) {
		        p.setProperty("smd/agent/connection/saprouter/pass", saprouterpass);
		        updateSaproutePass = true;
			}
		}
		        
		// When nothing was collected, no store is written and nothing is logged.
		if ((updateUser) || (updateSaproutePass)) {
              generateSecStore(jdkpath, p, true);
              log("STEP  - Agent secstore file generated.");
		}

    }
    
    /**
     * Parses the given command line and runs the same tasks, but without main's prerequisite check
     * or parameter dump.
     */
    public int executeTasks(String[] args) throws Exception {
        parseCMDLine(args);
        return executeTasks();
    }
}
