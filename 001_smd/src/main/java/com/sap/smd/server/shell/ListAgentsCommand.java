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
 * This class retrieves the smd agents list from SMD server.
 */
public class ListAgentsCommand extends GenericShellCommand
{
	// blank padding, cut to the width of each column
	private static final String COLUMN_SPACES =
		"                                                                                ";

	/**
	 * The constructor of this class.
	 **/
	public ListAgentsCommand(SMDShellManager shellManager)
	{
		super(shellManager);
	}

    /**
     * Returns the help message of this shell command.
     * @return The help message for this shell command
     */
    public String getHelpMessage()
    {
        return "Retrieve the smd agents list from SMD server";
    }

	/**
	 * Returns the name of this shell command which will be used as a key in the
	 * shell menu.
	 * @return The name of this shell command
	 */
	public String getName()
	{
		return "list_agents";
	}
	/**
     * Method executed when the command is called through the shell application.
	 *
	 * @param    environment    an Environment
	 * @param    inputStream    an InputStream The input stream of the command
	 * @param    outputStream    an OutputStream The output stream of the command
	 * @param    args    a String[] Command arguments
	 */
	public void exec(Environment environment,
					 InputStream inputStream,
					 OutputStream outputStream,
					 String[] args)
	{
	    PrintStream buffer;
		buffer = new PrintStream(outputStream);
		// Empty options selects the connected-agents listing. Because of the '-' check below, any
		// option given must start with '-'.
		String options = "";

		// validate the command line parameter
		if(args != null && args.length > 0)
		{
			options = args[0];
			if(!options.startsWith("-"))
			{
				buffer.println(getHelpMessage());
				return;
			}
		}
		listAgents(buffer, options);

		buffer.flush();
	}

	/**
	 * Prints the agent connected.
	 *
	 * @param buffer the output stream to print to
	 * @param options the display options
	 */
	private void listAgents(PrintStream buffer, String options)
	{
		buffer.println("--------------------------------------------------------------------------------");
		buffer.println("Agent Name                                 SID/J##   IP Addr.       Status");
		buffer.println("--------------------------------------------------------------------------------");
		// A 'g' anywhere in the option, e.g. "-g", lists every agent known to the repository,
		// including disconnected ones. Without it, only currently connected handles are listed.
		if (options.indexOf('g') != -1) 
		{
		  	//Get List of Known Agents
		    SMDRepository.AgentInformation[] ais = 
									SMDRepository.getInstance().getKnownAgents();
			
			if (ais == null || ais.length == 0)
			{
				buffer.println("Couln't find any connected agent!");
				return;
			}
			// The count is printed both before and after the rows, so it is visible at either end
			// of a long list.
			buffer.println("Found " + ais.length + " agents.");
			buffer.println("--------------------------------------------------------------------------------");
			for (int i = 0; i < ais.length; i++)
			{
				String agentName = ais[i].getAgentKey();
				String ipAddress = ais[i].getIpAddress();
				String serverName = ais[i].getServerName();

				ISMDAgentHandle handle = null;
				// Lookup exceptions are swallowed, so an agent that cannot be looked up is shown
				// as DISCONNECTED instead of aborting the whole list.
				try 
				{
					String agtLookupName = (serverName==null? ipAddress : serverName);
					//lookup by server name, or by IP address if there is none
					handle = SMDManager.getInstance().getSMDAgent(agtLookupName);
				}
				catch (Exception e) 
				{
					//Do nothing
				}
				// A live handle gives the full row with SID and status. Otherwise the row is built
				// from the repository's name and IP.
				if (handle != null) 
				{
					dumpAgentInformation(buffer, handle);
				}
				else 
				{
					dumpAgentInformation(buffer, agentName, ipAddress);
				}
			}
			buffer.println("--------------------------------------------------------------------------------");
			buffer.println("Found " + ais.length + " agents.");
		}
		else 
		{
			// Get the list of all connected agents
		    ISMDAgentHandle[] agents = SMDManager.getInstance().getSMDAgents();
			if (agents == null || agents.length == 0)
			{
				buffer.println("Couln't find any connected agent!");
				return;
			}
			// now sort for predictable results
			sortHandles(buffer, agents);

			buffer.println("Found " + agents.length + " agents.");
			buffer.println("--------------------------------------------------------------------------------");
			for (int i = 0; i < agents.length; i++)
			{
			    ISMDAgentHandle handle = agents[i];
				dumpAgentInformation(buffer, handle);
			}
			buffer.println("--------------------------------------------------------------------------------");
			buffer.println("Found " + agents.length + " agents.");
		}
		buffer.println();

	}

	/**
	 * Print Agent Information when disconnected.
	 *
	 * @param buffer - output buffer
	 * @param agentName - agent name
	 * @param ip - agent IP address
	 **/
	private void dumpAgentInformation(PrintStream buffer, String agentName, String ip) 
	{
		StringBuffer _buffer = new StringBuffer();
		try 
		{
			//Agent Name
			_buffer.append(WHITE_BRIGHT);
			// Widths of 43, 8, 16 and 13 are shared by both dump methods so connected and
			// disconnected rows line up. Disconnected rows leave the SID column blank.
			addCol(_buffer, agentName, COLUMN_SPACES.substring(0, 43));
			_buffer.append(WHITE_REGULAR);
			//SID/J##
			addCol(_buffer, "", COLUMN_SPACES.substring(0, 8));
			//IP
			addCol(_buffer, ip, COLUMN_SPACES.substring(0, 16));
			//Status
			_buffer.append(RED);
			addCol(_buffer, "DISCONNECTED", COLUMN_SPACES.substring(0, 13));
			_buffer.append(WHITE_REGULAR);

			buffer.println(_buffer.toString());
		}
		catch(Exception e)
		{
			SMDLogger.exception("[SMD] Command shell Error - " +
						"Failed to retrieve Agent Information",e);
			buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
		}
	}

	/**
	 * Print Agent Information
	 *
	 * @param buffer - output buffer
	 * @param handle - agent handler
	 **/
	private void dumpAgentInformation(PrintStream buffer, ISMDAgentHandle handle) 
	{
		StringBuffer _buffer = new StringBuffer();
		try 
		{
			//Agent Name
			String longname = handle.getCanonicalHostName();
			_buffer.append(WHITE_BRIGHT);
			addCol(_buffer, longname, COLUMN_SPACES.substring(0, 43));
			_buffer.append(WHITE_REGULAR);
			//SID/J##
			String systemId = handle.getId();
			// The last "SMD_" is used, and every '_' after it becomes '/'. For example,
			// "HOST_SMD_J98" gives "SMD/J98". Ids without "SMD_" show "SMD/J??".
			int pos = systemId.lastIndexOf("SMD_");
			if (pos != -1) 
			{
				systemId = systemId.substring(pos);
				systemId = systemId.replace('_', '/');
			}
			else 
			{
				systemId = "SMD/J??";
			}
			addCol(_buffer, systemId, COLUMN_SPACES.substring(0, 8));
			//IP
			String ip = handle.getHostAddress();
			addCol(_buffer, ip, COLUMN_SPACES.substring(0, 16));
			//Status
			String STATUS = 
				handle.getAgentContext().getRuntimeStatus().getStatus();

			// Comparing from the constant side tolerates a null status. STARTED is green, STOPPED
			// red, and any other value yellow, and the match is case-sensitive.
			if ("STARTED".equals(STATUS))
			{
				_buffer.append(GREEN);
			}
			else if ("STOPPED".equals(STATUS))
			{
				_buffer.append(RED);
			}
			else 
			{
				_buffer.append(YELLOW);
			}
			addCol(_buffer, STATUS, COLUMN_SPACES.substring(0, 13));
			_buffer.append(WHITE_REGULAR);
			
			// The pending marker goes on the same row, after the status column.
			if (SMDManager.getInstance().isAgentHandlePending(handle.getId()))
			{
				_buffer.append(YELLOW);
				_buffer.append("pending...");
				_buffer.append(WHITE_REGULAR);
			}
            
			buffer.println(_buffer.toString());
		}
		catch(Exception e)
		{
			SMDLogger.exception("[SMD] Command shell Error - " +
						"Failed to retrieve Agent Information",e);
			buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
		}
	}

	
	
}
