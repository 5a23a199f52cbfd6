/*
 * Prints a table of SMD agents to the shell, one colored row per agent with host name, system id,
 * IP address and runtime status. exec checks the single option argument and hands off to
 * listAgents, which uses one of two sources. With a 'g' in the option it walks the repository's
 * known-agent records and looks each one up for a live handle; otherwise it prints only the
 * handles the SMD manager currently returns. The two dumpAgentInformation overloads build the rows
 * and catch their own failures, so one bad row does not end the listing.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This command prints a list of the connected agents (top-level).<br>
 * It is possible also to print a short list including hosts on which Agents have been removed.
 * For this purpose the a <i>-g</i> option must be  provided.
 **/
public class ListAgentsCommand extends GenericShellCommand {

    public ListAgentsCommand(SMDShellManager manager) {
        super(manager);
    }

    public String getHelpMessage() {
        return "Retrieve the smd agents list from SMD server";
    }

    public String getName() {
        return "list_agents";
    }

    public void exec(Environment environment, InputStream io, OutputStream os, String[] args) {

        PrintStream buffer = new PrintStream(os);

        String options = "";
        // Only the first argument is read. It must start with '-', or the help text is printed and
        // nothing is listed or flushed. No arguments leave options empty, which selects the short
        // list.
        if (args != null && args.length > 0) {
            options = args[0];
            if (!options.startsWith("-")) {
                buffer.println(getHelpMessage());
                return;
            }
        }

        listAgents(buffer, options);
        buffer.flush();
    }

    private void listAgents(PrintStream buffer, String options) {
        buffer.println("--------------------------------------------------------------------------------");
        buffer.println("Agent Name                                 SID/######   IP Addr.       Status");
        buffer.println("--------------------------------------------------------------------------------");

        // Any option containing the letter g, such as -g or -ag, selects the repository list. This
        // list can include agents with no live handle, which print as DISCONNECTED.
        if (options.indexOf('g') != -1) {
            SMDRepository.AgentInformation agentInfos[] = SMDRepository.getInstance().getKnownAgents();

            if (agentInfos == null || agentInfos.length == 0) {
                buffer.println("Couln't find any connected agent!");
                return;
            }

            buffer.println("Found " + agentInfos.length + " agents.");
            buffer.println("--------------------------------------------------------------------------------");

            for (int i = 0; i < agentInfos.length; i++) {
                String agentName = agentInfos[i].getAgentKey();
                String ipAddress = agentInfos[i].getIpAddress();
                String serverName = agentInfos[i].getServerName();
                ISMDAgentHandle handle = null;
                try {
                    // The server name is the preferred lookup key, and the IP address is used only
                    // when it is null. A failed lookup leaves handle null, so the record prints in
                    // the DISCONNECTED form rather than stopping the loop.
                    String agtLookupName = serverName == null ? ipAddress : serverName;
                    handle = SMDManager.getInstance().getSMDAgent(agtLookupName);
                } catch (Exception e) {
                }
                if (handle != null) {
                    dumpAgentInformation(buffer, handle);
                } else {
                    dumpAgentInformation(buffer, agentName, ipAddress);
                }
            }

            buffer.println("--------------------------------------------------------------------------------");
            buffer.println("Found " + agentInfos.length + " agents.");

        } else {
            // build the short list
            ISMDAgentHandle[] handles = SMDManager.getInstance().getSMDAgents();
            if (handles == null || handles.length == 0) {
                buffer.println("Couln't find any connected agent!");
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
        }
        buffer.println();
    }

    /**
     * Row for a repository record with no live handle: the agent key fills the name column, the
     * system id column is left blank, and the status is always DISCONNECTED in red.
     */
    private void dumpAgentInformation(PrintStream buffer, String agentName, String ip) {
        StringBuffer _buffer = new StringBuffer();
        try {
            _buffer.append(WHITE_BRIGHT);
            // Each addCol call receives a blank string cut from one 80-space literal to the column
            // width; here the widths are 43, 8, 16 and 13.
            addCol(_buffer, agentName, "                                                                                ".substring(0, 43));
            _buffer.append(WHITE_REGULAR);

            addCol(_buffer, "", "                                                                                ".substring(0, 8));
            addCol(_buffer, ip, "                                                                                ".substring(0, 16));
            // no handle available: shown as disconnected
            _buffer.append(RED);
            addCol(_buffer, "DISCONNECTED", "                                                                                ".substring(0, 13));
            _buffer.append(WHITE_REGULAR);

            buffer.println(_buffer.toString());
        } catch (Exception e) {
            SMDLogger.exception("[SMD] Command shell Error - Failed to retrieve Agent Information", e);
            buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
        }
    }

    /**
     * Dump Agent Information to Buffer.
     *
     * @param buffer
     * @param handle
     */
    private void dumpAgentInformation(PrintStream buffer, ISMDAgentHandle handle) {
        StringBuffer _buffer = new StringBuffer();
        try {
            // The name column uses the canonical host name in bright white, and the color is reset
            // to regular right after it.
            String longname = handle.getCanonicalHostName();
            // Host name
            _buffer.append(WHITE_BRIGHT);
            addCol(_buffer, longname, "                                                                                ".substring(0, 43));
            _buffer.append(WHITE_REGULAR);


            String systemId = handle.getId();

            // The system id is the text starting three characters before the last underscore of
            // the handle id, with underscores turned into slashes. For "agent_XYZ_001234" the last
            // underscore is at index 9, so index 6 onward gives "XYZ_001234" and then
            // "XYZ/001234". An id without an underscore prints "SMD/??????". If fewer than three
            // characters come before the underscore, substring throws, and the catch below prints
            // an error line in place of the row.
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
            // Status color: STARTED is green, STOPPED is red, and any other value is yellow.
            if ("STARTED".equals(STATUS)) {
                _buffer.append(GREEN);
            } else if ("STOPPED".equals(STATUS)) {
                _buffer.append(RED);
            } else {
                _buffer.append(YELLOW);
            }
            addCol(_buffer, STATUS, "                                                                                ".substring(0, 13));
            _buffer.append(WHITE_REGULAR);

            // An agent the SMD manager reports as pending gets a yellow "pending..." after the
            // status column.
            if (SMDManager.getInstance().isAgentHandlePending(handle.getId())) {
                _buffer.append(YELLOW);
                _buffer.append("pending...");
                _buffer.append(WHITE_REGULAR);
            }

            buffer.println(_buffer.toString());
        } catch (Exception e) {
            // Any exception while reading the handle is logged and printed as a single error line,
            // and the partly built row is dropped.
            SMDLogger.exception("[SMD] Command shell Error - Failed to retrieve Agent Information", e);
            buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
        }
    }
}
