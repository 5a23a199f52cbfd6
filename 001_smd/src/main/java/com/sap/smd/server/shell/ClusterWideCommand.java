/*
 * Implements the cw shell command. The first argument names the command to run, and the remaining
 * arguments are passed to it unchanged. remoteExec is called with includeSelfNodeId set, so the
 * current node is added to the participants, and each node of type 2 runs the command. Each node's
 * result is streamed back under its own header.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.Environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Dispatch a command (and the parameters) on every server node of the cluster and stream the result 
 * to the current environment.  
 */
public class ClusterWideCommand extends ClusterGenericShellCommand implements
        Command {

    /**
     * @param shellManager
     */
    public ClusterWideCommand(SMDShellManager shellManager) {
        super(shellManager);
    }

    public String getHelpMessage() {
        return " Executes a command on all cluter nodes of type 'server'.\nusage: cw command parameters\n";
    }

    public String getName() {
        return "cw";
    }

    public void exec(Environment environment, InputStream inputStream, OutputStream outputStream,String[] args)
    {
         PrintStream buffer = new PrintStream(outputStream);
        // With no arguments, only the help text is printed.
        if (args.length == 0)
        {
            buffer.println(getHelpMessage());
            return;
        }
        String remoteCommand = args[0];
        // For example, {"smdstatus", "-x"} gives the remote command "smdstatus" with subargs
        // {"-x"}, while a single argument gives an empty subargs array.
        String[] subargs = new String[args.length-1];
        System.arraycopy(args, 1, subargs, 0, subargs.length);
        remoteExec(remoteCommand,true,outputStream,subargs);
    }

}
