/*
 * Defines integer result codes for setup operations, with 0 for success and -1 for an unexpected
 * error. Because this interface extends ISAPinstConstants, and through it IFileDescriptor, every
 * setup constant is reachable from this one type. The values are not unique: 30 is both
 * EC_PORT_NOT_CONSISTENT and EC_DI_P4_CONNECT_FAIL, and the unique-host results reuse 0 to 5. A
 * bare number therefore cannot tell these cases apart without the operation that returned it.
 */
package com.sap.smd.setup;

/**
 * Setup exit code
 *
 */
public interface ISetupExitCode extends ISAPinstConstants
{
	final static int EC_OPERATION_SUCCEEDED   			 =0;
	/**
	 * Shares the value 30 with EC_DI_P4_CONNECT_FAIL.
	 */
	final static int EC_PORT_NOT_CONSISTENT   			 =30;
	/**
	 * The codes from 2 to 16 run without gaps, and no constant has the value 1.
	 */
	final static int EC_SERVER_NOT_AVAILABLE  			 =2;
	final static int EC_IO_EXCEPTION          			 =3;
	final static int EC_ENVIRONMENT_CREATION_FAILED      =4;
	final static int EC_JNDI_CREATION_FAILED             =5;
	final static int EC_USER_PWD_NOTCORRECT              =6;
	final static int EC_P4CONNECTION_FAILED              =7;
	final static int EC_PARAMETERS_FAILED	             =8;
	final static int EC_SMD_REGISTRATION_FAILED	 	     =9;
	final static int EC_USER_ROLE_NOT_CORRECT 		 	 =10;
	final static int EC_LMSERVICE_OR_MAINTENANCEMODE     =11;
	final static int EC_J2EE_REGISTRATION_FAILED         =12;
	final static int EC_SECSTORE_CREATION_FAILED 	     =13;
	final static int EC_SECSTORE_INSERT_FAILED 			 =14;
	final static int EC_SECSTORE_GENERATION_FAILED 		 =15;
	final static int EC_SLDCONNECTION_FAILED 			 =16;
	
	/**
	 * This code sits far apart from the other failure codes, at 900.
	 */
	final static int EC_JDK_VERSION_NOT_1_4              =900;
	
	final static int EC_UNKNOWN_ERROR_RAISED             =-1;
	
	/*
	 * Unique host check results
	 */
	final static int EC_UNIQUEHOST_NOUI                  =0;
	/**
	 * The six results come in pairs: even values are NOUI and odd values are UI. Each pair moves
	 * up by 2 for the PH and VH forms, so EC_UNIQUEHOST_UI_VH is 4 + 1 = 5.
	 */
	final static int EC_UNIQUEHOST_UI                    =1;
	final static int EC_UNIQUEHOST_NOUI_PH               =2;
	final static int EC_UNIQUEHOST_UI_PH                 =3;
	final static int EC_UNIQUEHOST_NOUI_VH               =4;
	final static int EC_UNIQUEHOST_UI_VH                 =5;
	
	/**
	 * SID not availabel
	 */
	final static int EC_SID_NOTFREE						       =17;
	/**
	 * InstanceNumber not availabel
	 */
	final static int EC_INSTANCE_NUMBER_NOTFREE				   =18;
	/**
	 * SID forbidden (SAPINST_SID_FORBIDDEN)
	 */
	final static int EC_SID_FORBIDDEN					       =19;
	/**
	 * Instance forbidden (SAPINST_INSTANCE_NUMBER_FORBIDDEN)
	 */
	final static int EC_INSTANCE_NUMBER_FORBIDDEN			   =20;
	/**
	 * SID format not respected
	 */
	final static int EC_SID_VALID                            =21;
	/**
	 * InstanceNumber format not respected
	 */
	final static int EC_INSTANCE_NUMBER_VALID                =22;
	/**
	 * SID reserved for instance installation
	 */
	final static int EC_SID_RESERVED_FOR_INSTANCE_INSTALLATION=23;
	/**
	 * InstanceNumber reserved for instance installation
	 */
	final static int EC_INSTANCE_NUMBER_RESERVED_FOR_INSTANCE_INSTALLATION=24;
	/**
	 * SID SMD installation conflict
	 */
	final static int EC_SID_NOT_COMPATIBLE_SMD_AGENT         =25;
	/**
	 * These codes continue the validation block from 25 to 27; 28 and 29 are unassigned, and the
	 * next code is 30.
	 */
	final static int EC_SID_NOT_COMPATIBLE_SMD_AGENT_EXE     =26;
	final static int EC_AGENT_ALREADY_INSTALLED_ON_HOST      =27;
	
	/**
	 * DI13 connection error
	 */
    final static int EC_DI_P4_CONNECT_FAIL                   =30;
	
	/**
	 * CIM model diffrent between DI13 and 710
	 */
    final static int EC_CIM_MODEL_VERSION_NOT_COMPATIBLE     =31;
    

    /**
	 * Hostname Resolution Failure
	 */
    final static int EC_HOSTNAME_RESOLUTION_ERROR            =50;
	/**
	 * Codes 50 to 55 form a separate block that covers host-name resolution, the SLD checks and
	 * the router test.
	 */
	final static int EC_CHECK_SLDSERVER_REACHABLE            =51;
	final static int EC_CHECK_SLD_STARTED                    =52;
	final static int EC_CHECK_SLD_USER_VALID                 =53;
	final static int EC_CHECK_SLD_SAP_MODEL_LOADED           =54;
	final static int EC_SAP_ROUTER_TEST_FAILED               =55;
}
