package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class sets SMD server into maintenance mode.
 */
public class MaintenanceModeCommand extends GenericShellCommand
{
	/**
	 * This default name applies only through the one-argument constructor.
	 */
	private String mm_commandName =  "maintenance_mode";

	public MaintenanceModeCommand(SMDShellManager shellManager, String commandName)
	{
		super(shellManager);
		mm_commandName = commandName;
	}

    /**
     * The constructor of this class.
     **/
    public MaintenanceModeCommand(SMDShellManager shellManager)
    {
        super(shellManager);
    }

    /**
     * Returns the help message of this shell command.
     * @return The help message for this shell command
     */
    public String getHelpMessage()
    {
        // The help text includes getName(), so it shows whatever name the command was registered
        // under.
        return "Turns on or off SMD maintenance mode."+
               getName() + "on [turns on maintenance mode]\n"+
               " off [turns of maintenance mode]\n";
    }

	/**
	 * Returns the name of this shell command which will be used in the
	 * shell menu.
	 * @return The name of this shell command
	 */
	public String getName()
	{
		return mm_commandName;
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

		// This early return is outside the try/finally, so it flushes explicitly.
		if (args == null || args.length == 0)
		{
			buffer.println(getHelpMessage());
			buffer.flush();
			return;
		}
		String param1 = args[0];
	    try
	    {
			// "on" and "off" are matched case-insensitively, and only args[0] is read. Any other
			// word prints help and leaves the mode unchanged.
			if (param1.equalsIgnoreCase("on"))
			{
				//We start maintenance mode 

				SMDManager.getInstance().setMaintenanceMode(true);
				// The confirmation is printed only after setMaintenanceMode returns, so a failed
				// switch never reports the new mode.
				buffer.println("SMD Server is now in " +
					"MAINTENANCE mode");
			}
			else if (param1.equalsIgnoreCase("off"))
			{
	 			SMDManager.getInstance().setMaintenanceMode(false);
				buffer.println("SMD Server is now in " +
					"NORMAL mode");
			}
			else
			{
				buffer.println(getHelpMessage());
			}
		}
		catch(IOException e)
		{
			buffer.println("Exception occured : " + e.toString());
			return;
		}
		finally
		{
		    buffer.flush();
		}
	}
}
