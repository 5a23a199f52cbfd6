package com.sap.smd.agent.connection.sld;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.agent.connection.sld.error.SLDConfigurationMissingException;
import com.sap.smd.agent.connection.sld.error.SLDCredentialsMissingException;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.util.profile.JstartupHostNameResolver;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * load the configuration to reach the SLD and save the info to avoid multiple
 * reading of the same info from the properties
 * @note  this class only provide the data to reach the SLD, but not the 
 * URL connection to the SLD.
 *
 */
public abstract class SLDConfigurationLoader {

    /**
     * keys of the SLD access credentials in the agent secure storage
     */
    public static final String SEC_SLD_PWD = "sld/pwd";
    public static final String SEC_SLD_USER = "sld/usr";
    
    /**
     * property by this key is the association guid of the agent and the smd
     */
    public static final String PROP_SLD_ASSOCIATION_GUID = "sld.association.guid";

    /**
     * last time the association has been tested with the checker
     */
    public static final String PROP_SLD_ASSOCATION_LAST_CREATION = "sld.association.last.creation";

    /**
     * according to the property, the http logger can be enabled
     */
    public static final String PROP_SLD_HTTP_LOGGER_DEBUG = "sld.httplog.debug";

    /**
     * the checker to update the status of the agent is running every xx minutes, this property indicate this waiting time
     */
    public static final String PROP_SLD_CHECK_WAKEUP_TIME = "sld.managing.checker.wakeup.time";
    
    /**
     * property for the wakeup time of the agent registration
     */
    public static final String PROP_SLD_REG_WAKEUP_TIME = "sld.reg.wakeup.time";

    /**
     * this property indicates the protocol for the request to the SLD (http vs https)
     */
    public static final String PROP_SLD_HOSTPROTOCOL = "sld.hostprotocol";
    
    /**
     * this property is the port of the remote http server to contact the SLD
     */
    public static final String PROP_SLD_HOST_PORT = "sld.hostport";
    
    /**
     * this property is the hostname of the remote http server to contact the SLD
     */
    public static final String PROP_SLD_HOSTNAME = "sld.hostname";
    
    /**
     * remote host which has an HTTP server running and run the sld
     */
    protected String mm_sldhost = null;
    protected String mm_sldport = null;
    protected String mm_sldprotocol = null;
    
    /**
     * enables the HTTP debug logger
     */
    protected boolean mm_enableHttpDebugLog = false;
    
    /**
     * 12 hours wake up time by default
     */
    protected int mm_sldRegwakeupTime = 43200000;

    /**
     * 60 minutes long timeout for connected mode
     */
    protected int mm_sldManagingCheckerwakeupTimeLong = 3600000; 
    /**
     * 15 minutes short timeout for disconnected mode
     */
    protected int mm_sldManagingCheckerwakeupTimeShort = 900000; 
    
    /**
     * manage the association with master smd once the agent is created in the SLD
     */
    protected String mm_sldAssocGUID = null;
    protected String mm_sldAssocLastTime = null;
   
    /**
     * the http user agent is mandatory for the http request
     */
    protected String mm_useragent = "Diagnostics Agent";
    
    /**
     * the basic config has been loaded? 
     */
    protected boolean mm_initConfigOk = false;
    
    /**
     * the listeners informed of configuration changes
     */
    private Vector mm_listeners = null; 
    
    protected String mm_url_display = null;
    /**
     * ctor load the configuration at construction
     */
    public SLDConfigurationLoader() {
        // init() runs before mm_listeners is created, so nothing reached from init may touch the
        // listener list. getSLDCredentials() is also called from here, so a subclass override runs
        // before that subclass's own fields are initialized.
        init();
        mm_listeners = new Vector();
    }
    
    /**
     * load the configuration from property and set the user agent name
     */
    private void init() {
        try {
            loadBasisProperties();
            initUserAgentName();
        }
        catch (SLDConfigurationMissingException e) {
            SMDSystemLogger.info("SLD configuration not found to register the agent, SLD Agent Registration is skipped.");
            if(SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug("SLD Configuration Missing", e);
            }
            // Fields assigned before the missing property keep their new values. For example, if
            // the port is missing, mm_sldhost is already set for this load.
            mm_initConfigOk = false;
        }
    }

    /**
     * load the data independent of the agent
     */
    private void loadBasisProperties() throws SLDConfigurationMissingException {
        
        Properties conf = SMDAgent.getRuntimeProperties();
        if(conf == null) {
            throw new SLDConfigurationMissingException("Agent Configuration missing. SLDReg init stopped.");
        }
        mm_sldhost = conf.getProperty(PROP_SLD_HOSTNAME);
        if(mm_sldhost == null) {
            throw new SLDConfigurationMissingException("Property " + PROP_SLD_HOSTNAME +" missing. SLDReg init stopped.");
        }
        mm_sldhost = mm_sldhost.trim();
        
        mm_sldport = conf.getProperty(PROP_SLD_HOST_PORT);
        if(mm_sldport == null) {
            throw new SLDConfigurationMissingException("Property " + PROP_SLD_HOST_PORT + " missing. SLDReg init stopped.");
        }
        mm_sldport = mm_sldport.trim();
        
        mm_sldprotocol = conf.getProperty(PROP_SLD_HOSTPROTOCOL);
        if(mm_sldprotocol == null) {
            throw new SLDConfigurationMissingException("Property " + PROP_SLD_HOSTPROTOCOL + " missing. SLDReg init stopped.");
        }
        mm_sldprotocol = mm_sldprotocol.trim();
        
        // If the property is absent, this default gives 3600000 ms (1 hour). The 43200000 field
        // value is kept only when the text does not parse, and on a reload the previous value is
        // kept instead.
        String wktime = conf.getProperty(PROP_SLD_REG_WAKEUP_TIME, "3600000");
        wktime = wktime.trim();
        

        /* read the user for the display string; missing credentials are ignored */
        String[]data = null;
        // Credentials are read here only to build the display string. If they are missing, the
        // display shows "n.a" and loading continues.
        try {
            data = getSLDCredentials();
            
        }
        catch(SLDCredentialsMissingException e){
    		
        }
        mm_url_display = (new StringBuffer()).append(mm_sldprotocol).append("://").append(mm_sldhost).append(":").append(mm_sldport).append("(user: ").append((data != null && data.length != 0)?data[0]:"n.a").append(")").toString();
		
        try {
            mm_sldRegwakeupTime = Integer.parseInt( wktime );
        }
        catch (NumberFormatException e) {
            SMDSystemLogger.exception(new StringBuffer().append("SLDConfigurationLoader: Cannot compute the sld reg timeout, use default value (").append(mm_sldRegwakeupTime).append(" ms).").toString(), e);
        }
        
        /* get the checker timeout to update the agent status in the sld 
         * split the packed information, which are in ms
         * the format is long_time | short_time
         */
        wktime = conf.getProperty(PROP_SLD_CHECK_WAKEUP_TIME, "3600000|900000");
        wktime = wktime.trim();
        // Example splits: "3600000|900000" gives long 3600000 and short 900000, while "600000"
        // gives 600000 for both.
        int ind = wktime.indexOf('|');
        try {
            if( ind != -1 ) {
                String long_ = wktime.substring(0,ind);
                String short_ = wktime.substring(ind+1);
                // If long parses but short fails, long keeps the new value and short keeps its
                // previous one. "|900000" fails on the empty long part.
                mm_sldManagingCheckerwakeupTimeLong = Integer.parseInt( long_ );
                mm_sldManagingCheckerwakeupTimeShort = Integer.parseInt( short_ );
            }
            else {
                mm_sldManagingCheckerwakeupTimeShort = Integer.parseInt( wktime );
                mm_sldManagingCheckerwakeupTimeLong = Integer.parseInt( wktime );
            }
        }
        catch(NumberFormatException e) {
            SMDSystemLogger.exception(new StringBuffer().append("SLDConfigurationLoader: Cannot compute the sld checker timeout, use default value (").append(mm_sldManagingCheckerwakeupTimeShort).append(").").toString(), e);
        }
        
        if(SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug((new StringBuffer()).append("SLDConfigurationLoader : Retrieve the sld properties : ")
            		.append( " " ).append( mm_sldprotocol )
            		.append("/").append(mm_sldhost)
            		.append("/").append(mm_sldport)
            		.append(" regFreq(ms): ").append(this.mm_sldRegwakeupTime)
            		.append(" checkFre(ms): (").append(this.mm_sldManagingCheckerwakeupTimeLong)
            		.append("|").append(this.mm_sldManagingCheckerwakeupTimeShort)
            		.append(").").toString());
        }
        
        // Only "true", in any letter case, turns the logger on. Any other value, or no value,
        // turns it off on every load.
        String debugLog = conf.getProperty(PROP_SLD_HTTP_LOGGER_DEBUG);
        if( debugLog != null) {
            if(debugLog.equalsIgnoreCase("true")) {
                mm_enableHttpDebugLog = true;
                if(SMDSystemLogger.canLog(100)) {
                    SMDSystemLogger.debug("SLDConfigurationLoader : HTTP logger enabled");
                }
            }
            else {
                mm_enableHttpDebugLog = false;
            }
        }
        else {
            mm_enableHttpDebugLog = false;
        }
        
        // This may be null when the property is absent, and it does not affect mm_initConfigOk.
        mm_sldAssocGUID = conf.getProperty(PROP_SLD_ASSOCIATION_GUID);
        // This is set only after host, port and protocol were all found.
        mm_initConfigOk = true;
    }
    
    private void initUserAgentName() {
        try {
            // Example: the canonical host name followed by "_" and the INSTANCE_NAME profile
            // parameter.
            mm_useragent = (new StringBuffer()).append(JstartupHostNameResolver.getAgentFQN(false).getCanonicalHostName()).append("_").append(JStartupFramework.getParam("INSTANCE_NAME")).toString();
        }
        catch(Exception e) {
            mm_useragent = "Diagnostics Agent";
            SMDSystemLogger.exception("SLDConfigurationLoader: Cannot set the user agent for http request", e);
            
        }
        catch(NoClassDefFoundError  e) {
        	// in case of unit tests, this class is not accessible
        	mm_useragent = "Diagnostics Agent_";
        }
    }
    
    /**
     * reload of the configuration
     */
    public void reloadSLDConf() {
        if(SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug("SLDConfigurationLoader : SLD configuration checked and reloaded.");
        }
        // Reloading does not call the listeners; notifyListenersForChanges() has to be called
        // separately.
        init();
    }
    
    /**
     * notify all listeners which are interested by the change of the configuration
     */
    protected void notifyListenersForChanges() {
        Iterator iter = mm_listeners.iterator();
        while(iter.hasNext()) {
            ISLDConfigurationListener listener = (ISLDConfigurationListener) iter.next();
            try {
                if(SMDSystemLogger.canLog(100)) {
                    SMDSystemLogger.debug(new StringBuffer().append("SLDConfigurationLoader : call listener ").append(listener).append(".").toString());
                }
                // An exception from one listener is logged and the remaining listeners are still
                // called. Errors are not caught here.
                listener.reloadSLDConfiguration( this );
            }
            catch(Exception e) {
                SMDSystemLogger.exception(
                        new StringBuffer().append("SLDConfigurationLoader: cannot ask the reload of ").append(listener.toString()).toString(), e);
            }
        }
    }
    
    /**
     * get the user credentials in the secure store
     * @return ( [0] = username ,  [1] = password )
     */
    protected String[] getSLDCredentials() throws SLDCredentialsMissingException {
        // Every call reads the secure store again, since nothing is cached.
        try {
            String slduser = SecureStorage.getAgentSecureStore().getStringValue(SEC_SLD_USER);
            if(slduser == null) {
                throw new SLDCredentialsMissingException("Property sld/user missing in secureStorage");
            }
            String sldpwd = SecureStorage.getAgentSecureStore().getStringValue(SEC_SLD_PWD);
            if (sldpwd == null) {
                throw new SLDCredentialsMissingException("Property " + SEC_SLD_PWD + " missing in secureStorage");
            }
            return new String[]{ slduser, sldpwd };
        }
        catch (Exception e) {
            throw new SLDCredentialsMissingException("Cannot read Agent Secure Storage", e);
        }
    }
    
    /**
     * tells whether the basic configuration has been loaded
     */
    public boolean isSLDConfigurationInitOk() {
        if(SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug(new StringBuffer().append("SLDConfigurationLoader:] sld configuration status : ").append((mm_initConfigOk)?"VALID":" INCORRECT").toString());
        }
        return mm_initConfigOk;
    }
    
    public String getSldAssocGUID() {
        return mm_sldAssocGUID;
    }
    
    /**
     * according to the connection mode (disconnected or connected), the checker is
     * more or less running
     */
    public int getSldManagingCheckerwakeupTime() {
        
        // The long interval is used only with a current managing URL connection and a connector
        // reporting CONNECTED. Every other case, including a null connector, gets the short
        // interval.
        if(ManagingConnectionManipulator.getCurrentURLConnection() != null && 
            SMDAgent.getConnector() != null && 
            SMDAgent.getConnector().getConnectionStatus().equals(ConnectionStatus.CONNECTED)) {
            
            if(SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug((new StringBuffer()).append("SLDConfigurationLoader : getSldManagingCheckerwakeupTime() ")
                    .append("return the long timeout ")
                    .append(mm_sldManagingCheckerwakeupTimeLong)
                    .append(".").toString());
            }
            
            return mm_sldManagingCheckerwakeupTimeLong;
        }
        if(SMDSystemLogger.canLog(100)) {
            SMDSystemLogger.debug((new StringBuffer()).append("SLDConfigurationLoader : getSldManagingCheckerwakeupTime() ")
                .append("return the short timeout ")
                .append(mm_sldManagingCheckerwakeupTimeShort)
                .append(".").toString());
        }
        return mm_sldManagingCheckerwakeupTimeShort;
    }
    
    public int getSldRegwakeupTime() {
        return mm_sldRegwakeupTime;
    }

    public boolean isEnableHttpDebugLog() {
        return mm_enableHttpDebugLog;
    }
    
    public String getSldhost() {
        return mm_sldhost;
    }

    public String getSldport() {
        return mm_sldport;
    }
    
    public String getSldprotocol() {
        return mm_sldprotocol;
    }

    /**
     * to be used in the error message of the Agent Browser
     */
    public String getUser() {
    	try {
    		// This returns null instead of throwing when the user or password is missing, or when
    		// the store cannot be read.
    		return (getSLDCredentials())[0];
    	}
    	catch(SLDCredentialsMissingException e) {
    		if(SMDSystemLogger.canLog(100)) {
                SMDSystemLogger.debug("Cannot retrieve sld user", e);
            }
    		return null;
    	}
    }
    
    public synchronized void addConfListener(ISLDConfigurationListener listener) {
        mm_listeners.add(listener);
    }
    
    /**
     * set the references to null and remove the listeners
     */
    protected void cleanup() {
        mm_sldhost = null;
        mm_sldport = null;
        mm_sldprotocol = null;
        mm_sldAssocGUID = null;
        mm_sldAssocLastTime = null;
        mm_useragent = null;
        // After this, mm_listeners is null, so addConfListener and notifyListenersForChanges throw
        // NullPointerException. The loader must not be used again.
        mm_listeners.clear();
        mm_listeners = null;
    }

    public String getUrl_display() {
		// This never returns null. It gives "" only while no load has reached the display string.
		return (mm_url_display == null)?"":mm_url_display;
	}
}
