// Stand-in for the engine's shell interface (object registry "shell"): services register their commands in it.
package com.sap.engine.interfaces.shell;

public interface ShellInterface {

    /** Registers commands; the returned id unregisters them. */
    int registerCommands(Command[] commands);

    void unregisterCommands(int id);
}
