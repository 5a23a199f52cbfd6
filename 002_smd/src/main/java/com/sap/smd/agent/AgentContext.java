package com.sap.smd.agent;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.engine.services.rmi_p4.Call;
import com.sap.smd.ServiceNotAvailableException;
import com.sap.smd.ServiceNotFoundException;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.agent.connection.SMDConnector;
import com.sap.smd.agent.deploy.DeploymentException;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.agent.sp.IPluginServiceProvider;
import com.sap.smd.api.AgentFeature;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.IAgentConfiguration;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.IAgentStatus;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.api.deploy.IApplicationInfo;
import com.sap.smd.api.encryption.EncryptionUtils;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.plugin.IRemoteService;
import com.sap.smd.util.profile.JStartupProfileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>
 * Offers References and functionality, exported remotely.
 * </p>
 * 
 */
public class AgentContext extends AgentStatus implements IAgentContext {

	public static IPluginServiceProvider SERVICE_PROVIDER = null;

	// members
	private transient SMDAgent mm_smdAgent;
	/**
	 * Transient fields are left out if this object is serialized; the two Properties fields are
	 * not transient.
	 */
	private transient SMDConnector mm_connector;
	private transient ManagingConnectionManipulator mm_conSettings = null;
	private Properties mm_serverProperties;
	private Properties mm_extendedAgentInformationProperties;
	private boolean mm_bugJCEFound = false;
	private boolean mm_NoProviderFound = false;

	public AgentContext(SMDAgent smdAgent, SMDConnector connector) throws RemoteException {
		super(null);

		mm_smdAgent = smdAgent;
		mm_connector = connector;
		mm_conSettings = new ManagingConnectionManipulator();
		// Must run after mm_conSettings is created, because the connection type and authentication
		// method are read from it.
		initializeExtendedProperties();
	}

	private void initializeExtendedProperties() {
		mm_extendedAgentInformationProperties = new Properties();
		
        // phisical host.
        try {
            InetAddress hostAddressConfig = InetAddress.getLocalHost();
            mm_extendedAgentInformationProperties.setProperty("agent.physocalhost.FQN" , hostAddressConfig.getCanonicalHostName());
            mm_extendedAgentInformationProperties.setProperty("agent.physocalhost.name" , hostAddressConfig.getHostName());
            mm_extendedAgentInformationProperties.setProperty("agent.physocalhost.ip" , hostAddressConfig.getHostAddress());
        } catch (UnknownHostException e) {
        	SMDSystemLogger.exception("Cannot determine physical hostname information for the Agent.", e);
        }
					
        // Agent type
		boolean is710 = JStartupProfileHelper.isSMDAgent710FileSystem();
		mm_extendedAgentInformationProperties.setProperty("agent.type" ,  (is710 ? "7.1" : "7.0") );

		// connection type to the server
		try {
			if ( mm_conSettings.getConnectionURL() != null ){
				// Stored with put as an Integer, so getProperty returns null for this key; only
				// get, as in getExtendedPropertyInformation, returns it.
				mm_extendedAgentInformationProperties.put("agent.managing.connection.type",new Integer( mm_conSettings.getProtocolType() ));
			}
		} catch (RemoteException e1) {
			SMDSystemLogger.debug("Cannot get connection type of agent.", e1);
		}
		
		// OS version and Profile
        mm_extendedAgentInformationProperties.setProperty("os.info" , (System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")) );
        String fullpfname = JStartupFramework.getParam("SAPPROFILE");
        // Falls back to the second parameter only when the first is null; only the last path
        // element of the profile is stored.
        if (fullpfname == null) fullpfname = JStartupFramework.getParam("rdisp/j2ee_profile");
        if (fullpfname != null){
            File f = new File(fullpfname);
            mm_extendedAgentInformationProperties.setProperty("instance.profile.name" , f.getName());
        }

		
        // getting JVM info
    	String jvm_info = null;    	
    	String vendor = System.getProperty("java.vendor");
    	if (System.getProperty("java.vendor").startsWith("IBM")){
    		String java_vm_info=System.getProperty("java.vm.info");
    		// Keeps only the part before the first '(', e.g. "abc (x)" becomes "abc ".
    		int ind= java_vm_info.indexOf('(');
    		if (ind!=-1) java_vm_info = java_vm_info.substring(0,ind);
    			
    		vendor="IBM";	
    		jvm_info = "IBM " + java_vm_info; 
    	}
    	else{
    		// change vendor strings
    		if (vendor.startsWith("Hewlett")){
    			vendor="HP";
    		}
    		else if (vendor.startsWith("Sun")){
    			vendor="SUN";
    		}
    		jvm_info = vendor + " " + System.getProperty("java.runtime.version");
    	}
    	
    	// setting JVM info
        mm_extendedAgentInformationProperties.setProperty("jvm.info" , jvm_info);
        
        
        // Update Application Sync flag
        mm_extendedAgentInformationProperties.setProperty("smd.agent.application.synchronization.disable" , SMDAgent.getRuntimeProperties().getProperty("smd.agent.application.synchronization.disable", "false") );

        // Update AUTHENTICATION-METHOD flag
        try {
			mm_extendedAgentInformationProperties.setProperty("authentication-method" , mm_conSettings.getAuthenticationType() );
		} catch (RemoteException e1) {
			SMDSystemLogger.exception("Cannot retrieve the authentication metohd of agent.", e1);
		} 
        
        // Update Encryption Supported flag
        String encryptionSupported = SMDAgent.getRuntimeProperties().getProperty("smd.agent.encryption.supported", "true");
        mm_extendedAgentInformationProperties.setProperty("smd.agent.encryption.supported" , encryptionSupported );
        SMDSystemLogger.debug("[AgentContext.initializeExtendedProperties()] Setting extended property : smd.agent.encryption.supported', value='" + encryptionSupported );
        
        
		if (is710){
            String vmhome=JStartupFramework.getParam("jstartup/vm/home");
            if (vmhome!=null){
                File path = new File(vmhome, "jre");
                path = new File(path, "lib");
                path = new File(path, "security");
                File local_policy_jar = new File(path, "local_policy.jar");
                File US_export_policy_jar = new File(path, "US_export_policy.jar");
             
                // Only checked on a 7.1 file system with jstartup/vm/home set; a missing jar at
                // <vmhome>/jre/lib/security disables encryption later in configure.
                if (!local_policy_jar.exists() || !US_export_policy_jar.exists())
                {
                	mm_extendedAgentInformationProperties.setProperty("ssl.provider.info", "Bug SSL/JCE, SAP note 1234387");
                	mm_bugJCEFound = true;
                }
            }
		}
        
        // When the policy-jar check has already set ssl.provider.info, this probe is skipped so
        // that value is not overwritten.
        if (!mm_bugJCEFound)
        {
        	try {
        		Class.forName("iaik.security.ssl.SSLSocket");
        		mm_extendedAgentInformationProperties.setProperty("ssl.provider.info", "IAIK");
        	}catch (ClassNotFoundException e) {
        		try {
        			Class.forName("javax.net.ssl.SSLSocketFactory");
        			
        			// if this is an IBM JVM than set the provider to IBM
        			if (vendor.equals("IBM")){
        				mm_extendedAgentInformationProperties.setProperty("ssl.provider.info", vendor);
        			}
        			else {
        				mm_extendedAgentInformationProperties.setProperty("ssl.provider.info", "Sun");
        			}
        		} catch (ClassNotFoundException e2) {
        			mm_extendedAgentInformationProperties.setProperty("ssl.provider.info", "no SSL provider");
        			mm_NoProviderFound = true;
        		}
        	}
        }
	}

	/**
	 * Get the Configuration properties from the server
	 * 
	 * @param configurationProperties
	 * @exception RemoteException
	 * @see com.sap.smd.api.IAgentContext#configure(java.util.Properties)
	 */
	public void configure(Properties configurationProperties) throws RemoteException {
		this.mm_serverProperties = configurationProperties;

		// Process the data to determine existing properties.
		Enumeration names = mm_serverProperties.propertyNames();
		// Read once, so a log-level change during the loop has no effect until the next call.
		boolean debug = SMDSystemLogger.canLog(100);
		while (names.hasMoreElements()) {

			String propname = (String) names.nextElement();
			// A local value that is an empty string matches neither branch below, so it stays
			// empty; an absent key is added from the server, and any other local value is
			// overwritten by the server.
			String value = mm_serverProperties.getProperty(propname);
			
			// Server as the first priority, only if it's not set to an empty string on the agent 
			if(SMDAgent.getRuntimeProperties().containsKey(propname) && !"".equals(SMDAgent.getRuntimeProperties().getProperty(propname))){	

				// if debug log that we overide an (local) runtime property
				if (debug) {
					SMDSystemLogger.debug("[AgentContext.configure] (v2) Overriding runtime property - name= '" + propname + "', value='" + value);
				}

				//override the local Agent properties with server properties
				SMDAgent.getRuntimeProperties().setProperty(propname, value);
			}
			//Local as a second priority 
			else if(!SMDAgent.getRuntimeProperties().containsKey(propname)){
				SMDAgent.getRuntimeProperties().setProperty(propname, value);
			}
		}

		//Start Encryption algorithm String retrieved from the server 
		String encryptionAlgoFromServer = mm_serverProperties.getProperty("smd.server.encryption.definition");
		
		/**
		 * Retrieving the Encryption Support flag from the Agent
		 * If an algorithm could not be retrieved from the Server or if BUG SSL JCE was detected 
		 * or there was no security Provider found
		 */
		if(encryptionAlgoFromServer != null && !mm_bugJCEFound && !mm_NoProviderFound){
			
			String supported = EncryptionUtils.encryptionSupported(encryptionAlgoFromServer);
			
			//Set a property to the executing Agent that indicates whether Encryption is supported
			SMDAgent.getConnector().getAgentHandle().getAgentContext().getExtendedInformation().setProperty("smd/agent/encryption/supported", supported);
		}
		else{	

			if(encryptionAlgoFromServer == null){				
				SMDSystemLogger.warning("Encryption will be disabled because property smd.server.encryption.definition was not found on the server");
			}
		
			if (mm_bugJCEFound)
			{
				SMDSystemLogger.warning("Encryption will be disabled because of Bug SSL/JCE, SAP note 1234387");
			}

			if (mm_NoProviderFound)
			{
				SMDSystemLogger.warning("Encryption will be disabled because no provider was found");
			}
		}
		
		/**
		 * P4 timeout - 
		 * Property defined smd.agent.p4.call.timeout
		 */
		// First we will check if there is value of the p4call time out setup in runtime properties
		String local_p4call_timeout = SMDAgent.getRuntimeProperties().getProperty("smd.agent.p4.call.timeout", null);
		// The merge above has already copied the server value into the runtime properties unless
		// the local value was empty, so this lookup normally returns the server value. An empty
		// local value comes back as "", not null, and then fails to parse below.
		if ( local_p4call_timeout == null ) {
			// No local value, thus take value from server
			local_p4call_timeout = mm_serverProperties.getProperty("smd.agent.p4.call.timeout");
		}
		if ( local_p4call_timeout == null ) {
			// No value from server, thus use the default value of the p4call timeout which is 30 minutes
			local_p4call_timeout = "1800000";
		}
		// Call.TIMEOUT is set on the class, not per instance. If parsing fails, the earlier value
		// is kept and only a log entry is written. The default 1800000 ms is 30 × 60 × 1000.
		try {
			Call.TIMEOUT = Long.parseLong(local_p4call_timeout);
		} catch (NumberFormatException nfe) {
		    SMDSystemLogger.exception("Cannot set the P4 Call timeout  with the following value " + local_p4call_timeout + ".", nfe);
		}
	}

	/**
	 * @param configuration
	 * @see com.sap.smd.api.IAgentContext#configure(com.sap.smd.api.IAgentConfiguration)
	 */
	public void configure(IAgentConfiguration configuration) throws RemoteException {

		Properties props = new Properties();
		String[] propertyNames = configuration.getPropertyNames();
		if (propertyNames != null) {
			for (int i = 0; i < propertyNames.length; i++) {
				String name = propertyNames[i];
				String value = configuration.getProperty(name);
				// Null values are skipped because Properties, as a Hashtable, rejects null values.
				if (value != null) {
					props.setProperty(name, value);
				}
			}
		}
		this.configure(props);
	}

	/**
	 * Search <code>start</code> for <code>target</code> or <code>target_&lt;version&gt;</code>
	 * and return the path of the highest version found.
	 * 
	 * @param target
	 * @param start
	 * @return String
	 */
	protected String searchFor(final String target, String start) {
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				return
				// the file or directory has the searched name
					file.getName().equals(target) ||
					// the file or directory has the searched name +
					// "_<version>"
					file.getName().startsWith(target + "_");
			}
		};

		File startFile = new File(start);
		File[] results = startFile.listFiles(filter);

		// if it is an file and if it is not found, it is ok.
		if (results == null) {
			// listFiles returns null when start is not a directory or cannot be read.
			return null;
		}

		String[] files = new String[results.length];
		for (int i = 0; i < files.length; i++)
			files[i] = results[i].getName();
		int idx = findMax(files);
		if (idx == -1)
			return null;
		// The path always uses '/', and directories get a trailing '/'.
		return results[idx].getAbsolutePath().replace(File.separatorChar, '/')
				+ (results[idx].isDirectory() ? "/" : "");
	}

	/**
	 * Find the max in an array of names with versions.<br>
	 * eg. findMax({"hello_1.0", "hello_2.0", "hello_3.0", "blab_1"}) returns 2.
	 * 
	 * @param content
	 * @return int
	 */
	protected int findMax(String content[]) {
		// Returns -1 only for an empty array; otherwise the index of the highest version, e.g. 2
		// for the example above, since {3,0} beats {1} on the first element.
		int maxIdx = -1;
		Object[] maxVersion = null;

		for (int i = 0; i < content.length; i++) {
			String filename = content[i];
			String version = "";
			// The version is everything after the first underscore, so "hello_1.0" gives "1.0". A
			// name without an underscore gives an empty version and an empty element array, which
			// is lower than any version.
			int idxVersion = filename.indexOf('_');
			if (idxVersion != -1)
				version = filename.substring(idxVersion + 1);
			Object[] filenameVersion = getVersionElements(version);

			if (maxVersion == null) {
				maxIdx = i;
				maxVersion = filenameVersion;
			} else {
				if (compareVersion(maxVersion, filenameVersion) < 0) {
					maxIdx = i;
					maxVersion = filenameVersion;
				}
			}
		}
		return (maxIdx);
	}

	/**
	 * Compares v1 with v2 element by element and returns the first non-zero result;
	 * if no compared element differs, the longer version is higher, else returns -1.
	 * 
	 * @param v1
	 * @param v2
	 * @return int
	 */
	private int compareVersion(Object[] v1, Object[] v2) {
		int result = -1;

		// Loops over the shorter length and stops at a null element. If every compared element is
		// equal, a longer v1 gives 1 and otherwise the result is -1, so in findMax the later of two
		// equal versions wins.
		for (int i = 0; i < v2.length && i < v1.length && v1[i] != null && v2[i] != null; i++) {
			result = ((Long) v1[i]).compareTo((Long) v2[i]);
			if (result != 0)
				return result;
		}
		return (v1.length > v2.length ? 1 : -1);
	}

	/**
	 * Converts a String like "1.0.4" to an Object[] containing three Longs
	 * ( 1, 0 and 4)
	 * 
	 * @param version
	 * @return Object[]
	 */
	private Object[] getVersionElements(String version) {

		// "1.0.4.jar" becomes "1.0.4" and then {1, 0, 4}. A non-numeric token stops parsing, and
		// that slot and any later ones stay null.
		if (version.endsWith(".jar")) {
			version = version.substring(0, version.length() - 4);
		}
		StringTokenizer t = new StringTokenizer(version, ".");
		Object[] result = new Object[t.countTokens()];
		String token;
		int cnt = 0;
		while (t.hasMoreTokens()) {
			token = t.nextToken();
			try {
				result[cnt++] = new Long(token);
			} catch (Exception e) {
				return (result);
			}
		}
		return (result);
	}

	public void offlineRemoveApplication(String name, String version) throws RemoteException {
		try {
			DeploymentManager.getInstance().removePlugin(name, version);
		} catch (DeploymentException deployex) {
			SMDSystemLogger.exception("Remove application failed.", deployex);
			throw new RemoteException("Remove application failed : " + deployex.getMessage());
		}
	}

	public IAgentStatus getRuntimeStatus() throws RemoteException {
		return SMDAgent.getRuntimeContext().mm_status;
	}

	public String[] getApplications() throws RemoteException {
		return DeploymentManager.getInstance().listPlugins();
	}

	public IManagingConnectionManipulator getConnectionSettings() throws RemoteException {
		return this.mm_conSettings;
	}

	public IApplicationInfo[] getApplicationInfo() throws RemoteException {
		return DeploymentManager.getInstance().getApplications();

	}
	public com.sap.smd.api.deploy.ApplicationInfo[] getApplicationInfos() throws RemoteException {
		IApplicationInfo []oldAppinfo= DeploymentManager.getInstance().getApplications();
		// A null list becomes an empty array. Each entry is copied into a new ApplicationInfo with
		// name, running version and versions only.
		if (oldAppinfo==null) return new com.sap.smd.api.deploy.ApplicationInfo[0]; 
		com.sap.smd.api.deploy.ApplicationInfo returnInfo[]=new com.sap.smd.api.deploy.ApplicationInfo[oldAppinfo.length];
		for(int i=0;i<oldAppinfo.length;i++) {
			IApplicationInfo applicationInfo=oldAppinfo[i];
			com.sap.smd.api.deploy.ApplicationInfo info=new com.sap.smd.api.deploy.ApplicationInfo();
			info.setName(applicationInfo.getName());
			info.setRunningVersion(applicationInfo.getRunningVersion());
			info.setVersions(applicationInfo.getVersions());
			returnInfo[i]=info;
		}
		return returnInfo;

	}

	public IRemoteService getService(String serviceName) throws RemoteException, ServiceNotFoundException,
			ServiceNotAvailableException {
		// The status is checked before the provider, so a stopped agent reports
		// ServiceNotAvailableException rather than RemoteException.
		if (SMDAgent.getRuntimeContext().mm_status != AgentStatus.STARTED) {
			throw new ServiceNotAvailableException("Agent not started");
		}
		// The provider read is the one on SMDAgeletsRuntimeContext; the SERVICE_PROVIDER field of
		// this class is not used here.
		if (SMDAgeletsRuntimeContext.SERVICE_PROVIDER == null) {
			throw new RemoteException("The agent runtime context is not ready.");
		}
		return SMDAgeletsRuntimeContext.SERVICE_PROVIDER.getService(serviceName);
	}

	public void offlineDeployApplication(IRemoteFile remreadfile) throws RemoteException {

		SMDSystemLogger.info("Deploying application:  " + remreadfile.getName());

		// Backup the current status
		AgentStatus oldStatus = SMDAgent.getRuntimeContext().mm_status;
		try {
			// Set the status to DEPLOYING
			if (oldStatus.equals(STOPPED)) {
				// The status changes only from STOPPED; the finally block restores the previous
				// status on success and on failure.
				SMDAgent.getRuntimeContext().mm_status = DEPLOYING_APP;
			}
		
			DeploymentManager.getInstance().installPlugin(remreadfile);
		} catch (DeploymentException e) {
			SMDSystemLogger.exception("Deploy application failed.", e);
			throw new RemoteException("Deploy application failed: " + e.getMessage());
		} finally {
			// Reset the old state
			SMDAgent.getRuntimeContext().mm_status = oldStatus;
		}
	}

	public void reconnect() throws RemoteException {
			
		// Mark the agent as reconnecting
		SMDAgent.getRuntimeContext().mm_status = RECONNECT; 

		// The status stays RECONNECT if this call throws.
		mm_connector.reconnect();

	}
	public void shutdown() throws RemoteException {
		// The runtime context is shut down before the connector.
		SMDAgent.getRuntimeContext().shutdown();
		mm_connector.shutdown();
	}

	public void offlineDeployApplicationConfiguration(IRemoteFile reader) throws RemoteException {
		if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("Deploying application configuration");
		AgentStatus oldStatus = SMDAgent.getRuntimeContext().mm_status;
		
		try{
			if (oldStatus.equals(STOPPED)) {
				SMDAgent.getRuntimeContext().mm_status = DEPLOYING_APP_CONF;
			}
	
			// Returning here still runs the finally block, so the status is restored.
			if (reader==null) {
				SMDSystemLogger.warning("offlineDeployApplicationConfiguration: null remote file provided");
				return;
			}
			try {
				DeploymentManager.getInstance().installAppConfiguration(reader);
			} catch (DeploymentException e) {
				SMDSystemLogger.exception("Deploy application configuration failed.", e);
				throw new RemoteException("Deploy application configuration failed: " + e.getMessage());
			}
		}
		finally{
			// Reset the old state
			SMDAgent.getRuntimeContext().mm_status = oldStatus;
		}
	}		
	
	public int getSupportedFeatures() throws RemoteException {
		return AgentFeature.ALL_FEATURES;
	}

	public Properties getExtendedInformation() throws RemoteException{
		return this.mm_extendedAgentInformationProperties;
	}

	public Serializable getExtendedPropertyInformation(String key) throws RemoteException {
		return (Serializable) this.mm_extendedAgentInformationProperties.get(key);
	}

	public void startApplications() throws RemoteException {
		SMDAgent.getRuntimeContext().startApplications();
	}

	public void stopApplications() throws RemoteException{
		SMDAgent.getRuntimeContext().stopApplications();
	}

}
