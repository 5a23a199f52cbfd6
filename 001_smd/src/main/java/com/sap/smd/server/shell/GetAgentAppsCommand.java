package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.deploy.ApplicationInfo;
import com.sap.smd.log.SMDLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class retrieves the agent applications list from a SMD agent.
 */
public class GetAgentAppsCommand extends GenericShellCommand
{
    /**
     * The constructor of this class.
     **/
    public GetAgentAppsCommand(SMDShellManager shellManager)
    {
        super(shellManager);
    }

    /**
     * Returns the help message of this shell command.
     * @return The help message for this shell command
     */
    public String getHelpMessage()
    {
        return "Retrieve the agent applications list from a smd agent. ex: get_agentapps localhost";
    }

    /**
     * Returns the name of this shell command which will be used as a key in the
     * shell menu.
     * @return The name of this shell command
     */
    public String getName()
    {
        return "get_agentapps";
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
        // Without an agent name the help text is printed instead. Only args[0] is used; any
        // further arguments are ignored.
        if (args == null || args.length <= 0)
        {
            buffer.println(getHelpMessage());
            return;
        }

        // The name is looked up exactly as typed. A null handle means no agent matches it, and
        // that is reported as a message rather than an error.
        ISMDAgentHandle agent = SMDManager.getInstance().getSMDAgent(args[0]);
        if (agent == null)
        {
            buffer.println("Cannot find the SMD agent.");
            return;
        }

        // The header is printed before the applications are fetched, so on failure the header is
        // already on the output, followed by the error line. Any exception is logged and reduced
        // to that one line instead of reaching the shell.
        try
        {
            buffer.println("List Agent Applications of '"+agent.getCanonicalHostName()+"'.");
            buffer.println("---------------------------------");
            buffer.println();

            ApplicationInfo[] apps = agent.getAgentContext().getApplicationInfos();
            for(int i = 0; i < apps.length;i++)
            {
                ApplicationInfo info = apps[i];
                buffer.println("Application name: "+info.getName());
                buffer.println("\t-Running Version: "+info.getRunningVersion());
                buffer.println("\t-Versions: "+formatVersion(info.getVersions()));
                buffer.println();
            }
        }
        catch (Exception e)
        {
            SMDLogger.exception("[SMD] Command shell Error", e);
            buffer.println("Error to retrieve agent apps list from an agent.");
        }
    }

    private String formatVersion(String[] versions)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; versions != null && i < versions.length; i++)
        {
            if (i > 0)
                result.append(", ");
            result.append(versions[i]);
        }
        return result.toString();
    }

}
