/*
 * Holds fixed English text that describes the files setup creates for a diagnostics agent
 * instance: three shared notice strings and one String array per file kind. In each array the
 * first element describes the file, and the second element, where there is one, is a shared
 * notice, so the elements read in order give a description followed by a handling rule. Types that
 * extend this interface, directly or through ISAPinstConstants, see every constant without
 * qualification.
 */
package com.sap.smd.setup;

public interface IFileDescriptor
{
	/*
	 * Standard message
	 */
	final static String MSG_NOT_MODIFY_SCRIPT					="Don't modifiy manually this script.";
	/**
	 * No description array below uses this notice; only MSG_NOT_MODIFY_SCRIPT and
	 * MSG_NOT_REMOVE_FILE are reused.
	 */
	final static String MSG_RESTART_INSTANCE					="All modifications in this file need to restart the diagnostics agent instance.";
	/**
	 * Only the runtime and installation properties descriptions use this notice; every other array
	 * with a second element carries MSG_NOT_MODIFY_SCRIPT.
	 */
	final static String MSG_NOT_REMOVE_FILE						="Don't remove this file.";
	
	/*
	 * File descriptions
	 */
	final static String [] DESC_SMDSETUP_WIN_SCRIPT={
		"Windows script to execute maitenance operation on diagnostics agent instance.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	final static String [] DESC_SMDSETUP_UNIX_SCRIPT={
		"Unix script to execute maitenance operation on diagnostics agent instance.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	/**
	 * This is the only array with a single element, so code that reads index 1 of a description
	 * must allow for length one here.
	 */
	final static String [] DESC_DEFAULT_PFL={
		"File is empty because is not use to start the Diagnostics agent."
	};
	
	final static String [] DESC_SMD_PROPERTIES={
		"File which specify the java parameters used by Diagnostics Agent JVM.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	
	final static String [] DESC_START_PROFILE={
		"File which specify the start parameters used by Jstartup framework for Diagnostics Agent instance.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	/**
	 * Differs from DESC_START_PROFILE only in naming the agent process rather than the instance.
	 */
	final static String [] DESC_SID_PROFILE={
		"File which specify the start parameters used by Jstartup framework for Diagnostics Agent process.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	final static String [] DESC_RUNTIME_PROPERTIES={
		"Diagnostics Agent configuration file used to connect the agent to Managing System.",
		MSG_NOT_REMOVE_FILE
	};
	
	final static String [] DESC_INSTALLATION_PROPERTIES={
		"Summary of installation parameters and used during SLD registration of Diagnostics agent instance.",
		MSG_NOT_REMOVE_FILE
	};
	
	final static String [] DESC_SMDSTART_SCRIPT={
		"Unix script to start the diagnostics agent instance.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	final static String [] DESC_SMDSTOP_SCRIPT={
		"Unix script to stop the diagnostics agent instance.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
	final static String [] DESC_SMDADMIN_SCRIPT={
		"Unix script to administrate the diagnostics agent instance.",
		MSG_NOT_MODIFY_SCRIPT
	};
	
}
