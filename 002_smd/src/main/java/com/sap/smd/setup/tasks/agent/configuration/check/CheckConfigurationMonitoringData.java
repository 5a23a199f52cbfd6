/*
 * Command-line prerequisite check that the agent can reach and register with its managing server,
 * returning a distinct exit code for each failure. executeTasks runs four steps in order: a plain
 * TCP connect to host and port, done only when neither router nor router password is given;
 * generation of a temporary secure store through the inherited generateSecStore; a JNDI check that
 * first tests the SAP router route if one is set and then looks up "deploy"; and a lookup of
 * "smdserver" whose handle must pass an authorization check. The first non-zero code ends the run.
 */
package com.sap.smd.setup.tasks.agent.configuration.check;

import com.sap.engine.services.jndi.persistent.exceptions.NoPermissionException;
import com.sap.ni.NI;
import com.sap.ni.NiException;
import com.sap.ni.NiHandle;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.api.ISMDServerHandle;
import com.sap.smd.setup.tasks.agent.configuration.AgentSetupWithMonitoringData;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class CheckConfigurationMonitoringData extends AgentSetupWithMonitoringData {

	/**
	 * Read timeout in milliseconds set on the probe socket in checkSMDServer.
	 */
	private final static int SOCKET_TIMEOUT = 30000;

	final static String YES                         = "yes";
    final static String TRUE                        = "true";

    final static String SMDAGENT_REGISTRATION_OK     = "SMD Agent Registration check succeeded";
    final static String SMDAGENT_REGISTRATION_FAILED = "SMD Agent Registration check failed";

    /**
     * JNDI name whose lookup checkP4Connection treats as proof that the server answers over P4.
     */
    final static String DEPLOY_JNDI_ADDRESS = "deploy";
	
    public int executeTasks(String[] args) throws Exception {
        parseCMDLine(args);
        return executeTasks();
    }

    public static void main(String[] args) {
    	CheckConfigurationMonitoringData instance = new CheckConfigurationMonitoringData();
        int ec = instance.checkPrerequisites(args);
        if (ec != 0) {
            System.exit(ec);
        }

        // dump parameters info
        instance.dumpParameters();

        instance.newLine();
        instance.log("Start the Check connection to Managing system prerequisite for Diagnostics agent installation...");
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

    /**
     * Exit codes come from the step methods. An IllegalArgumentException raised anywhere in the
     * run gives 8, and any other exception gives -1.
     */
    public int executeTasks() {
        try {
        	int result = 0;
            String hostname = getParameterNotNull("hostname");
            String port = getParameterNotNull("port");
            String jdk = getParameterNotNull("javahome");
            String user     = getParameterNotNull("user");
            String password = getParameterNotNull("pwd");
            String saprouterpass = getParameter("pass", true);
            String saprouter = getParameter("route", true);
            
            // Check SMD Server

            log("- STEP  1 : checking Connection to SMD Server");

            // The direct socket probe runs only when no router data is given at all. With a
            // router, reachability is tested through the route in checkP4Connection instead.
            if ((saprouter == null) && (saprouterpass == null)) {
	            if ((result = checkSMDServer(hostname, port)) != 0)
	            	return result;
            }
            newLine();
            // generate secstore
            try {
                log("- STEP 2: generating SecStore Environment");
                
                // The router and its password go into the same store. A store file that is missing
                // afterwards gives 15, the same code as an exception here.
                generateSecStore(jdk, user, password, saprouter, saprouterpass);

                File file = Constants.FILE_SECSTORE_PROPERTIES;

                if (!file.exists())
                    return 15;

                // The store is removed when the JVM exits, including through main's System.exit,
                // so the check leaves no credentials file behind.
                file.deleteOnExit();
            } catch (Exception e) {
                log("Cannot generate the SecStore file", e);
                return 15;
            }

            newLine();
            log("- STEP 3: checking P4 Connection");
            // Steps 3 and 4 each build and close their own InitialContext from a fresh
            // environment.
            if ((result = checkP4Connection()) != 0)
            	return result;
            
            log("- STEP 4: checking SMD Agent Registration");
            if ((result = checkSMDAgentRegistration()) != 0)
            	return result;

            return 0;
        } 
        catch (IllegalArgumentException e) {
            log("! Error ! during diagnostics agent configuration check.", e);
            return 8;
        }        
        catch (Exception e) {
            log("! Error ! during diagnostics agent configuration check.", e);
            return -1;
        }
    }

    public int checkSMDServer(String _hostname, String port) {
        int portValue = -1;

        Socket socket;
        try {
        	portValue = Integer.parseInt(port);
        	socket = null;
        } catch ( NumberFormatException e ) {
        	log("The port specified is not a consistent: " + port, e);
        	return 30;
        }
        
        try {
			String hostname = _hostname;
			String expr = "sapms://";
			// The prefix is removed only when it appears at the very start of the hostname.
			if (hostname.indexOf(expr) == 0) {
				hostname = hostname.substring(expr.length());
			}
            // The constructor connects at once, so success only shows that something accepts TCP
            // on that port.
            socket = new Socket(hostname, portValue);
            socket.setSoTimeout(SOCKET_TIMEOUT);
            log("SMD Server check completed successfully");
            try {
                socket.close();
                return 0;
            } catch (IOException e) { 
            }
            return 3;
        } catch (UnknownHostException e) {
		    log("SMD Server Host is not available: " + _hostname + ":" + port);
		    log("Original Exception is: ", e);
	        log("Cannot resolve the hostname, check the server is running and network hostname declaration is well.");
            return 50;
        } catch (IOException e) {
		    log("SMD Server Host is not available: " + _hostname + ":" + port);
		    log("Original Exception is: ", e);
	        log("Please make sure the server is running, the port is correct and try again");
            return 2;
        }
    }

    /**
     * With a non-empty router, the route is tested first and any failure gives 55. Then failing to
     * build the environment gives 5, a permission error on the context gives 6, other context
     * errors give 7, and the "deploy" lookup gives 0 or 12.
     */
    private int checkP4Connection() {
       Hashtable env = null;
       Context initialContext = null;

       // check prerequisite
       String saprouterpass = getParameter("pass", true);
       String saprouter = getParameter("route", true);
       
       if ((saprouter != null) && (saprouter.length() > 0)) {
		    try {
		        String host = getParameter("hostname", false);
		        String port = getParameter("port", false);
		        // For example, route "/H/r1", host "h1" and port "50004" give
		        // "/H/y5/M/i7/X/96221". A password is appended as "/P/..." and masked in the log.
		        String routeString = saprouter + "/H/" + host  + "/S/" + port;
		        // For example, route "/H/r1", host "h1" and port "50004" give
		        // "/H/r1/H/h1/S/50004".
		        String displayRouteString = routeString;
		        if ((saprouterpass != null) && (saprouterpass.length() > 0)) {
		        	routeString += "/P/" + saprouterpass;
		        	displayRouteString += "/P/" + "********";
		        }
		        
		        log("Check the sap route :" + displayRouteString);
		        // The handle's socket is closed right away; only opening the route is checked.
		        NiHandle h = new NiHandle(routeString, 3, NI.NI_TALK_NI);
		        h.getSocket().close();
	  	    } catch (java.net.UnknownHostException e1) {
		        log("Error during the sap router check: ", e1);
		        return 55;
	  	    } catch (java.io.IOException e1) {
		        log("Error during the sap router check: ", e1);
		        return 55;
			} catch (NiException e1) {
		        log("Error during the sap router check: ", e1);
		        return 55;
			}
       	}

       // get env
       try {
           env = getEnvironment();
       } catch (Exception e) {
            log("Unable to create JNDI Environment");
            log("Root exception is: ", e);
            return 5;
       }
       // getInitial initial context
       try {
           initialContext = new InitialContext(env);
       } catch (NoPermissionException e) {
            log(SMDAGENT_REGISTRATION_FAILED);
            log("Root exception is: ", e);
            newLine();
            log("Access is denied: Please make sure the <user> and <password> parameters are correct.");
            return 6;
       } catch (javax.naming.NamingException e) {
            log("P4 Connection to SMD Server failed");
            log("Root exception is: ", e);
            return 7;
       } catch (Exception e) {
            log("P4 Connection to SMD Server failed");
            log("Root exception is: ", e);
            return 7;
       } 

	   try {
	        // A null result, a missing name and any other lookup exception all give 12.
	        Object o = initialContext.lookup(DEPLOY_JNDI_ADDRESS);
            if (o != null) {
            	log("Check P4 Connection OK");
                return 0;
            } else {
            	log("The key " + DEPLOY_JNDI_ADDRESS + " is not register in the JNDI registry. Please make sure that the SAPJ2EE engine is deployed.");
			    return 12;
            }
        } catch (javax.naming.NameNotFoundException e) {
        	log("The key " + DEPLOY_JNDI_ADDRESS + " is not register in the JNDI registry. Please make sure that the SAPJ2EE engine is deployed.");
            log("Root exception is: ", e);
		    return 12;
		} catch (Exception e) {
		    log("The key " + DEPLOY_JNDI_ADDRESS + " is not register in the JNDI registry. Please make sure that the SAPJ2EE engine is deployed.");
		    log("Root exception is: ", e);
		    return 12;
	   } finally {
	        // initialContext is non-null here, because every failure to create it returns before
	        // this try. Errors on close are ignored so that they cannot change the result.
	        try {
	            initialContext.close();
	        } catch (NamingException e) {
	        }
	   }
    }

    /**
     * Codes: 5 when the environment fails, 6 for a permission error and 7 for other naming errors
     * on the context. A "smdserver" handle that passes authorization gives 0, a denied
     * authorization 10, a missing name 11, and a wrong type or any other exception 9.
     */
    private int checkSMDAgentRegistration() {
       Hashtable env = null;
       Context initialContext = null;
       
       // get env
       try {
           env = getEnvironment();
       } catch (Exception e) {
            log("Unable to create JNDI Environment");
            // Unlike checkP4Connection, this path also prints the stack trace to standard error.
            log("Root exception is: " + e.toString());
		    e.printStackTrace(System.err);
            return 5;
       }
       // getInitial initial context
       try {
           initialContext = new InitialContext(env);
       } catch (NoPermissionException e) {
            log(SMDAGENT_REGISTRATION_FAILED);
            log("Root exception is: ", e);
            newLine();
            log("Access is denied: Please make sure the <user> and <password> parameters are correct.");
            return 6;
       } catch (javax.naming.NamingException e) {
            log("P4 Connection to SMD Server failed");
            log("Root exception is: ", e);
            return 7;
       }       

	   try {
	        Object o = initialContext.lookup("smdserver");
            // Any object that is not an ISMDServerHandle, including null, gives 9 without a log
            // line.
            if (o != null && o instanceof ISMDServerHandle) {
                ISMDServerHandle h = (ISMDServerHandle) o;
                
                try {
                    // Only AccessDeniedException maps to 10. Other exceptions from the
                    // authorization call reach the outer catch and give 9.
                    h.checkAuthorization();
                } catch (AccessDeniedException e) {
                    log("Check that user role is member of Administrator group.");
                    log("Root exception is: ", e);
                    return 10;
                }
                
			    log(SMDAGENT_REGISTRATION_OK);
			    return 0;
            } else {
			    return 9;
            }
        } catch (javax.naming.NameNotFoundException e) {
            log("P4 Connection succeeded but SMD Agent Registration failed");
            log("Please make sure the LMSERVICE.SCA is deployed and the SMD Server is not running under Maintenance Mode.");
            log("Root exception is: ", e);
		    return 11;
		} catch (Exception e) {
		    log(SMDAGENT_REGISTRATION_FAILED, e);
		    return 9;
	   } finally {
	        try {
	            initialContext.close();
	        } catch (NamingException e) {
	        }
	   }
    }

}
