/*
 * Prints the agents held by the SMD repository as a table, one row per agent, to the shell's
 * output stream. exec reads an optional option token from the first argument and passes it to
 * listKnownAgents, which sorts the agents, prints a header and then each row. The second column is
 * chosen from the option letters, and the header and the rows use the same choice so the label
 * matches the values. A failure on one agent is logged and printed in place of its row, and the
 * listing goes on with the next agent.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 *
 * This class is used to list the known agents
 */
public class KnownAgentsCommand extends GenericShellCommand
{

	public KnownAgentsCommand(SMDShellManager shellManager)
	{
		super(shellManager);
	}

	public String getHelpMessage()
	{
		return "Displays the list of known agents. (i.e Agents that registered at least once to the SMD Server)\n\n"
				+ "Options:\n"
				+ "-n ............. (default) shows the Host Full Qualified Name (as seen from SMD Server)\n"
				+ "-s ............. shows the Host Short Name \n"
				+ "-c ............. shows the last connection timestamp\n"
			    + "-v ............. shows the agent version";
	}

	public String getName()
	{
		return "known_agents";
	}

	public void exec(Environment environment,
					 InputStream inputStream,
					 OutputStream outputStream,
					 String[] args)
	{
		PrintStream buffer = new PrintStream(outputStream);

		// The default "-n" contains none of the letters s, c or v, so it selects the fully
		// qualified host name column; only args[0] is read and any further arguments are ignored.
		String options = "-n";
		// validate the command line parameter
		if(args != null && args.length > 0)
		{
			options = args[0];
			// A token without a leading dash, such as "s", prints the help text and lists nothing.
			if(!options.startsWith("-"))
			{
				buffer.println(getHelpMessage());
				return;
			}
		}

		listKnownAgents(buffer, options);

		buffer.flush();
	}

	/**
	 * Prints the agents known to the SMD repository
	 *
	 * @param buffer the output stream to print to
	 * @param options the display options
	 */

	private void listKnownAgents(PrintStream buffer, String options)
	{
		SMDRepository.AgentInformation[] ais =
						SMDRepository.getInstance().getKnownAgents();

		Arrays.sort(ais, new AIComparator("KEY"));

		buffer.println("--------------------------------------------------------------------------------");
		buffer.print("Agent Name                              ");

		// Letters are checked in the order s, c, v, so only one extra column ever shows: "-cv"
		// gives Last Connection and "-vs" gives Short Host Name.
		if (options.indexOf('s') != -1) 
		{
			buffer.println("Short Host Name");
		}
		else if (options.indexOf('c') != -1) 
		{
			buffer.println("Last Connection");
		}
		else if (options.indexOf('v') != -1) 
		{
			buffer.println("Agent Version");
		}
		else 
		{
			buffer.println("Fully Qualified Host Name");
		}

		buffer.println("--------------------------------------------------------------------------------");
		if (ais.length == 0)
			buffer.println("Nothing to show!");
		else
		{
			for (int i = 0; i < ais.length; i++)
	        {
	            // Catching per agent keeps one broken entry from cutting off the rest of the
	            // table.
	            try
	            { 
	                SMDRepository.AgentInformation ai = ais[i];
	                StringBuffer _buffer = new StringBuffer();
	                _buffer.append(WHITE_BRIGHT);
	                addCol(_buffer, ai.getAgentKey(), "                                        ");
	                _buffer.append(WHITE_REGULAR);
		
	                 // This order of checks must stay the same as in the header above, or the
	                 // column label and its values would disagree.
	                 if (options.indexOf('s') != -1) 
	                 {
	                 	addCol(_buffer, ai.getShortHostName(), NOSPACE);
	                 }
	                 else if (options.indexOf('c') != -1) 
	                 {
	                 	addCol(_buffer, ai.getLastConnection(), NOSPACE);
	                 }
	                 else if (options.indexOf('v') != -1) 
	                 {
	                 	addCol(_buffer, ai.getVersion(), NOSPACE);
	                 }
	                 else 
	                 {
	                 	addCol(_buffer, ai.getLocalHostName(), NOSPACE);
	                 }
		
	                buffer.println(_buffer.toString());
	            }
	            catch(Exception e)
	            {
	            	SMDLogger.exception("[SMD] Command shell Error - Failed to retrieve Agent Information",e);
	                buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
	            }
	        }
		}

		buffer.println();
	}
}
