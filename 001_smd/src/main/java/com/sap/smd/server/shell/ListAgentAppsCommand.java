package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDPluginName;
import com.sap.smd.server.manager.SMDRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * This class retrieves the smd agent applications list from SMD Repository.
 */
public class ListAgentAppsCommand extends GenericShellCommand
{
    /**
     * The constructor of this class.
     **/
    public ListAgentAppsCommand(SMDShellManager shellManager)
    {
        super(shellManager);
    }

    /**
     * Returns the help message of this shell command.
     * @return The help message for this shell command
     */
    public String getHelpMessage()
    {
        return "Retrieve the smd agent applications list from SMD Repository.";
    }

    /**
     * Returns the name of this shell command which will be used as a key in the
     * shell menu.
     * @return The name of this shell command
     */
    public String getName()
    {
        return "list_smdapps";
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
        // Get list of agent applications
        List apps = SMDRepository.getInstance().getPluginNames();
        // A null or empty list prints only this message, with no header.
        if (apps == null || apps.size() == 0)
        {
            buffer.println("Cannot find any SMD agent applications.");
            return;
        }

        // The header is printed first, so on failure some rows may already be on the output.
        try
        {
            buffer.println("List of Agent Applications.");
            buffer.println("----------------------------");
            buffer.println();

            for (Iterator iter = apps.iterator(); iter.hasNext();)
            {
                // Each list element must be an SMDPluginName. Any other type throws, and the catch
                // below then skips the remaining entries.
                SMDPluginName element = (SMDPluginName)iter.next();
                buffer.println("Application name: "+element.getAppName());
                buffer.println("\t-Archive name: "+element.getArchiveName());
                buffer.println("\t-Config path: "+element.getConfigPath());
                buffer.println();
            }
        }
        catch (Exception e)
        {
            SMDLogger.exception("[SMD] Command shell Error", e);
            buffer.println("Error to retrieve agent apps list.");
        }
    }
}
