/*
 * Base class for shell commands that run on other cluster nodes by invoking the exec operation of
 * a per-node ShellCommandMBean through the JMX MBean server. Subclasses call one of the remoteExec
 * variants: one picks a single participant by cluster id, and the other walks the participants and
 * keeps only those of type 2. Both variants end in execOnClusterElement, which writes a header
 * naming the node and then the remote result string to the same output stream. The two static
 * Class fields cache lazily loaded classes that are needed to build the object name and the
 * operation signature.
 */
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

public abstract class ClusterGenericShellCommand extends GenericShellCommand {
    private static Class shellCommandMBeanClass;
    private static Class stringArrayClass;

    /**
     * @param manager_
     */
    public ClusterGenericShellCommand(SMDShellManager manager_) {
        super(manager_);
    }

    /**
     * Dispatch this command (and the parameters) on the cluster node with the given id.
     */
    void remoteExec(OutputStream outputStream, int clusterId,String[] args) {
        // The subclass's own getName() is sent as the remote command name.
        remoteExec(getName(), outputStream,clusterId, args);
    }

    /**
     * Only the first participant with a matching cluster id is used. If none matches, nothing
     * follows the blank line.
     */
    void remoteExec(String commandName, OutputStream outputStream, int clusterId, String[] args) {
        PrintStream buffer = new PrintStream(outputStream);
        buffer.println();
        ClusterMonitor cm = SMDManager.getInstance().getApplicationServiceContext().getClusterContext().getClusterMonitor();
        ClusterElement[] ces = cm.getParticipants();
        ClusterElement element=null;
        for (int i = 0; i < ces.length; i++) {
            element = ces[i];
            if (element.getClusterId()==clusterId)
            {
                execOnClusterElement(commandName,args,buffer,element);
                break;
            }
        }
    }

    /**
     * Dispatch this command (and the parameters) on every other cluster node of type 'server'.
     */
    void remoteExec(OutputStream outputStream, String[] args) {
        // Passes false, so only the elements returned by getParticipants are visited.
        remoteExec(getName(), false, outputStream, args);
    }

    void remoteExec(String commandName, boolean includeSelfNodeId, OutputStream outputStream, String[] args) {
        PrintStream buffer = new PrintStream(outputStream);
        buffer.println();
        ClusterMonitor cm = SMDManager.getInstance().getApplicationServiceContext().getClusterContext().getClusterMonitor();
        ClusterElement[] ces=null;
        if (includeSelfNodeId)
        {
            // The current participant is appended last, so the local node runs after the others.
            // For example, 3 participants give an array of 4 with the current node at index 3, and
            // it still has to pass the type check below.
            ClusterElement[] allothers = cm.getParticipants();
            ClusterElement current = cm.getCurrentParticipant();
            ces = new ClusterElement[allothers.length + 1];
            System.arraycopy(allothers, 0, ces, 0, allothers.length);
            ces[ces.length-1] = current;
        }
        else
        {
            ces = cm.getParticipants();
        }
        
        for (int i = 0; i < ces.length; i++) {
            ClusterElement element = ces[i];
            // Of type 'server' (2)
            if (element.getType() == 2) {
                execOnClusterElement(commandName,args,buffer,element);
            }
        }
    }

    private void execOnClusterElement(String commandName,String[] args,PrintStream buffer,ClusterElement element) {
        String remoteCommandResult = null;

        // The MBean server is fetched from the object registry under the "jmx" service name on
        // every call.
        MBeanServer server = (MBeanServer) SMDManager.getInstance().getApplicationServiceContext().getContainerContext().getObjectRegistry().getServiceInterface(
                "jmx");
        try {
            // The object name combines the fixed name SMD_CL_COMMAND, the ShellCommandMBean class
            // name and the target's cluster id, so each node is addressed through its own MBean.
            ObjectName on = ObjectNameFactory.getNameForServerChildPerNode(
                    "SMD_CL_COMMAND",
                (shellCommandMBeanClass == null ? (shellCommandMBeanClass = classForName("com.sap.smd.server.shell.ShellCommandMBean")) : shellCommandMBeanClass)
                    .getName(),
                    String.valueOf(element.getClusterId()),null);
            // Parameter(s), signature and call
            Object[] params = new Object[2];
            params[0] = commandName;
            params[1] = args;

            // The signature strings must match the exec operation's parameter types (String,
            // String[]). The array type's name comes from loading "[Ljava.lang.String;", the JVM
            // binary name of String[], whose getName returns that same string.
            remoteCommandResult = (String)server.invoke(
                    on,
                    "exec",
                    params,
                    new String[] {
                            "java.lang.String",
                            (stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass).getName() });
        } catch (Exception e) {
            // Any failure, such as the MBean not being registered on the target node, is logged
            // and replaced by a fixed message, so the header and a result line are still printed
            // for that node.
            SMDLogger.exception("Error occured when executing remote command",e);
            remoteCommandResult = "Not available : Error occured when executing remote command.";
        }
        buffer.println(String.valueOf(WHITE_BRIGHT) + "*********************************************************************************" + String.valueOf(WHITE_REGULAR));
        buffer.println(String.valueOf(WHITE_BRIGHT) + "Remote node : " + element.getName() + "/"
                + element.getClusterId() + "/" + element.getAddress() );
        buffer.print(WHITE_REGULAR);
        buffer.println(remoteCommandResult);

    }
    /**
     * Same conversion as in CheckStatus: a missing class becomes a NoClassDefFoundError. That
     * Error is not caught by the catch (Exception) in execOnClusterElement.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
