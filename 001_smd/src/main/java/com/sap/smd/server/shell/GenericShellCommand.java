package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.api.ISMDAgentHandle;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base for the SMD shell commands. Group and supported shell providers come from the
 * SMDShellManager given to the constructor, so all commands built with one manager share them.
 */
public abstract class GenericShellCommand implements Command 
{
    private SMDShellManager mm_shellmanager;
    
    public GenericShellCommand(SMDShellManager shellManager)
    {
        mm_shellmanager = shellManager;
    }
    
    public String getGroup() {
        return mm_shellmanager.getGroupCommandName();
    };

    public String[] getSupportedShellProviderNames() {
        return mm_shellmanager.getSupportedShellProviderNames();
    };
    
    /**
     * Returns a short help message explaining how the command works and its usage
     * 
     * @return a short help message
     */
    public abstract String getHelpMessage();

    /**
     * Returns the name of the command. The command name is used as identificator
     * of the command in the current group.
     * 
     * @return the name of the current command
     */
    public abstract String getName();

    /**
     * Carry out the command execution. The streams {@link InputStream} and
     * {@link OutputStream} may contain
     * <code>high-level shell-specific data</code> and are exclusive for the
     * shell in which the command is executed. {@link Environment} provides
     * low-level data referring the work with the java operation system like
     * stdin, stdout, stderr.
     * 
     * @param environment
     *            provides low-level data referring the work with the java
     *            operation system like stdin, stdout, stderr.
     * @param inputStream -
     *            input stream supporting user commands pipelining
     * @param outputStream -
     *            output stream supporting user commands pipelining
     * @param command -
     *            the string parameters of the command
     */
    public abstract void exec(Environment environment, InputStream inputStream,
            OutputStream outputStream, String[] command);

    /**
     * Passing NOSPACE as the filler to addCol appends the value without fitting it to a width.
     */
    final static String NOSPACE = null;
    final static String DASH40 = "----------------------------------------";
   final static String DASH80 = "--------------------------------------------------------------------------------";
    final static String SPACE40 = "                                        ";
    final static String SPACE80 = "                                                                                ";

    /**
     * ANSI SGR sequences: 32 green, 31 red, 33 yellow, 34 blue, 37 white. ";1" selects bold/bright
     * and ";0" resets. Colored output is followed by WHITE_REGULAR.
     */
    static final String GREEN = "\u001B[32;1m"; //Bright
    static final String RED = "\u001B[31;1m";
    final static String YELLOW = "\u001B[33;1m";
   static final String BLUE_BRIGHT = "\u001B[34;1m"; //Bright
   final static String WHITE_BRIGHT = "\u001B[37;1m";

   static final String WHITE_REGULAR = "\u001B[37;0m";

    
    /**
     * Fits value to the width of filler. A longer value is cut and ends in "...", so a
     * 10-character filler and "abcdefghijkl" give "abcdefg...". A shorter value is padded on the
     * right with filler characters. NOSPACE is compared by reference, i.e. against null.
     */
    void addCol(StringBuffer buffer, String value, String filler) {
        if (filler != NOSPACE) {
            if (filler.length() < value.length()) {
                value = value.substring(0, filler.length() - 3) + "...";
            } else {
                value = (value + filler).substring(0, filler.length());
            }
            buffer.append(value);
        } else {
            buffer.append(value);
        }
    }
    
    /**
     * Sorts the array in place by canonical host name, ignoring case. A RemoteException during a
     * comparison is printed and that pair counts as equal, so the sort still completes.
     */
    protected void sortHandles(final PrintStream buffer, ISMDAgentHandle[] handles)
    {
        Arrays.sort(handles, new Comparator() {
            public int compare(Object o1, Object o2) {
                try
                {
                    return ((ISMDAgentHandle)o1).getCanonicalHostName().compareToIgnoreCase(((ISMDAgentHandle)o2).getCanonicalHostName());
                }
                catch(RemoteException re)
                {
                    buffer.println("Failed to sort Agents  - error: " + re.toString());
                    return 0;
                }
            }
            
        });
      
    }

}
