/*
 * Implements the "start_agent" shell command. It looks up the agent named by the first argument
 * and starts its applications only when the agent's runtime status string equals
 * AgentStatus.STOPPED. Any other status prints "status is not good" and changes nothing. Only a
 * RemoteException is caught and reported, so runtime exceptions propagate to the caller, such as
 * ShellCommandMBeanImpl.exec.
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

public class StartAgentCommand extends GenericShellCommand {

	public StartAgentCommand(SMDShellManager shellManager) {
		super(shellManager);
	}

	public String getHelpMessage() {
		return "Start a smd agent by the name, ex: start_agent localhost";
	}

	public String getName() {
		return "start_agent";
	}

	public void exec(Environment environment, InputStream inputstream,
			OutputStream outputstream, String[] arguments) {
		PrintStream buffer = new PrintStream(outputstream);
		// A null or empty argument array prints the help text and writes nothing else.
		if (arguments != null && arguments.length > 0) {
			String agentName = arguments[0];
			ISMDAgentHandle agent = SMDManager.getInstance().getSMDAgent(
					agentName);

			if (agent == null) {
				buffer.println("Cannot find the SMD agent.");
			} else {
				try {
					String status = agent.getAgentContext().getRuntimeStatus().getStatus();
					// Status is compared as a string; for example an agent already STARTED falls
					// through to the "status is not good" message.
					if (status.equals(AgentStatus.STOPPED.getStatus())) {
						agent.getAgentContext().startApplications();
						buffer.println(new StringBuffer().append(
								"SMD agent '").append(
								agent.getCanonicalHostName()).append(
								"' is started.")
								.toString());
					} else {
						buffer.println(new StringBuffer().append(
								"SMD agent '").append(
								agent.getCanonicalHostName()).append(
								"' status is not good.")
								.toString());
					}
				} catch (RemoteException e) {
					// Both the status query and startApplications can raise this; either way the
					// message is the same.
					SMDLogger.exception("[SMD] Command shell Error", e);
					buffer.println("Error to start smd agent.");
				}
			}
		} else {	
			buffer.println(getHelpMessage());
			return;
		}
	}

}
