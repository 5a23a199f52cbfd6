// Stand-in for the engine shell's environment of a command run: the shell's variables.
package com.sap.engine.interfaces.shell;

public interface Environment {

    /** The value of a shell variable, or null. */
    String getVariable(String name);
}
