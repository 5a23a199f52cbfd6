package com.sap.smd.util.profile;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.log.SMDSystemLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JstartupHostNameResolver {

	/**
	 * Get the FullQualifiedName for the Agent
	 * @return InetAddress the Agent address
	 * @throws UnknownHostException in case is not possible to determine the host
	 */
	public static InetAddress getAgentFQN() throws UnknownHostException {
		// Defaults to verbose logging.
		return getAgentFQN(true);
	}	
	
	/**
	 * Get the FullQualifiedName for the Agent
	 * @return InetAddress the Agent address
	 * @throws UnknownHostException in case is not possible to determine the host
	 */
	public static InetAddress getAgentFQN(boolean verbose) throws UnknownHostException {
		InetAddress hostAddressConfig = null;
		// A runtime property takes priority over the JStartup parameter.
		String localHost = getLocalhostProperty();
		
		// Each info message is built only when verbose is set and the logger accepts level 300.
		// This also skips the reverse lookups done by getCanonicalHostName.
		if(verbose && SMDSystemLogger.canLog(300)) SMDSystemLogger.info("Reading JStartup environment...");		
    	if (localHost != null) {
    		if(verbose && SMDSystemLogger.canLog(300)) SMDSystemLogger.info("'SAPLOCALHOST' found, The value '"+localHost+"' will be used to determine the Agent name.");
    		try {
    			hostAddressConfig =  InetAddress.getByName(localHost);
    			if(verbose && SMDSystemLogger.canLog(300)) SMDSystemLogger.info("InetAddress Resolving for '"+ localHost  +"' - FQN: " + hostAddressConfig.getCanonicalHostName() + " SQN: " + hostAddressConfig.getHostName() + " IP: " + hostAddressConfig.getHostAddress());
    			// The physical host is resolved only for the log line and is never returned. If it
    			// throws, the SAPLOCALHOST address is kept.
    			if(verbose && SMDSystemLogger.canLog(300)) {
    				try {
    					InetAddress hostAddressPhysical = InetAddress.getLocalHost();
    					SMDSystemLogger.info("InetAddress Resolving for localhost - FQN: " + hostAddressPhysical.getCanonicalHostName() + " SQN: " + hostAddressPhysical.getHostName() + " IP: " + hostAddressPhysical.getHostAddress());
    				}
    				catch(UnknownHostException e) {
    					SMDSystemLogger.warning("Unable to resolve the physical host name; the 'SAPLOCALHOST' value '" + localHost + "' is kept.");
    				}
    			}
    		}
    		catch(UnknownHostException e) {
    			SMDSystemLogger.warning("Error occured when determining the Agent name from the property 'SAPLOCALHOST'='" + localHost + "', switching to LOCALHOST fallback.");
    			// getLocalHost can throw UnknownHostException here too, and that exception
    			// propagates to the caller.
    			hostAddressConfig = InetAddress.getLocalHost();
    		}    		
    	} else {
    		if(verbose && SMDSystemLogger.canLog(300)) SMDSystemLogger.info("'SAPLOCALHOST' not found, so use Localhost setting to determine the Agent name.");		
    		hostAddressConfig = InetAddress.getLocalHost();
    		if(verbose && SMDSystemLogger.canLog(300)) SMDSystemLogger.info("InetAddress Resolving for localhost - FQN: " + hostAddressConfig.getCanonicalHostName() + " SQN: " + hostAddressConfig.getHostName() + " IP: " + hostAddressConfig.getHostAddress());
    	}
    	return hostAddressConfig;
	}
	
	private static String getLocalhostProperty() {
		// if a loader property is defined it has a priority on the jstartup environment
		String localHost = SMDAgent.getRuntimeProperties().getProperty("SAPLOCALHOST");
		if (localHost == null) {
			localHost = JStartupFramework.getParam("SAPLOCALHOST");
		} else {
    		SMDSystemLogger.info("'SAPLOCALHOST' found, in runtime.properties the value '"+localHost+"' will be used to determine the Agent name.");
		}
		return localHost;
	}
		
	public static boolean isVirtualHostConfiguration() {
		// Returns true whenever SAPLOCALHOST is set in either source, even if the name never
		// resolves. Each call logs at info.
		String localHost = getLocalhostProperty();
		SMDSystemLogger.info("Reading JStartup property 'SAPLOCALHOST' : " + localHost);
    	if (localHost != null) {
    		return true;
    	}
		return false;		
	}	
}
