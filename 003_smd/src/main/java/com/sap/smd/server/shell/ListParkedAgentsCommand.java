/*
 * Lists the agents the SMD manager holds as parked, which the printed text calls the isolation
 * zone. It uses the same column layout as list_agents, and each row is followed by the isolation
 * cause reported for that agent. exec accepts an optional first argument only if it starts with
 * '-'. That value is passed to listAgents but not read there, so any dash option gives the same
 * list.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class ListParkedAgentsCommand extends GenericShellCommand {

    public ListParkedAgentsCommand(SMDShellManager manager) {
        super(manager);
    }

    public String getHelpMessage() {
        return "Retrieve the smd agents list parked into isolation zone.";
    }

    public String getName() {
        return "lap";
    }

    public void exec(Environment environment, InputStream io, OutputStream os, String[] args) {

        PrintStream buffer = new PrintStream(os);

        String options = "";
        if (args != null && args.length > 0) {
            options = args[0];
            // A first argument without a leading '-' prints the help text and returns without
            // listing.
            if (!options.startsWith("-")) {
                buffer.println(getHelpMessage());
                return;
            }
        }

        listAgents(buffer, options);
        buffer.flush();
    }

    private void listAgents(PrintStream buffer, String options) {
        buffer.println("Agent(s) into Isolation Zone:");
        buffer.println();
        buffer.println("The Agent(s) listed cannot be used by the RCA applications because");
        buffer.println("the authentication step has failed.");
        buffer.println();
        buffer.println("--------------------------------------------------------------------------------");
        buffer.println("Agent Name                                 SID/######   IP Addr.       Status");
        buffer.println("--------------------------------------------------------------------------------");

        // build the short list
        ISMDAgentHandle[] handles = SMDManager.getInstance().getSMDParkedAgents();
        // A null or empty parked list prints a single line after the header and skips the count
        // lines.
        if (handles == null || handles.length == 0) {
            buffer.println("No agents into the Isolation Zone.");
            return;
        }
        sortHandles(buffer, handles);

        buffer.println("Found " + handles.length + " agents.");
        buffer.println("--------------------------------------------------------------------------------");

        ISMDAgentHandle handle = null;
        for (int i = 0; i < handles.length; i++) {
            handle = handles[i];
            dumpAgentInformation(buffer, handle);
        }

        buffer.println("--------------------------------------------------------------------------------");
        buffer.println("Found " + handles.length + " agents.");
        buffer.println();
    }


    /**
     * Dump Agent Information to Buffer.
     *
     * @param buffer
     * @param handle
     */
    private void dumpAgentInformation(PrintStream buffer, ISMDAgentHandle handle) {
        // The colored row is built in a buffer and printed in one call, so a failure while
        // building it prints only the error line. The two isolation-cause lines follow the row.
        StringBuffer _buffer = new StringBuffer();
        try {
            String longname = handle.getCanonicalHostName();
            // Host name
            _buffer.append(WHITE_BRIGHT);
            addCol(_buffer, longname, "                                                                                ".substring(0, 43));
            _buffer.append(WHITE_REGULAR);


            String systemId = handle.getId();

            // Same system id rule as list_agents: the text from three characters before the last
            // underscore, with underscores turned into slashes. So "agent_XYZ_001234" gives
            // "XYZ/001234", and an id without an underscore shows "SMD/??????".
            int pos = systemId.lastIndexOf("_");
            if (pos != -1) {
                systemId = systemId.substring(pos - 3);
                systemId = systemId.replace('_', '/');
            } else {
                systemId = "SMD/??????";
            }

            addCol(_buffer, systemId, "                                                                                ".substring(0, 11));
            String ip = handle.getHostAddress();
            addCol(_buffer, ip, "                                                                                ".substring(0, 16));

            // get the status
            String STATUS = handle.getAgentContext().getRuntimeStatus().getStatus();
            // STARTED prints green, STOPPED red and every other status yellow, and the color then
            // resets to regular white.
            if ("STARTED".equals(STATUS)) {
                _buffer.append(GREEN);
            } else if ("STOPPED".equals(STATUS)) {
                _buffer.append(RED);
            } else {
                _buffer.append(YELLOW);
            }
            addCol(_buffer, STATUS, "                                                                                ".substring(0, 13));
            _buffer.append(WHITE_REGULAR);

            // An agent the manager reports as pending gets a yellow "pending..." after the status
            // column.
            if (SMDManager.getInstance().isAgentHandlePending(handle.getId())) {
                _buffer.append(YELLOW);
                _buffer.append("pending...");
                _buffer.append(WHITE_REGULAR);
            }

            buffer.println(_buffer.toString());

            // The cause is printed on its own line below the row. If fetching it throws, the row
            // and the "Isolation cause:" label are already printed, and the error line follows
            // them.
            buffer.println("Isolation cause: ");
            buffer.println(SMDManager.getInstance().getIsolationCauseForAgent(handle));

        } catch (Exception e) {
            // Errors are logged with the exception and echoed to the shell, and the loop in
            // listAgents goes on with the next handle.
            SMDLogger.exception("[SMD] Command shell Error - Failed to retrieve Agent Information", e);
            buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
        }
    }

}
