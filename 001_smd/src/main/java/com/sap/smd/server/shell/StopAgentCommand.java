/*
 * Implements the "stop_agent" shell command, mirroring start_agent. It looks up the agent named by
 * the first argument and stops its applications only when the agent's runtime status string equals
 * AgentStatus.STARTED. Every other status, not only STOPPED, prints "is already stopped" and
 * changes nothing. Only a RemoteException is caught and reported, so runtime exceptions propagate
 * to the caller.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;

public class StopAgentCommand extends GenericShellCommand {

	public StopAgentCommand(SMDShellManager shellManager) {
		super(shellManager);
	}

	public String getHelpMessage() {
		return "Stop a smd agent by the name, ex: stop_agent localhost";
	}

	public String getName() {
		return "stop_agent";
	}

	public void exec(Environment environment, InputStream inputstream,
			OutputStream outputstream, String[] arguments) {
		PrintStream buffer = new PrintStream(outputstream);
		// A null or empty argument array prints the help text; extra arguments beyond the first
		// are ignored.
		if (arguments != null && arguments.length > 0) {
			String agentName = arguments[0];
			ISMDAgentHandle agent = SMDManager.getInstance().getSMDAgent(
					agentName);
			if (agent == null) {
				buffer.println("Cannot find the SMD agent.");
			} else {
				try {
					String status = agent.getAgentContext().getRuntimeStatus().getStatus();
					// For example an agent in a status other than STARTED or STOPPED also takes
					// the else branch and prints "is already stopped".
					if (status.equals(AgentStatus.STARTED.getStatus())) {
						agent.getAgentContext().stopApplications();
						buffer.println(new StringBuffer().append(
								"SMD agent '").append(
								agent.getCanonicalHostName()).append(
								"' is stopped.")
								.toString());
					} else {
						buffer.println(new StringBuffer().append(
								"SMD agent '").append(
								agent.getCanonicalHostName()).append(
								"' is already stopped.")
								.toString());
					}
				} catch (RemoteException e) {
					// Raised by either the status query or stopApplications; the shell user sees
					// one generic message while the details go to the log.
					SMDLogger.exception("[SMD] Command shell Error", e);
					buffer.println("Error to stop smd agent.");
				}
			}
		} else {
			buffer.println(getHelpMessage());
			return;
		}
	}

}
