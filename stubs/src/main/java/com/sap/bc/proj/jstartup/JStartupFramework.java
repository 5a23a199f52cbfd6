// Stand-in for the instance start framework: instance parameters and the start state of this process.
package com.sap.bc.proj.jstartup;

/**
 * Instance parameters (SAPLOCALHOST, DIR_INSTANCE, SAPSYSTEMNAME, SAPSYSTEM, ...) are read from the
 * system properties of the same name, e.g. {@code -DDIR_INSTANCE=/opt/agent/instance}. An unset
 * parameter is null. The start state is kept in this process only.
 */
public class JStartupFramework {

    private static volatile byte mm_state = 0;

    private JStartupFramework() {
    }

    /** The value of the instance parameter, or null when it is not set. */
    public static String getParam(String name) {
        if (name == null) {
            return null;
        }
        return System.getProperty(name);
    }

    /** Reports the start state of this process. */
    public static void setState(byte state) {
        mm_state = state;
    }

    /** The last state set, 0 before any. */
    public static byte getState() {
        return mm_state;
    }
}
