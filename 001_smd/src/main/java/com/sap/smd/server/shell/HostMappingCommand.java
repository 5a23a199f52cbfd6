package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDHostName;
import com.sap.smd.server.manager.SMDInternalNameResolver;
import com.sap.smd.server.manager.SMDRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * This class is used to list the HOST MAPPING.
 */
public class HostMappingCommand extends GenericShellCommand 
{
	/**
	 * This constructor.
	 * 
	 * @param shellManager - the shell manager that is associated with this command.
	 */
	public HostMappingCommand(SMDShellManager shellManager) 
	{
		super(shellManager);
	}

	/**
	 * Returns a help information about this command.
	 * 
	 *@return a help information.
	 */
	public String getHelpMessage() 
	{
		return "Displays the Host Mapping and let you check which Agent is matching a specific host name.";
	}

	/**
	 * Returns the shell command name that will need to be typed.
	 * 
	 *@return the name of the shell command
	 */
	public String getName() 
	{
		return "host_mapping";
	}
	/**
	 * This is the main execute method of this shell command.
	 * Here the work is made.
	 * 
	 *@param environment - the shell environment
	 *@param inputStream - for in 
	 *@param outputStream - for out
	 *@param args the command line arguments.
	 */
	public void exec(Environment environment,
					 InputStream inputStream,
					 OutputStream outputStream,
					 String[] args) 
	{
		PrintStream buffer = new PrintStream(outputStream);

		listHostMapping(buffer);

		buffer.flush();
	}


	/**
	 * Prints the host mapping based on the current SMD repository: for each
	 * known agent, its IP address, local, short and canonical host names
	 * together with the agent they resolve to.
	 *
	 * @param buffer the output stream to print to
	 */
	private void listHostMapping(PrintStream buffer)
	{
		SMDRepository.AgentInformation[] ais = 
						SMDRepository.getInstance().getKnownAgents();
		
		// Agents are sorted by key so the listing comes out in the same order on every call.
		Arrays.sort(ais, new AIComparator("KEY"));
			   
		
		buffer.println("--------------------------------------------------------------------------------");
		buffer.println("Host Name                               ==>Agent Name");
		buffer.println("--------------------------------------------------------------------------------");
		
		// An empty repository still prints the header, followed by "Nothing to show!".
		if (ais.length == 0)
			buffer.println("Nothing to show!");
		else
		{
			for (int i = 0; i < ais.length; i++) 
			{
			    try
			    {
					SMDRepository.AgentInformation ai = ais[i];
			        // Each agent gets four rows, one per name form: IP address, local, short and
			        // canonical host name. Each form is resolved on its own, so the same agent can
			        // map to different agent keys. An exception ends that agent's block only, and
			        // the loop goes on with the next agent.
			        try
					{
					    StringBuffer strbuf = new StringBuffer();
					    String key = ai.getIpAddress();
					    dumpHostMapping(strbuf, ai, key);
					    buffer.println(strbuf.toString());
						
					    strbuf = new StringBuffer();
					    key = ai.getLocalHostName();
					    dumpHostMapping(strbuf, ai, key);
					    buffer.println(strbuf.toString());
	
					    strbuf = new StringBuffer();
					    key = ai.getShortHostName();
					    dumpHostMapping(strbuf, ai, key);
					    buffer.println(strbuf.toString());
	
					    strbuf = new StringBuffer();
					    key = ai.getCanonicalHostName();
					    dumpHostMapping(strbuf, ai, key);
					    buffer.println(strbuf.toString());
	
					    buffer.println("--------------------------------------------------------------------------------");
					}
					catch(Exception e)
					{
					  SMDLogger.exception("[SMD] Command shell Error - Failed to retrieve Agent Information",e);
					  buffer.println("Failed to retrieve Agent Information - error: " + e.toString());
					}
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
	/**
	 * Print one host mapping
	 *  
	 * @param buffer
	 * @param ai
	 * @param key
	 */
	private void dumpHostMapping(StringBuffer buffer, 
								 SMDRepository.AgentInformation ai,
								 String key)
	{
	    String agentKey = "<unresolved>";
		// If resolution or the cast fails, the key is printed with the unresolved marker and the
		// exception goes to the SMD log.
		try
		{
		    SMDHostName hostName = 
			    SMDManager.getInstance().resolveHostName(key);
			
		    // The cast requires the resolved name to be an SMDInternalNameResolver; any other type
		    // ends up in the catch below.
		    agentKey =
			    ((SMDInternalNameResolver)hostName).getInternalKeyToConfiguration();
			
		    addCol(buffer, key, "                                        ");

		    // WHITE_REGULAR must follow the highlighted agent key, or the highlight carries over
		    // into the following output.
		    buffer.append(WHITE_BRIGHT);
		    addCol(buffer, agentKey, "                                        ");
		    buffer.append(WHITE_REGULAR);
		}
		catch(Exception e)
		{
		  SMDLogger.exception("[SMD] Command shell Error - Failed to resolve host name " + key, e);
		  buffer.setLength(0);
		  addCol(buffer, String.valueOf(key), "                                        ");
		  addCol(buffer, agentKey, "                                        ");
		}      	
	}
}
