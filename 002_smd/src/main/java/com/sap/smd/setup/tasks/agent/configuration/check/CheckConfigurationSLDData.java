/*
 * Command-line check that the agent can reach SLD with the given credentials. executeTasks
 * requires hostname, port, javahome, user and pwd. It writes a temporary secure store, returning
 * 15 if that fails or no file appears. It then writes the SLD settings into the runtime properties
 * and asks the SLDQueryBuilder singleton whether initialization succeeded, turning its failure ID
 * into an exit code. An IllegalArgumentException gives 8 and other exceptions give -1; main exits
 * with the result.
 */
package com.sap.smd.setup.tasks.agent.configuration.check;

import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.setup.tasks.agent.configuration.AgentSetupWithSLD;

import java.io.File;

public class CheckConfigurationSLDData extends AgentSetupWithSLD {

	public static void main(String[] args) {
		CheckConfigurationSLDData instance = new CheckConfigurationSLDData();
        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        // dump parameters info
        instance.dumpParameters();

        instance.newLine();
        instance.log("Start diagnostics agent sld configuration check ...");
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
            String hostname = getParameterNotNull("hostname");
            String port = getParameterNotNull("port");
            String jdk = getParameterNotNull("javahome");
            String user     = getParameterNotNull("user");
            String password = getParameterNotNull("pwd");

            // generate secstore
            try {
                log("- STEP 1: generating SecStore Environment");
                
                generateSecStore(jdk, user, password);

                File file = Constants.FILE_SECSTORE_PROPERTIES;

                if (!file.exists())
                    return 15;

                // The secure store is removed at JVM exit, while the SLD settings written below
                // stay in the runtime properties file.
                file.deleteOnExit();
            } catch (Exception e) {
                log("Cannot generate the SecStore file", e);
                return 15;
            }

            newLine();

            // run SLD test
            log("- STEP 2: Check SLD connection");
            
            // write the SLD settings into runtime.properties
            generateRuntimeProperties(hostname, port, null);            
                        
	        // A null server name is passed, so any server name entry already in the runtime
	        // properties is kept.
	        if (!SLDQueryBuilder.getInstance().isInitOk()) {
				// map the SLD check failure ID to an exit code
				switch (SLDQueryBuilder.getInstance().getConnectionCheckFailedID()) {
				    // Failure IDs 1 to 6 give 51, 52, 53, 16, 54 and 31. ID 4 and any unknown ID
				    // both give 16, so that code cannot tell them apart.
				    case 1:
				    	return 51;
				    case 2:
				    	return 52;
				    case 3:
				    	return 53;
				    case 4:
				    	return 16;
				    case 5:
				    	return 54;
				    case 6:
				    	return 31;
				    default:
				    	return 16;
				}
            } else
                return 0;
        } catch (IllegalArgumentException e) {
            log("! Error ! during diagnostics agent sld configuration check.", e);
            return 8;
        }
        catch (Exception e) {
            log("! Error ! during diagnostics agent sld configuration check.", e);
            return -1;
        }
    }
}
