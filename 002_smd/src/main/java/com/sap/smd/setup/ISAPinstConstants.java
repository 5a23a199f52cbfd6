/*
 * Gathers the string constants that the diagnostics setup code shares. These are the reserved
 * values a new SID or instance number must not take, the names of files setup reads or writes,
 * property names written in NAME=value form, and the keys under which setup parameters are passed.
 * Every reserved SID is three upper-case letters, and every reserved instance number is a
 * two-digit string. Because this interface extends IFileDescriptor, the file descriptions are
 * reachable through it too. Several keys share a value, such as "type", "file", "pwd" and
 * "sapdir", so a lookup by any of them in the same parameter set finds the same entry.
 */
package com.sap.smd.setup;

/**
 * SAPinst constants 
 * used by Diagnostics module
 */
public interface ISAPinstConstants extends IFileDescriptor
{
	
	/*
	 * Forbidden parameters values 
	 */
	final static String [] SAPINST_SID_FORBIDDEN = {"ADD", "ALL", "AND", "ANY", "ASC",
		                              "COM", "DBA", "END", "EPS", "FOR",
	                                  "GID", "IBM", "INT", "KEY", "LOG",
	                                  "MON", "NIX", "NOT", "OFF", "OMS",
	                                  "RAW", "ROW", "SAP", "SET", "SGA",
	                                  "SHG", "SID", "UID", "VAR"};
	
	/*
	 * Forbidden instance numbers
	 */
	final static String [] SAPINST_INSTANCE_NUMBER_FORBIDDEN = {"43", "60", "89", "99"};

	/*
	 * SAP INSTALLATION INFO file
	 */
	final static String SAPINST_INSTALLATION_INFO_FILENAME ="installationinfo.properties";

	/*
	 * SMD properties file 
	 */
	final static String SAPINST_SMD_PROPERTIES_FILENAME ="smd.properties";
	/**
	 * A second file name for the SMD properties; nothing in this interface says which of the two
	 * names applies.
	 */
	final static String SAPINST_SMD_PROPERTIES_710_FILENAME ="smdagent.properties";
	
	/*
	 * Defaults profile for SMD
	 */
	final static String SAPINST_DEFAULT_PFL_FILENAME ="DEFAULT.PFL";

	/**
	 * Properties name as passed by SAPinst
	 */
	final static String SAPINST_SAPSYSTEM_PROP="SAPSYSTEM";
	/**
	 * Has the same value as SAPINST_PARAM_START_PROFILE_NAME further down, and
	 * SAPINST_SID_PROFILE_NAME likewise matches SAPINST_PARAM_SID_PROFILE_NAME.
	 */
	final static String SAPINST_START_PROFILE_NAME="startProfileName";
	final static String SAPINST_SID_PROFILE_NAME="sidProfileName";


	/**
	 * From here the names are upper case, unlike the camel-case parameter keys, so INSTDATE and
	 * instdate would be different properties.
	 */
	final static String SAPINST_INSTALLATION_DATE_PROP="INSTDATE";
	final static String SAPINST_OS_USER_HOME_PROP="USERHOME";
	final static String SAPINST_OS_USERNAME_PROP="USERNAME";

	/**
	 * These are the upper-case property forms of the profile names, distinct from the keys
	 * startProfileName and sidProfileName above.
	 */
	final static String SAPINST_SID_PROFILE_NAME_PROP="SID_PROFILE";
	final static String SAPINST_START_PROFILE_NAME_PROP="START_PROFILE";
	
	final static String SAPINST_DIR_PROFILE="DIR_PROFILE";

	final static String SAPINST_DIR_INSTANCE_PROP="DIR_INSTANCE";
	final static String SAPINST_INSTANCE_NAME="INSTANCE_NAME";
	final static String SAPINST_SAPSYSTEMNAME_PROP="SAPSYSTEMNAME";

	/**
	 * Joins a property name and its value, so an installation date line reads INSTDATE followed by
	 * = and then the date.
	 */
	final static String SAPINST_PROPERTY_SEPARATOR="=";

	/*
	 * Parameter keys
	 */
    final static String SAPINST_PARAM_INST_VERSION 		= "sapinst_version";
	/**
	 * These nw_ keys parallel the plain keys "sid" and "number" further down but are separate
	 * keys, so a value stored under one is not found under the other.
	 */
	final static String SAPINST_PARAM_NW_SID 			= "nw_sid";
	final static String SAPINST_PARAM_NW_INSTANCE_NUMBER= "nw_number";
	
	final static String SAPINST_PARAM_NW_INSTANCENAME_PREFIX="nw_prefix";
	final static String SAPINST_PARAM_NW_HOST="nw_host";
	final static String SAPINST_PARAM_NW_PHYSCIAL_HOST="nw_realhost";
	final static String SAPINST_PARAM_UNIQUE_AGENT_SUPPORT="supportUniqueHost";
	
    final static String SAPINST_PARAM_EXE_VERSION ="exeversion";
    final static String SAPINST_PARAM_JAVA_HOME ="javahome";
    final static String SAPINST_PARAM_SAP_DIR ="sapdir";
    /**
     * Has the key "realhost", distinct from "nw_realhost" in SAPINST_PARAM_NW_PHYSCIAL_HOST.
     */
    final static String SAPINST_PARAM_PHYSICAL_HOST="realhost";
    final static String SAPINST_PARAM_AGENT_HOST ="host";
    final static String SAPINST_PARAM_EXE_DIR ="exedir";
    final static String SAPINST_PARAM_SCRIPT_DIR ="scriptsdir";
    /**
     * Has the same value "sapdir" as SAPINST_PARAM_SAP_DIR, so both names address one parameter.
     */
    final static String SAPINST_PARAM_SAPDIR ="sapdir";
    
    final static String SAPINST_PARAM_HOST_TYPE_SELECTION="agentInstallHostType";
	final static String SAPINST_PARAM_OS_USER_NAME 		= "username";
	final static String SAPINST_PARAM_OS_USER_HOME 		= "userhome";
	
    final static String SAPINST_PARAM_START_PROFILE_NAME ="startProfileName";
    final static String SAPINST_PARAM_SID_PROFILE_NAME   ="sidProfileName";

	/**
	 * The key "pwd" is also the value of SAPINST_PARAM_CERT_PWD.
	 */
	final static String SAPINST_PARAM_PASSWORD 			= "pwd";
	final static String SAPINST_INSTALLATION_SCENARIO 	= "install_scenario";
	final static String SAPINST_PARAM_USER 				= "user";
	final static String SAPINST_PARAM_CON_PORT			= "port";
	final static String SAPINST_PARAM_CON_HOSTNAME		= "hostname";

	final static String SAPINST_PARAM_PROFILE_DIR		= "profiledir";
	final static String SAPINST_PARAM_INSTANCE_NUMBER	= "number";
	final static String SAPINST_PARAM_SID				= "sid";

	
	/**
	 * The key "file" is also the value of SAPINST_PARAM_CERT_IMPORT.
	 */
	final static String SAPINST_PARAM_INSTANCE_LIST_FILE = "file";
	final static String SAPINST_PARAM_INSTANCE_PREFIX 	 = "prefix";
	/**
	 * The key "type" is also the value of SAPINST_PARAM_DI_TYPE_SLD_CONF.
	 */
	final static String SAPINST_PARAM_INSTANCE_TYPE 	 = "type";
	
	final static String SAPINST_PARAM_SERVERNAME                  ="servername";
	final static String SAPINST_PARAM_SID_PROPOSAL 			  ="sid_selected";
	final static String SAPINST_PARAM_INSTANCE_NUMBER_PROPOSAL 	  ="number_selected";
	
	final static String SAPINST_PARAM_DI_TYPE_SLD_CONF    ="type";
	final static String SAPINST_PARAM_SLD_SKIP_CONFIG     ="skip";
	final static String SAPINST_PARAM_CONNECTION          ="connection";
	final static String SAPINST_PARAM_SSL_LIBS            ="ssl";
	
	final static String SAPINST_PARAM_SMDAGENT_TYPE="smdagentype";
		
    /**
     * This is a directory name rather than a parameter key, even though it sits among the keys.
     */
    final static String SAPINST_AGENT_ROOT_DIR_NAME    ="SMDAgent";
    final static String SAPINST_PARAM_OS_UNICODE        ="os_unicode";
	final static String SAPINST_PARAM_EXE_PLATFORM      ="exe_platform";
	final static String SAPINST_PARAM_SAPJVM_VERSION    ="sapjvm_version";
	final static String SAPINST_PARAM_USE_SAPJVM        ="runsOnSAPJVM"; 
	
	final static String SAPINST_PARAM_HTTP_PROXY_HOST="httpproxy_host";
	final static String SAPINST_PARAM_HTTP_PROXY_PORT="httpproxy_port";
	final static String SAPINST_PARAM_SAP_ROUTER     ="route";
	final static String SAPINST_PARAM_SAP_ROUTER_PASS="pass";
	
	final static String SAPINST_PARAM_CERT_OPERATION  ="operation";
	final static String SAPINST_PARAM_CERT_ALIAS      ="alias";
	final static String SAPINST_PARAM_CERT_IMPORT     ="file";
	final static String SAPINST_PARAM_CERT_PWD        ="pwd";
	final static String SAPINST_PARAM_CERT_CATYPE     ="ca_type";
	final static String SAPINST_PARAM_CERT_IMTYPE     ="import_type";
	
	/**
	 * These keys carry the SMDSETUP_ prefix instead of SAPINST_, but they live in the same
	 * namespace of plain string keys.
	 */
	final static String SMDSETUP_PARAM_EM_HOST    ="emhost";  
	final static String SMDSETUP_PARAM_EM_PORT    ="emport";
	final static String SMDSETUP_PARAM_EM_HOST_ENABLE="state";
	final static String SMDSETUP_PARAM_EM_HOST_PROFILE="template";

	final static String SAPINST_PARAM_OS_BITS="osBits";
}
