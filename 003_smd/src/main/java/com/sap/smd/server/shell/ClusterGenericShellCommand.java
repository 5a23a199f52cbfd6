package com.sap.smd.server.shell;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.jmx.ObjectNameFactory;
import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Shell command that routes its execution to other nodes of the cluster via JMX.
 *
 * @see com.sap.smd.server.shell.GenericShellCommand
 */
public abstract class ClusterGenericShellCommand extends GenericShellCommand {
    public ClusterGenericShellCommand(SMDShellManager manager) {
        super(manager);
    }

    /**
     * Executes this command on the cluster node with the given id.
     *
     * @param io
     * @param clusterId
     * @param args
     */
    void remoteExec(OutputStream io, int clusterId, String args[]) {
        // Runs under this command's own name; the other overload sends an arbitrary command name.
        remoteExec(getName(), io, clusterId, args);
    }

    /**
     * Executes the named command on the cluster node with the given id.
     *
     * @param commandName
     * @param io
     * @param clusterId
     * @param args
     */
    void remoteExec(String commandName, OutputStream io, int clusterId, String args[]) {
        PrintStream buffer = new PrintStream(io);

        // Linefeed
        buffer.println();

        ClusterMonitor cm = SMDManager.getInstance().getApplicationServiceContext().getClusterContext().getClusterMonitor();
        ClusterElement[] elements = cm.getParticipants();
        // Only the first participant whose cluster id matches runs the command. If none match,
        // only the leading blank line is written.
        for (int i = 0; i < elements.length; i++) {
            ClusterElement element = elements[i];

            if (element.getClusterId() == clusterId) {
                execOnClusterElement(commandName, args, buffer, element);
                break;
            }
        }
    }

    /**
     * Executes this command on all other server nodes.
     *
     * @param io
     * @param args
     */
    void remoteExec(OutputStream io, String args[]) {
        // Passing false leaves the current participant out, so only the participants returned by
        // the cluster monitor are targeted.
        remoteExec(getName(), false, io, args);
    }

    /**
     * Executes the named command on all server nodes, optionally including the current one.
     *
     * @param commandName
     * @param includeSelfNodeId
     * @param io
     * @param args
     */
    void remoteExec(String commandName, boolean includeSelfNodeId, OutputStream io, String args[]) {

        PrintStream buffer = new PrintStream(io);

        // Linefeed
        buffer.println();

        ClusterMonitor cm = SMDManager.getInstance().getApplicationServiceContext().getClusterContext().getClusterMonitor();
        ClusterElement[] elements = null;
        if (includeSelfNodeId) {
            ClusterElement[] allothers = cm.getParticipants();
            ClusterElement current = cm.getCurrentParticipant();
            // The current participant is appended after the others, so its output always comes
            // last.
            elements = new ClusterElement[allothers.length + 1];
            System.arraycopy(allothers, 0, elements, 0, allothers.length);
            elements[elements.length - 1] = current;
        } else {
            elements = cm.getParticipants();
        }

        for (int i = 0; i < elements.length; i++) {
            ClusterElement element = elements[i];

            // type 2: server node
            if (element.getType() == 2) {
                // Elements of any other type are skipped without printing anything.
                execOnClusterElement(commandName, args, buffer, element);
            }
        }
    }

    /**
     * Invokes the command on the node's ShellCommandMBean and prints the result.
     *
     * @param commandName
     * @param args
     * @param buffer
     * @param element
     */
    private void execOnClusterElement(String commandName, String[] args, PrintStream buffer, ClusterElement element) {

        MBeanServer server =
                (MBeanServer) SMDManager.getInstance().getApplicationServiceContext().getContainerContext().getObjectRegistry().getServiceInterface("jmx");
        String remoteCommandResult = null;
        try {
            ObjectName on = null;

            // The object name is built from the target's cluster id, so each node's own command
            // MBean is addressed.
            on = ObjectNameFactory.getNameForServerChildPerNode("SMD_CL_COMMAND",
                    ShellCommandMBean.class.getName(),
                    String.valueOf(element.getClusterId()),
                    null);

            // The signature array must list the parameter types in the same order as the
            // arguments, or the MBean server cannot resolve the "exec" operation.
            remoteCommandResult = (String) server.invoke(on, "exec", new Object[]{commandName, args}, new String[]{String.class.getName(), String[].class.getName()});
        } catch (Exception e) {
            // Any failure, including a non-String result, is logged and replaced by a placeholder
            // text. This keeps the remaining nodes in the loop running.
            SMDLogger.exception("Error occured when executing remote command", e);
            remoteCommandResult = "Not available : Error occured when executing remote command.";
        }

        // The header is printed after the call returns, so each node's header and result appear
        // together.
        buffer.println(WHITE_BRIGHT + "*********************************************************************************" + WHITE_REGULAR);
        buffer.println(WHITE_BRIGHT + "Remote node : " + element.getName() + "/" + element.getClusterId() + "/" + element.getAddress());
        buffer.print(WHITE_REGULAR);

        buffer.println(remoteCommandResult);
    }


}
