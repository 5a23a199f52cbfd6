/*
 * Static helpers for SLD registration code: status code constants, startup parameters read from
 * the JStartup framework, a managing-system key built from those parameters, GUID text, and date,
 * number and string conversions. Both formatDate methods share one SimpleDateFormat and lock it
 * during each call, because SimpleDateFormat is not thread-safe.
 */
package com.sap.smd.sld;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupGuid;
import com.sap.bc.proj.jstartup.JStartupGuidFactory;
import com.sap.lcr.api.cim.CIMUtil;
import com.sap.lcr.api.cimclient.LcrException;
import com.sap.sld.api.util.SAPModelUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SLDHelper {

    public static final int OPSTATUS_INITIAL = 0;
    public static final int OPSTATUS_NEWGUID = 1;    
    public static final int OPSTATUS_ACKNOWLEDGE = 2;    
    public static final int OPSTATUS_HANDSHAKE = 3;
    public static final int OPSTATUS_REGISTRATION = 4;    
    public static final int OPSTATUS_PSEUDO_ASSOCIATION = 0x80;
    public static final int OPSTATUS_HACK = 0x81;
    /**
     * Each failure code below has a bit inside this mask, e.g. 0x102 & 0xFF00 = 0x100, while every
     * success code up to 0x81 gives 0.
     */
    public static final int OPSTATUS_MASK_FAILURE = 0xFF00; 
	public static final int OPSTATUS_ACKNOWLEDGE_FAILED = 0x102;
	public static final int OPSTATUS_HANDSHAKE_FAILED = 0x103;
	public static final int OPSTATUS_REGISTRATION_FAILED = 0x104;


	public static final int OPSTATUS_UNKNOWN_HOST = 0x105;
	public static final int OPSTATUS_ACCESS_DENIED = 0x110;

	static SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	
	/**
	 * get local host name
	 */
	public static String getSAPLOCALHOST () {
		return JStartupFramework.getParam("SAPLOCALHOST");
	}			    
   
   
	public static String getSAPSYSTEMNAME ()  {
		return JStartupFramework.getParam("SAPSYSTEMNAME");
	}   
   
   
   
	public static String getJ2EEDBHOST ()  {
		return JStartupFramework.getParam("j2ee/dbhost");
	}   
   
   
	public static String computeManagingSystemKey() {
	     String SID = getSAPSYSTEMNAME();
	     // The host part comes from the database host parameter, not from SAPLOCALHOST; for SID
	     // "ABC" this gives "ABC.SystemHome." followed by the normalized host.
	     String SAPLocalHost = getJ2EEDBHOST();	     
		 String reg_home = "SystemHome";
         return SID + "." + reg_home + "." + SAPModelUtil.normalizeHostname(SAPLocalHost);
	}


   public static String generateGUID() {
      JStartupGuid guid = JStartupGuidFactory.newGuid();
      String GUID = guid.toString();
      // replace curly braces
      GUID = GUID.replace('{','(');
      // Curly braces in the GUID text become parentheses, so "{x}" turns into "(x)".
      GUID = GUID.replace('}',')');
      return GUID;
   } 
		
   public static String formatDate(long timestamp) {	 
	String result = null;	    
	// A negative timestamp returns null, while 0 is formatted as the epoch.
	if (timestamp >= 0) {
	   Date date = new Date(timestamp);
	   synchronized (formatter) { result = formatter.format(date); }
	}
    return result;
   } 
    
   public static String formatDate(String aDate) {
	String result = null;
	if (aDate != null) {
	   try {
		  Date date = CIMUtil.cimDateTime2Date(aDate);
		  synchronized (formatter) { result = formatter.format(date); }
	   } catch (LcrException e) {
		  // A CIM date string that cannot be parsed is returned unchanged rather than null.
		  result = aDate;
      }
	}
	return result;
   }   
    
    
   public static int convertToInt(String value) {
	// Null and non-numeric input both return -1, so a parsed value of -1 looks the same as a
	// failure.
	int result = -1;
	try {
	   if (value != null) {
          result = Integer.parseInt(value);
	   }
	} catch (NumberFormatException nfe) {
	   // not a number: keep -1
	}
	return result;
   } 

   public static boolean isEmpty(String value) {
	// A string of only spaces counts as not empty.
	if ((value == null) || 
	    (value.length() == 0)) {
	   return true;
	}
	return false;	
   }
}
