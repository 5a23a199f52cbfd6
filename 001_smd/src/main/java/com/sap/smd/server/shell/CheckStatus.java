/*
 * Implements the smdstatus shell command, which writes a status report to the caller's output
 * stream in a fixed order: the server version read from a manifest resource, the maintenance mode
 * flag from SMDManager, whether the JNDI names for the server handle and for the connections
 * subcontext resolve, and then optional per-connection and per-agent checks. The first argument is
 * an option string. An 'x' anywhere in it adds the connection listing done by
 * showConnectionDetail, and an 'a' runs checkAgents. Each section catches and prints its own
 * failures, so a failing check does not stop the ones after it. The two static Class fields are
 * shared by all instances and are filled lazily through classForName.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.smd.SMDManager;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.local.AgentHandleWrapper;
import com.sap.smd.log.SMDLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.jar.Manifest;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class CheckStatus extends GenericShellCommand {

    /**
     * Interface class passed to getRemoteService in checkAgents; it is loaded on first use and
     * reused on later calls.
     */
    private static Class fileTransferServiceClass;
    /**
     * Class used to narrow the handles looked up in showConnectionDetail; it is filled on first
     * use.
     */
    private static Class agentHandleClass;

    /**
     * @param shellManager
     */
    public CheckStatus(SMDShellManager shellManager) {
        super(shellManager);
    }

    /**
     * Printed only when a first argument is given that does not start with '-'.
     */
    public String getHelpMessage() {
        return "Command: smdstatus [-x]\nChecks the SMD Server Status and displays whether Maintenance mode is on.\nOptions:\n   -x .... extended format to show the content of the SMD connection context\n   -a .... check every agent and call a remote method.";
    }

    public String getName() {
        return "smdstatus";
    }

    public void exec(Environment environment, InputStream inputStream,
            OutputStream outputStream, String[] args) {
        PrintStream buffer = new PrintStream(outputStream);
        // First parameter holds the options and must start with '-'
        String options = "";
        // Null or empty args leave options empty, so neither the 'x' nor the 'a' section runs. For
        // example, {"-xa"} enables both, while {"status"} prints the help and returns before any
        // check.
        if (args != null && args.length > 0) {
            options = args[0];
            if (!options.startsWith("-")) {
                buffer.println(getHelpMessage());
                return;
            }
        }

        buffer.println();

        // Check smdserver version
        String version = "N/A";
        // The version is the "keycounter" main attribute of META-INF/SAP_MANIFEST.MF, found
        // through this class's own class loader. Every failure path stores a readable message in
        // version instead, so the line printed below always has a value.
        InputStream manifestStream = this.getClass().getClassLoader().getResourceAsStream("META-INF/SAP_MANIFEST.MF");
        Manifest manifest = null;
        try {
            if (manifestStream != null) {
                manifest = new Manifest(manifestStream);
                version = manifest.getMainAttributes().getValue("keycounter");
                if (version == null) {
                    version = "keycounter Not Found";
                }
            } else {
                version = "Manifest not found"; 
            }
        } catch (IOException e) {
            SMDLogger.exception("Error occured when retrieving smdserver version.", e);
            version = "Error occured.";
        } finally {
            // Closing in finally releases the stream whether parsing succeeded or threw.
            if (manifestStream != null) {
                try {
                    manifestStream.close();
                } catch (IOException e) {
                    // ignore, the version has already been read
                }
            }
        }
        // The colour constants are ANSI escape sequences; appending WHITE_REGULAR resets the
        // terminal colour for the lines that follow.
        buffer.println(String.valueOf(WHITE_BRIGHT) + "SMD server version : " + version + String.valueOf(WHITE_REGULAR));
        buffer.println();
        

        // SMD Maintenance mode
        if (SMDManager.getInstance().isMaintenanceMode()) {
            buffer.println("SMD Server Mode :" + String.valueOf(RED) 
                    + " MAINTENANCE" + String.valueOf(WHITE_REGULAR));
            buffer.println("SMD Agent registration disabled.");
        } else {
            buffer.println("SMD Server Mode :" + String.valueOf(GREEN) 
                    + " NORMAL" + String.valueOf(WHITE_REGULAR));
            buffer.println("SMD Agent registration enabled.");
        }
        buffer.println();

        // Check if smdserver is avalaible in javax.naming registry

        InitialContext ic = null;
        Object o;
        try {
            ic = new InitialContext();
            // Only whether the name resolves is reported; the looked-up object is not used beyond
            // the null test.
            o = ic.lookup("smdserver"); // My jndi name for current instance
            if (o != null) {
                buffer.println("SMD Server remote handle available in jndi context.");
            } else {
                buffer.println(String.valueOf(RED)
                        + "SMD Server remote handle not available in jndi context." + String.valueOf(WHITE_REGULAR));
            }
            o = null;
        } catch (NamingException e) {
            buffer.println(String.valueOf(RED) + 
                    "SMD Server binder not available." + String.valueOf(WHITE_REGULAR));
        } finally {
            // closeContext returns at once on null, which covers the case where the InitialContext
            // constructor itself threw.
            closeContext(ic);
        }

        // Check if subcontext 'com.sap.smd.server.connections' is available
        Context smdcontext = null;
        try {
            // A fresh InitialContext is needed here because the first one was closed in the
            // finally block above.
            ic = new InitialContext();
            smdcontext = (Context) ic.lookup("com.sap.smd.server.connections");
            if (smdcontext != null) {
                buffer.println("SMD Server subcontext 'com.sap.smd.server.connections' is available!");
                // The option is matched by character, so "-x", "-ax" and "-xa" all turn on the
                // connection listing.
                if (options.indexOf('x') != -1)
                    showConnectionDetail(smdcontext, buffer);
            } else {
                buffer.println(String.valueOf(RED) 
                        + "SMD Server subcontext 'com.sap.smd.server.connections' is null!" + String.valueOf(WHITE_REGULAR));
            }
            smdcontext = null;
        } catch (NameNotFoundException e) {
            // A missing subcontext is only printed, while any other NamingException is also logged
            // with its stack trace.
            buffer
                    .println("SMD Server subcontext 'com.sap.smd.server.connections' not found.");
        } catch (NamingException e) {
            SMDLogger
                    .exception(
                            "Failed to retrieve SMD Server subcontext 'com.sap.smd.server.connections'",
                            e);
            buffer
                    .println("Failed to retrieve SMD Server subcontext 'com.sap.smd.server.connections' - "
                            + e);
        } finally {
            closeContext(ic);
        }

        // Check every agent
        if (options.indexOf('a') != -1) {
            try {
                checkAgents(buffer);
            } catch (RemoteException e) {
                SMDLogger.exception("Failed to check remote agents", e);
                buffer.println("Failed to check remote agents." + e);
            }
        }
    }

    /**
     * Each agent known to SMDManager is asked for its remote file-transfer service. Reaching the
     * success line means the call returned without throwing, which is reported as the agent
     * answering. hostname is read before the remote call so that the failure message can name the
     * host.
     */
    private void checkAgents(PrintStream buffer) throws RemoteException {
        ISMDAgentHandle[] agents = null;
        agents = SMDManager.getInstance().getSMDAgents();
        for (int i = 0; i < agents.length; i++) {
            ISMDAgentHandle agent = agents[i];
            String hostname = null;
            try {
                // Each handle is cast to AgentHandleWrapper; if the cast or getCanonicalHostName
                // throws, the catch below prints the host as "null" and the loop moves on.
                AgentHandleWrapper ag = (AgentHandleWrapper) agent;
                hostname = ag.getCanonicalHostName();
                // The returned service is discarded, because only whether the lookup throws
                // matters. The interface class is loaded on the first call and kept in
                // fileTransferServiceClass.
                SMDManager.getInstance()
                        .getRemoteService(
                                agent,
                                "com.sap.smd.agent.application.runtime.FileTransferService",
                                fileTransferServiceClass == null ? (fileTransferServiceClass = classForName("com.sap.smd.api.service.ISMDFileTransferService")) : fileTransferServiceClass);
                buffer.println("  Agent " + hostname
                        + " answers remote calls");
            } catch (Throwable e) {
                SMDLogger.exception(
                        "[CheckStatusCommand.checkAgents] Checking agent "
                                + hostname + " failed", e);
                buffer.println("  Agent " + hostname
                        + " failed to answer remote calls - " + e.toString());
            }
        }
    }

    // Show management session detail.
    private void showConnectionDetail(Context ctxt, PrintStream buffer) {
        NamingEnumeration ne = null;
        try {
            // The bindings under "info" are listed. If listing fails, the error is printed and ne
            // stays null, so the method returns before printing the heading.
            ne = (NamingEnumeration) ctxt.listBindings("info");
        } catch (Exception e) {
            SMDLogger.exception("Failed to list SMD Connections Context", e);
            buffer.println("Failed to list SMD Connections Context - " + e);
        }
        if (ne == null)
            return;
        buffer.println();
        buffer.println("SMD Connection Context:");
        while (ne.hasMoreElements()) {

            // Each binding should hold an AgentHandleInfo whose serverLookupKey names the agent
            // handle within the same context. Nested Context bindings are skipped before the
            // separator line is printed.
            Binding ncp = (Binding) ne.nextElement();
            String connectionName = ncp.getName();
            try {
                Object o = ncp.getObject();
                if (o instanceof Context)
                    continue;
                buffer
                        .println("--------------------------------------------------------------------------------");
                AgentHandleInfo info = (AgentHandleInfo) o;

                String lookupkey = info.serverLookupKey;

                // The handle is resolved relative to ctxt and then narrowed through the P4 object
                // broker to ISMDAgentHandle, so that remote methods can be called on it.
                Object ohandle = ctxt.lookup(lookupkey);
                ISMDAgentHandle handle = (ISMDAgentHandle) P4ObjectBroker
                        .init().narrow(
                                ohandle,
                                agentHandleClass == null ? (agentHandleClass = classForName("com.sap.smd.api.ISMDAgentHandle")) : agentHandleClass);
                // A null result from narrow is shown as an expired connection instead of a status.
                if (handle != null) {
                    buffer.print("Connection:" + connectionName);
                    buffer.print(", created: " + info.timeStamp);
                    buffer.println("");

                    buffer.print("Status: ");
                    // The colour depends on the status string: STARTED prints green, STOPPED
                    // prints red, and any other string prints yellow.
                    String STATUS = handle.getAgentContext().getRuntimeStatus().getStatus();
                    if ("STARTED".equals(STATUS)) {
                        buffer.print(GREEN);
                    } else if ("STOPPED".equals(STATUS)) {
                        buffer.print(RED);
                    } else {
                        buffer.print(YELLOW);
                    }
                    buffer.print(STATUS);
                    buffer.println(WHITE_REGULAR);
                } else {
                    buffer.println("Connection:" + connectionName);
                    buffer.print("Status: ");
                    buffer.print(RED);
                    buffer.print("<expired>");
                    buffer.println(WHITE_REGULAR);
                }
            } catch (Exception e) {
                buffer.println("Connection:" + connectionName);
                buffer.print("Agent Status: ");
                buffer.print(RED);
                buffer.print("DISCONNECTED");
                buffer.print(WHITE_REGULAR);
                buffer.print(" - ");
                buffer.println(e);
            }
        }
        try {
            // The enumeration is closed after all output is written; a failure to close is only
            // logged.
            ne.close();
        } catch (NamingException e) {
            SMDLogger.exception("Failed to close SMD Connections Context listing", e);
        }
    }

    /**
     * Closes without throwing: a null context is ignored and a NamingException is logged, so calls
     * in finally blocks cannot replace an earlier result or exception.
     */
    private static void closeContext(Context ctx) {
        if (ctx == null)
            return;
        try {
            ctx.close();
        } catch (NamingException e) {
            SMDLogger.exception("Failed to close naming context", e);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the cached Class
     * fields can be initialised inside expressions. Being an Error, it escapes the catch
     * (Exception) in showConnectionDetail but is caught by the catch (Throwable) in checkAgents.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
