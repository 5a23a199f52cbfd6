/*
 * Management interface letting JMX clients run a shell command by name.
 */
package com.sap.smd.server.shell;

public interface ShellCommandMBean {

	public final static String SMD_CL_COMMAND = "SMD_CL_COMMAND";

	public String exec(String commandName, String[] parameters);

}
