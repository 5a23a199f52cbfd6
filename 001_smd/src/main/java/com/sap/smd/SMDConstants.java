package com.sap.smd;

/**
 * Defines constants used across different SMD artifacts.
 *
 */
public class SMDConstants {

    /**
     * These are compile-time constants, so other classes hold copies of the values, and a changed
     * value reaches them only after they are recompiled. The values are the keys themselves, so
     * changing a string, even by one letter, changes which entry is found.
     */
    public static final String KEY_SOLUTION_MANAGER_SERVER_NAME = "sap.solution.manager.server.name";

    public static final String KEY_SMDSERVER_HOST = "smdserver.host";

    public static final String KEY_SMDSERVER_PORT = "smdserver.port";

    /**
     * Keys in this group are slash-separated, unlike the dotted property names nearby.
     */
    public static final String SMD_AGENT_PASSWORD_KEY = "smd/agent/Password";

    /**
     * The current password key with "/old" appended; the user keys follow the same pattern.
     */
    public static final String SMD_AGENT_PASSWORD_KEY_OLD = "smd/agent/Password/old";

    public static final String SMD_AGENT_USER_KEY = "smd/agent/User";

    public static final String SMD_AGENT_USER_KEY_OLD = "smd/agent/User/old";

    /** Key for retrieving the certificate password. */
    public static final String SMD_AGENT_CERTIFICATE_PASS = "smd/agent/certificate/pass";
    
    /** Key for retrieving the agent's secret key.*/
    public static final String SMD_AGENT_SECRET_KEY = "smd/agent/secretkey";
    
    /** Key for retrieving the selected crypto algorithm.
     */
    public static final String SMD_AGENT_CRYPTO_ALGO = "smd/agent/crypto/algo"; 
    
    /** Parameter to enable/disable encryption.
     */    
    public static final String SMD_AGENT_IS_ENCRYPTION_SUPPORTED = "smd.agent.encryption.supported";
    
    /** Parameter to disable encryption.
     */    
    public static final String SMD_AGENT_DISABLE_ENCRYPTION = "smd.agent.disable.encryption";
    
    /** Parameter defining the encryption on the server side.
     */     
    public static final String SMD_SERVER_ENCRYPTION_DEFINITION = "smd.server.encryption.definition";    
    
    /** Key telling whether the SMD Agent uses encryption.
     */
    public static final String SMD_AGENT_USED_ENCRYPTION = "smd/agent/encryption/used";
    
    /** Key telling whether the SMD Agent supports encryption.
     */
    public static final String SMD_AGENT_ENCRYPTION_SUPPORTED = "smd/agent/encryption/supported";
    
    public static final String SMD_AGENT_CERTIFICATE = "SMDAgentCertificate";

    public static final String CONNECTION_SAP_ROUTER_PASS = "smd/agent/connection/saprouter/pass";

    public static final String SMDSERVER_JNDI_ADDRESS = "smdserver";

    public static final String CONNECTION_SCHEDULER_TIME_OUT = "smd.agent.connection.interval";

    public static final String CONNECTION_ENABLE_NAT = "smd.agent.connection.enableNAT";
    
    public static final String CONNECTION_ENABLE_NAT_P4SERV = "smd.agent.p4.server.enableNAT";
    
    public static final String CONNECTION_TRANSPORT_TYPE = "smd.agent.connection.transport";
    
    public static final String CONNECTION_TRANSPORT_TYPE_P4SERV = "smd.agent.p4.server.transport";
    
    public static final String CONNECTION_P4CALL_TIMEOUT = "smd.agent.p4.call.timeout";
    
    public static final String CONNECTION_PROXY_HOST = "smd.agent.connection.proxy.host";
    
    public static final String CONNECTION_PROXY_PORT = "smd.agent.connection.proxy.port";
    
    public static final String CONNECTION_URL = "smd.agent.connection.url";
    
    public static final String CONNECTION_P4_SERVER_AUTH_MODE = "smd.agent.p4server.AuthenticationMode";
    
    public static final String CONNECTION_P4_CLIENT_AUTH_MODE = "smd.agent.p4client.AuthenticationMode";

    public static final String REQUIRES_AUTH = "smdserver.connection.requiresAuthentication";

    public static final String CONNECTION_BY_SAP_ROUTER = "smd.agent.connection.saprouter";
    
    public static final String CONNECTION_P4_SERVER_SOCKET = "smd.agent.connection.serversocket";

    public static final String APPLICATION_CONFIGURATION_PATH = "applications.config";

    public static final String SYNCH_AGENT_APPLICATION = "smd.agent.application.synchronization";

    public static final String SMD_REPOSITORY_PATH_UPGRADER_REPORT = "upgrader";

    /**
     * Kept exactly as written; any other text names a different path.
     */
    public static final String SMD_REPOSITORY_PATH_MAINTENANCE = "maitenance";
    
    /**
     * Every internal key below starts with this prefix, so internal keys can be told apart by
     * their start.
     */
    public static final String KEY_INTERNAL_PREFIX = "internal.smd.";
    
    public static final String KEY_SMD_ARCHIVES = KEY_INTERNAL_PREFIX + "archives";
    
    public static final String KEY_SMD_PLUGIN = KEY_INTERNAL_PREFIX + "plugin";
    
    /**
     * Ends with '|', so a name follows directly: "internal.smd.config|" + "x" gives
     * "internal.smd.config|x".
     */
    public static final String KEY_SMD_CONFIG_PREFIX = KEY_INTERNAL_PREFIX + "config|";
    
    public static final String KEY_SMD_TASKS_MARKER = KEY_INTERNAL_PREFIX + "tasks";
    
    /**
     * Concatenated with a name and the suffix below, "internal.smd.task." + "t1" + ".deps" gives
     * "internal.smd.task.t1.deps".
     */
    public static final String KEY_SMD_TASK_PREFIX = KEY_INTERNAL_PREFIX + "task.";
    
    public static final String KEY_SMD_DEPENDENCE_TASKS_SUFFIX = ".deps";
    
    public static final String SMD_REPOSITORY_FILE_CURRENT_UPGRADER_REPORT = "current_report.upgrade";

    public static final String SMD_REPOSITORY_FILE_MAINTENANCE_MODE_CONFIG = "smd.mode.properties";
    
    public static final String KEY_SMD_MAINTENANCE_MODE_ENABLED = "maintenance.mode.enabled";

    public static final String DEFAULT_APP_CONFIG_NAME = "_Default_Configuration.properties";

    /**
     * Differs from AgentVersion.NOT_AVAILABLE, whose text is "0.0000"; the two are not
     * interchangeable.
     */
    public static final String NOT_AVAILABLE = "NOT_AVAILABLE";
    
    public static final String VERSION_NUMBER = "version";
    
    /**
     * Extended agent property for OS Information.
     */
    public static final String EXTENDED_AGENT_PROPERTY_OS_INFO = "os.info";
    
    /**
     * Extended agent property for JVM Information.
     */
    public static final String EXTENDED_AGENT_PROPERTY_JVM_INFO = "jvm.info";

    /**
     * Extended agent property for Instance Profile Name.
     */
    public static final String EXTENDED_AGENT_PROPERTY_INSTANCE_PROFILE_NAME = "instance.profile.name";

    
    /**
     * Extended agent property for disabling the synch feature.
     */
    public static final String EXTENDED_AGENT_PROPERTY_SYNC_FEATURE_DISABLE = "smd.agent.application.synchronization.disable";

    /**
     * Extended agent property for Keeping the archives, if set to true.
     */
    public static final String EXTENDED_AGENT_PROPERTY_KEEP_ORIGINAL_ARCHIVES = "smd.agent.application.keep.archives";
    
    /**
     * Extended agent property for storing the authentication method used by the agent.
     */
    public static final String EXTENDED_AGENT_PROPERTY_AUTHENTICATION_METHOD = "authentication-method";    
    
    
    /**
     * Extended agent property for storing the agent type.
     */
    public static final String EXTENDED_AGENT_PROPERTY_AGENT_TYPE = "agent.type";
    
   
    public static final String EXTENDED_AGENT_PROPERTY_SSL_PROVIDER_INFO = "ssl.provider.info";
    
    /**
     * Extended agent property for the Physical Host Fully Qualified Name.
     */
    public static final String EXTENDED_AGENT_PROPERTY_PHYSICALHOST_FQN = "agent.physocalhost.FQN";
    
    /**
     * Extended agent property for the Physical Host Name.
     */
    public static final String EXTENDED_AGENT_PROPERTY_PHYSICALHOST_NAME = "agent.physocalhost.name";
    
    
    /**
     * Extended agent property for the Physical Host IP Adress.
     */
    public static final String EXTENDED_AGENT_PROPERTY_PHYSICALHOST_IP = "agent.physocalhost.ip";
    
    
    
    /**
     * Extended agent property for the managing connection type.
     */
    public static final String EXTENDED_AGENT_PROPERTY_MANAGING_CON_TYPE = "agent.managing.connection.type";
    
    /** 
     * Property which contains the name of the security callback handler class.
     */
    public static final String CONTEXT_SECURITY_CALLBACK_HANDLER = "sap.security.callback.handler"; 
    
    /**
     * Certificate entity name for Server side and P4Server broker.
     */
    public final static String CERT_P4S_SERVER_BROKER = "p4s_server_cert";
    
    /**
     * Trusted CA entity name for Server side and P4Server broker.
     */
    public final static String TRUSTEDCA_P4S_SERVER_BROKER = "ca_p4s_";
    
    /**
     * Certificate entity name for Agent side and P4Client broker.
     */
    public final static String CERT_P4S_CLIENT_BROKER = "p4s_client_cert";
    
    /**
     * Trusted CA entity name for Agent side and P4Client broker.
     */
    public final static String TRUSTEDCA_P4S_CLIENT_BROKER = "ca_p4c_";

}
