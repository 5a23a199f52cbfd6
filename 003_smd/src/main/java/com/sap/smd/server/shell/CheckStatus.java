/*
 * Implements the smdstatus shell command, which prints a fixed sequence of checks: the SMD server
 * version, whether maintenance mode disables agent registration, whether 'smdserver' is bound in
 * JNDI, and whether the 'com.sap.smd.server.connections' subcontext exists. Option letters in the
 * first argument extend the run. The letter x lists that subcontext's bindings through
 * showConnectionDetail, and the letter a asks each agent from SMDManager for a remote service in
 * checkAgents. Each JNDI step opens its own InitialContext and releases it through closeContext.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.smd.SMDManager;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.service.ISMDFileTransferService;
import com.sap.smd.local.AgentHandleWrapper;
import com.sap.smd.log.SMDLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Checks whether the SMD server is in Maintenance Mode
 */
public class CheckStatus extends GenericShellCommand {

    public CheckStatus(SMDShellManager shellManager) {
        super(shellManager);
    }

    public String getHelpMessage() {
        return "Command: smdstatus [-x]\n"
                + "Checks the SMD Server Status and displays whether Maintenance mode is on.\n"
                + "Options:\n"
                + "   -x .... extended format to show the content of the SMD connection context\n"
                + "   -a .... check every agent and call a remote method."
                ;
    }

    public String getName() {
        return "smdstatus";
    }

    /**
     * Only the first argument is read, and it must start with '-'. Letters are found anywhere in
     * it, so '-xa' enables both extensions while '-q' runs just the basic checks. An argument
     * without a leading dash prints help and stops.
     */
    public void exec(Environment env, InputStream is, OutputStream out, String[] args) {
        PrintStream output = new PrintStream(out);

        String options = "";
        if (args != null && args.length > 0) {
            options = args[0];
            if (!options.startsWith("-")) {
                output.println(getHelpMessage());
                return;
            }
        }


        output.println();

        String version = getSMDVersion();
        output.println(WHITE_BRIGHT + "SMD server version : " + version + WHITE_REGULAR);

        output.println();

        // 1. check maintenance mode
        if (SMDManager.getInstance().isMaintenanceMode()) {
            output.println("SMD Server Mode :" + RED + " MAINTENANCE" + WHITE_REGULAR);
            output.println("SMD Agent registration disabled.");
        } else {
            output.println("SMD Server Mode :" + GREEN + " NORMAL" + WHITE_REGULAR);
            output.println("SMD Agent registration enabled.");
        }
        output.println();

        // 2. check if the SMD Service bound an object in JNDI
        InitialContext context = null;
        try {
            context = new InitialContext();
            // A null lookup result and a naming failure are reported differently: the first as a
            // missing remote handle, the second as a missing binder.
            Object obj = context.lookup("smdserver");
            if (obj != null)
                output.println("SMD Server remote handle available in jndi context.");
            else
                output.println(RED + "SMD Server remote handle not available in jndi context." + WHITE_REGULAR);
            obj = null;
        } catch (NamingException e) {
            output.println(RED + "SMD Server binder not available." + WHITE_REGULAR);
        } finally {
            closeContext(context);
        }

        // 3. check the existance of the SMD Connections Context
        try {
            context = new InitialContext();
            // NameNotFoundException is caught before the general NamingException, so an absent
            // subcontext is only printed, while other naming failures are also logged.
            Context smdcontext = (Context) context.lookup("com.sap.smd.server.connections");
            if (smdcontext != null) {
                output.println("SMD Server subcontext 'com.sap.smd.server.connections' is available!");
                if (options.indexOf('x') != -1)
                    showConnectionDetail(smdcontext, output);

            } else
                output.println(RED + "SMD Server subcontext 'com.sap.smd.server.connections' is null!" + WHITE_REGULAR);
            smdcontext = null;
        } catch (NameNotFoundException e) {
            output.println("SMD Server subcontext 'com.sap.smd.server.connections' not found.");
        } catch (NamingException e) {
            SMDLogger.exception("Failed to retrieve SMD Server subcontext 'com.sap.smd.server.connections'", e);
            output.println("Failed to retrieve SMD Server subcontext 'com.sap.smd.server.connections' - " + e);
        } finally {
            closeContext(context);
        }

        // 4. check remote calls
        if (options.indexOf('a') != -1) {
            try {
                // checkAgents deals with per-agent failures itself, so only a RemoteException
                // escaping it, which can come from fetching the agent list, lands here.
                checkAgents(output);
            } catch (RemoteException e) {
                SMDLogger.exception("Failed to check remote agents", e);
                output.println("Failed to check remote agents." + e);
            }
        }
    }

    public String getSMDVersion() {
        return SMDManager.getInstance().getSMDServiceVersion();
    }

    /**
     * Each handle is cast to AgentHandleWrapper to get its canonical host name, and obtaining the
     * FileTransferService remote service counts as answering. Any Throwable, including a failed
     * cast, is logged and printed for that agent only, so the loop goes on; if the cast fails, the
     * name prints as null.
     */
    private void checkAgents(PrintStream output) throws RemoteException {
        ISMDAgentHandle[] handles = SMDManager.getInstance().getSMDAgents();
        for (int i = 0; i < handles.length; i++) {
            ISMDAgentHandle handle = handles[i];
            String name = null;
            try {
                AgentHandleWrapper ag = (AgentHandleWrapper) handle;
                name = ag.getCanonicalHostName();
                SMDManager.getInstance().getRemoteService(handle,
                        "com.sap.smd.agent.application.runtime.FileTransferService",
                        ISMDFileTransferService.class);
                output.println("  Agent " + name + " answers remote calls");
            } catch (Throwable e) {
                SMDLogger.exception("[CheckStatusCommand.checkAgents] Checking agent " + name + " failed", e);
                output.println("  Agent " + name + " failed to answer remote calls - " + e.toString());
            }

        }
    }

    /**
     * Prints the smd connection details - here some valuable information might be found
     *
     * @param ctxt
     * @param output
     */
    private void showConnectionDetail(Context ctxt, PrintStream output) {
        NamingEnumeration ne = null;
        try {
            // Lists the bindings under 'info'; on failure ne stays null and the method returns
            // after the report.
            ne = ctxt.listBindings("info");
        } catch (Exception e) {
            SMDLogger.exception("Failed to list SMD Connections Context", e);
            output.println("Failed to list SMD Connections Context - " + e);
        }
        if (ne == null)
            return;

        output.println();
        output.println("SMD Connection Context:");

        while (ne.hasMoreElements()) {
            Binding binding = (Binding) ne.nextElement();
            String connectionName = binding.getName();
            try {
                Object value = binding.getObject();
                // Nested contexts are skipped; any other value is cast to AgentHandleInfo, whose
                // serverLookupKey names the agent handle within the same context.
                if (value instanceof Context)
                    continue;
                output.println("--------------------------------------------------------------------------------");
                AgentHandleInfo info = (AgentHandleInfo) value;
                String lookupkey = info.serverLookupKey;
                Object ohandle = ctxt.lookup(lookupkey);
                // The looked-up object is narrowed through the P4 broker; a null result is shown
                // as an expired connection.
                ISMDAgentHandle handle = (ISMDAgentHandle) P4ObjectBroker.init().narrow(ohandle,
                        ISMDAgentHandle.class);
                if (handle != null) {
                    output.print("Connection:" + connectionName);
                    output.print(", created: " + info.timeStamp);
                    output.println("");

                    // status
                    output.print("Status: ");
                    String STATUS = handle.getAgentContext().getRuntimeStatus().getStatus();
                    // STARTED shows green, STOPPED red, and any other status yellow.
                    if ("STARTED".equals(STATUS))
                        output.print(GREEN);
                    else if ("STOPPED".equals(STATUS))
                        output.print(RED);
                    else
                        output.print(YELLOW);
                    output.print(STATUS);
                    output.println(WHITE_REGULAR);
                } else {
                    output.println("Connection:" + connectionName);
                    output.print("Status: ");
                    output.print(RED);
                    output.print("<expired>");
                    output.println(WHITE_REGULAR);
                }
            } catch (Exception e) {
                // A failure for one binding, whether in the cast, the lookup, the narrowing or the
                // remote status call, marks that connection DISCONNECTED, and the loop moves on to
                // the next binding.
                output.println("Connection:" + connectionName);
                output.print("Agent Status: ");
                output.print(RED);
                output.print("DISCONNECTED");
                output.print(WHITE_REGULAR);
                output.print(" - "); output.println(e);
            }
        }
        try {
            // The enumeration is closed only after all bindings are read; a close failure is
            // logged and not reported to the shell.
            ne.close();
        } catch (NamingException e) {
            SMDLogger.exception("Failed to close SMD Connections Context listing", e);
        }
    }

    /**
     * Accepts null so callers can release in finally even when no context was assigned; close
     * failures are logged instead of thrown.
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
}
