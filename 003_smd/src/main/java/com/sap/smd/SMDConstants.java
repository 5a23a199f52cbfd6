package com.sap.smd;

/**
 * String keys for the registry, configuration properties, JNDI names and repository files.
 * Changing a value makes data stored under the old string unreachable.
 */
public class SMDConstants {
    /* Registry key for solution manager host name */
    public static final String KEY_SOLUTION_MANAGER_SERVER_NAME = "sap.solution.manager.server.name";

    /* Configuration property for the Solution manager server/gateway host */
    public static final String KEY_SMDSERVER_HOST = "smdserver.host";
    public static final String KEY_SMDSERVER_PORT = "smdserver.port";

    public static final String SMD_AGENT_PASSWORD_KEY = "smd/agent/Password";
    /**
     * Each _OLD key is the current key plus "/old".
     */
    public static final String SMD_AGENT_PASSWORD_KEY_OLD = "smd/agent/Password/old";

    public static final String SMD_AGENT_USER_KEY = "smd/agent/User";
    public static final String SMD_AGENT_USER_KEY_OLD = "smd/agent/User/old";

    // keys to connect to the managing server
    public static final String SMD_AGENT_CERTIFICATE_PASS = "smd/agent/certificate/pass";
    public static final String SMD_AGENT_SECRET_KEY = "smd/agent/secretkey";
    public static final String SMD_AGENT_CRYPTO_ALGO = "smd/agent/crypto/algo";

    /**
     * Dotted property key. The slash-separated SMD_AGENT_ENCRYPTION_SUPPORTED below is a different
     * key.
     */
    public static final String SMD_AGENT_IS_ENCRYPTION_SUPPORTED = "smd.agent.encryption.supported";
    // this property is used to disable a feature suported.
    public static final String SMD_AGENT_DISABLE_ENCRYPTION = "smd.agent.disable.encryption";
    public static final String SMD_SERVER_ENCRYPTION_DEFINITION = "smd.server.encryption.definition";

    // Used to select which encryption to apply
    public static final String SMD_AGENT_USED_ENCRYPTION = "smd/agent/encryption/used";
    // Encryptions supported by the agent
    public static final String SMD_AGENT_ENCRYPTION_SUPPORTED = "smd/agent/encryption/supported";

    public static final String SMD_AGENT_CERTIFICATE = "SMDAgentCertificate";

    /* SAP Router password used for managing agents that connect using SAP Router */
    public static final String CONNECTION_SAP_ROUTER_PASS = "smd/agent/connection/saprouter/pass";

    // the registry key to compute the jndi lookup address to retrieve the SMDServer (gateway) host
    public static final String SMDSERVER_JNDI_ADDRESS = "smdserver";

    /** Interval in which failed connections are retried. */
    public static final String CONNECTION_SCHEDULER_TIME_OUT = "smd.agent.connection.interval";

    /* Flag to enable/disable NAT */
    public static final String CONNECTION_ENABLE_NAT = "smd.agent.connection.enableNAT";
    /**
     * The P4SERV variants are keys of their own, separate from the agent connection keys above
     * them.
     */
    public static final String CONNECTION_ENABLE_NAT_P4SERV = "smd.agent.p4.server.enableNAT";

    /* Flag to enable/disable secured connection */
    public static final String CONNECTION_TRANSPORT_TYPE = "smd.agent.connection.transport";
    public static final String CONNECTION_TRANSPORT_TYPE_P4SERV = "smd.agent.p4.server.transport";

    // flag set to change the default p4 timeout during the remote call.
    public static final String CONNECTION_P4CALL_TIMEOUT = "smd.agent.p4.call.timeout";

    /* Proxy information */
    public static final String CONNECTION_PROXY_HOST = "smd.agent.connection.proxy.host";
    public static final String CONNECTION_PROXY_PORT = "smd.agent.connection.proxy.port";

    public static final String CONNECTION_URL = "smd.agent.connection.url";

    //Parameter used to configure the P4 server authentication mode
    public static final String CONNECTION_P4_SERVER_AUTH_MODE = "smd.agent.p4server.AuthenticationMode";
    //Parameter used to configure the P4 client authentication
    public static final String CONNECTION_P4_CLIENT_AUTH_MODE = "smd.agent.p4client.AuthenticationMode";

    //Flag to check if a SMDServer (gateway) requires authentication or not
    public static final String REQUIRES_AUTH = "smdserver.connection.requiresAuthentication";

    /* Decides if connection is to take place through a SAP Router */
    public static final String CONNECTION_BY_SAP_ROUTER = "smd.agent.connection.saprouter";
    public static final String CONNECTION_P4_SERVER_SOCKET = "smd.agent.connection.serversocket";

    /* The directory name where application synchronization configuration files are stored */
    public static final String APPLICATION_CONFIGURATION_PATH = "applications.config";
    //Property key to deactivate or activate explicity the synch feature.
    public static final String SYNCH_AGENT_APPLICATION = "smd.agent.application.synchronization";

    public static final String SMD_REPOSITORY_PATH_UPGRADER_REPORT = "upgrader";
    public static final String SMD_REPOSITORY_PATH_MAINTENANCE = "maitenance";

    /* Key and suffix constants related to reserved SMD different registry key */
    public static final String KEY_INTERNAL_PREFIX = "internal.smd.";
    /**
     * All keys in this group begin with KEY_INTERNAL_PREFIX, so a prefix test on it matches every
     * one of them.
     */
    public static final String KEY_SMD_ARCHIVES = "internal.smd.archives";
    public static final String KEY_SMD_PLUGIN = "internal.smd.plugin";
    /**
     * Ends in '|', so the text that follows stays apart from the prefix.
     */
    public static final String KEY_SMD_CONFIG_PREFIX = "internal.smd.config|";
    public static final String KEY_SMD_TASKS_MARKER = "internal.smd.tasks";
    /**
     * "internal.smd.tasks" has no dot after "task", so it does not start with this prefix, and a
     * prefix scan for tasks skips the marker.
     */
    public static final String KEY_SMD_TASK_PREFIX = "internal.smd.task.";
    public static final String KEY_SMD_DEPENDENCE_TASKS_SUFFIX = ".deps";

    public static final String SMD_REPOSITORY_FILE_CURRENT_UPGRADER_REPORT = "current_report.upgrade";
    public static final String SMD_REPOSITORY_FILE_MAINTENANCE_MODE_CONFIG = "smd.mode.properties";
    public static final String KEY_SMD_MAINTENANCE_MODE_ENABLED = "maintenance.mode.enabled";

    public static final String DEFAULT_APP_CONFIG_NAME = "_Default_Configuration.properties";

    public static final String NOT_AVAILABLE = "NOT_AVAILABLE";

    /* Optional extended registered information about the connecting agent
    * By SMD, a version number
    */
    public static final String VERSION_NUMBER = "version";
    public static final String EXTENDED_AGENT_PROPERTY_OS_INFO = "os.info";
    public static final String EXTENDED_AGENT_PROPERTY_JVM_INFO = "jvm.info";
    public static final String EXTENDED_AGENT_PROPERTY_INSTANCE_PROFILE_NAME = "instance.profile.name";
    /**
     * Starts with the SYNCH_AGENT_APPLICATION value plus ".disable", so a prefix match on that key
     * also matches this one.
     */
    public static final String EXTENDED_AGENT_PROPERTY_SYNC_FEATURE_DISABLE =
        "smd.agent.application.synchronization.disable";
    public static final String EXTENDED_AGENT_PROPERTY_KEEP_ORIGINAL_ARCHIVES = "smd.agent.application.keep.archives";

    //By SMD, the authentication method used to connect.
    public static final String EXTENDED_AGENT_PROPERTY_AUTHENTICATION_METHOD = "authentication-method";
    public static final String EXTENDED_AGENT_PROPERTY_AGENT_TYPE = "agent.type";
    public static final String EXTENDED_AGENT_PROPERTY_SSL_PROVIDER_INFO = "ssl.provider.info";

    /**
     * Keys are matched by their literal strings. The constant names and the literals are spelled
     * differently, and only the literals count.
     */
    public static final String EXTENDED_AGENT_PROPERTY_PHYSICALHOST_FQN = "agent.physocalhost.FQN";
    public static final String EXTENDED_AGENT_PROPERTY_PHYSICALHOST_NAME = "agent.physocalhost.name";
    public static final String EXTENDED_AGENT_PROPERTY_PHYSICALHOST_IP = "agent.physocalhost.ip";
    public static final String EXTENDED_AGENT_PROPERTY_MANAGING_CON_TYPE = "agent.managing.connection.type";

    /* Security keys for callback handler and certificates */
    public static final String CONTEXT_SECURITY_CALLBACK_HANDLER = "sap.security.callback.handler";
    public static final String CERT_P4S_SERVER_BROKER = "p4s_server_cert";
    /**
     * Server "ca_p4s_" and client "ca_p4c_" differ in one letter; both end in '_'.
     */
    public static final String TRUSTEDCA_P4S_SERVER_BROKER = "ca_p4s_";
    public static final String CERT_P4S_CLIENT_BROKER = "p4s_client_cert";
    public static final String TRUSTEDCA_P4S_CLIENT_BROKER = "ca_p4c_";

    public static final String EXTENDED_AGENT_PROPERTY_SAP_ROUTE = "smd.agent.sap.route.to.managing";

    /**
     * Distinct from SMDSERVER_JNDI_ADDRESS ("smdserver").
     */
    public static final String JNDI_SMDSERVER_NAME_INFO = "smdserver_info";

}
