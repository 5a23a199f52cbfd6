// Stand-in for the engine's shell command: a named command of a group, run with the shell's streams and its arguments.
package com.sap.engine.interfaces.shell;

import java.io.InputStream;
import java.io.OutputStream;

public interface Command {

    String getName();

    String getGroup();

    /** The names of the shells the command is meant for. */
    String[] getSupportedShellProviderNames();

    String getHelpMessage();

    /**
     * @param environment the shell's environment
     * @param in          the shell's input
     * @param out         where the command writes its output
     * @param args        the words after the command's name
     */
    void exec(Environment environment, InputStream in, OutputStream out, String[] args);
}
