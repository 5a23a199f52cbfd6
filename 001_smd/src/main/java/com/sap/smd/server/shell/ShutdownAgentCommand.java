/*
 * Implements the "kill_agent" shell command. It takes the agent name from the first argument,
 * looks the agent up through SMDManager and asks its agent context to shut down, printing the
 * outcome. With no arguments it prints the help text. An unknown agent prints "Cannot find the SMD
 * agent.". A RemoteException from shutdown is logged and reported. Any other exception reaches the
 * outer handler, which logs it and prints its text.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;

public class ShutdownAgentCommand extends GenericShellCommand {

	public ShutdownAgentCommand(SMDShellManager shellManager) {
		super(shellManager);
	}

	public String getHelpMessage() {
		return "Shutdown a smd agent by the name, ex: kill_agent localhost";
	}

	public String getName() {
		return "kill_agent";
	}

	public void exec(Environment environment, InputStream inputstream,
			OutputStream outputstream, String[] arguments) {
		PrintStream buffer = new PrintStream(outputstream);
		try {
			// Only the first argument is used; extra arguments are ignored.
			if (arguments != null && arguments.length > 0 ) {
				String agentName = arguments[0];
				ISMDAgentHandle agent = SMDManager.getInstance().getSMDAgent(
						agentName);

				if (agent == null) {
					buffer.println("Cannot find the SMD agent.");
				} else {
					try {
						// Unlike start_agent and stop_agent, no runtime status is checked before
						// shutting down.
						agent.getAgentContext().shutdown();
						buffer.println(new StringBuffer().append(
								"SMD agent '").append(
								agent.getCanonicalHostName()).append(
								"' is shutdown.")
								.toString());
					} catch (RemoteException e) {
						SMDLogger.exception("[SMD] Command shell Error", e);
						buffer.println("Error to shutdown smd agent.");
					}
				}
			} else {
				buffer.println(getHelpMessage());
				return;
			}
		} catch (Exception e) {
			SMDLogger.exception("[SMD] Command shell Error ", e);
			buffer.println("Error to shutdown smd agent. " + e.toString());
		}
	}

}
