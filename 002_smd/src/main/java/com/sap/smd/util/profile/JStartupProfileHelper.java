/*
 * Reads JStartup profile parameters and derives the agent's directory layout from them. The agent
 * root is built once and cached in a static field. It combines the DIR_INSTANCE parameter with the
 * name of the canonical working directory. The process-name lookup and each subdirectory getter
 * reuse that root, and each getter appends one fixed name to it.
 */
package com.sap.smd.util.profile;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.log.SMDSystemLogger;

import java.io.File;
import java.io.IOException;

public class JStartupProfileHelper {
	
	/**
	 * Cached agent root. It stays null until the first getSMDAgentPath call and is never reset
	 * afterwards.
	 */
	private static String mm_agentPath = null;

	public static boolean isSMDAgent710FileSystem() {
		String agent_type = JStartupFramework.getParam("smd/agent/type" );
		// A missing parameter or any value other than 710, compared case-insensitively, yields
		// false.
		return  "710".equalsIgnoreCase(agent_type);
	}		
	
	public static String getAgentInstancePrefix() {
		if (isSMDAgent710FileSystem())
			return "SMDA";
		else
			return "J";
    }			
	
	public static String getProcessName() {
		String nodename = getSMDAgentPath();
		// remove all before last separator
		int ind = nodename.lastIndexOf(File.separator);
		if(ind != -1) {
			nodename = nodename.substring(ind + 1);
			nodename = nodename.trim().toLowerCase();
			return nodename;
		}
		else return "smdagent";
	}

	public static String getDirExecutablePath() {
		return JStartupFramework.getParam("DIR_EXECUTABLE");
	}

	public static String getDirProfilePath() {
		return JStartupFramework.getParam("DIR_PROFILE");
	}
	
	public static String getDirInstancePath() {
		return JStartupFramework.getParam("DIR_INSTANCE");
	}
	
	public static String getVMPath() {
		return JStartupFramework.getParam("jstartup/vm/home");
	}	


	public static String getSMDPropertiesPath() {
		return JStartupFramework.getParam("jstartup/instance_properties");
	}		
	
	public static String getSMDAgentPath() {
		if(mm_agentPath == null) {
			try {
				// Because the last path element comes from the current working directory, the
				// result depends on where the process was started at the first call.
				mm_agentPath = new StringBuffer().append(getDirInstancePath()).append(File.separator)
							.append((new File(".")).getCanonicalFile().getName()).toString();
			} catch(IOException e) {
				SMDSystemLogger.exception("Cannot calculate the agent Root dir, fallback on default path", e);
				// If canonicalization throws, the fixed name SMDAgent is used instead, and this
				// fallback is cached just the same.
				mm_agentPath = new StringBuffer().append(getDirInstancePath()).append(File.separator)
												 .append("SMDAgent").toString();
			}
			SMDSystemLogger.debug(new StringBuffer().append("SMD agent root dir :").append(mm_agentPath).toString());
		}	
		return mm_agentPath;
	}
	
	public static String getSMDAgentTempPath() {
		// Calling this getter computes the root if it has not been cached yet.
		return new StringBuffer().append(getSMDAgentPath()).append(File.separator).append("temp").toString();
	}	

	public static String getSMDAgentBootstrapPath() {
		return new StringBuffer().append(getSMDAgentPath()).append(File.separator).append("bootstrap").toString();
	}	

	public static String getSMDAgentApplicationsPath() {
		return new StringBuffer().append(getSMDAgentPath()).append(File.separator).append("applications").toString();
	}	
	
	public static String getSMDAgentArchivePath() {
		return new StringBuffer().append(getSMDAgentPath()).append(File.separator).append("applications.archives").toString();
	}
	
	public static String getSMDApplicationConfigurationPath() {
		return new StringBuffer().append(getSMDAgentPath()).append(File.separator).append("applications.config").toString();
	}		
	
}
