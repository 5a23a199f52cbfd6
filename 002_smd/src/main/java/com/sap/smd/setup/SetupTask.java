/*
 * Base class for setup tasks: subclasses implement executeTasks, and callers usually run
 * checkPrerequisites first, which logs JVM and OS details, parses the command line into a
 * key/value map and rejects unsupported JVMs with code 900. Parameter getters read the map or the
 * raw argument array, so parseCMDLine must have run before index lookups. All output goes through
 * log, newLine and displayDatetime, which write to System.out and optionally to a second stream
 * set by setLogWriter; once redirectLoginAgentLogger is called, log goes to SMDPlugginLogger
 * instead. Static helpers map os.name and path.separator to the OS and family constants used by
 * the file helpers.
 */
package com.sap.smd.setup;

import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.agent.util.RunExec;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.log.SMDPlugginLogger;
import com.sap.smd.server.util.SecStoreUtils;
import com.sap.smd.util.SMDAgentVersionHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public abstract class SetupTask implements ISetupExitCode {

	/**
	 * When true, log sends text to SMDPlugginLogger.debug and skips both console and log writer;
	 * newLine and displayDatetime ignore this flag and still print.
	 */
	private boolean mm_redirectLogInAgentLogger=false;
  
  
	
	
	public static final int AIX_SYSTEM = 0;

  /**
   * constant indicating that the OS is IBM OS/400 family
   */
  public static final int OS400_SYSTEM = 1;

  /**
   * constant indicating that the OS is IBM OS/390 family
   */
  public static final int OS390_SYSTEM = 2;

  /**
   * constant indicating that the OS is IBM z/OS family
   */
  public static final int ZOS_SYSTEM = 3;
  /**
   * constant indicating that the OS is UNIX
   */
  public static final int UNIX_SYSTEM = 4;
  /**
   * constant indicating that the OS is LINUX
   */
  public static final int LINUX_SYSTEM = 5;
  /**
   * constant indicating that the OS is Windows
   */
  public static final int WINDOWS_SYSTEM = 6;
  /**
   * constant indicating that the OS is Windows Nt
   */
  public static final int WINNT_SYSTEM = 7;
  /**
   * constant indicating that the OS is Windows 2003
   */
  public static final int WIN2003_SYSTEM = 8;
  /**
   * constant indicating that the OS is Solaris
   */
  public static final int SOLARIS_SYSTEM = 9;
  /**
   * constant indicating that the OS is HP-UX
   */
  public static final int HPUX_SYSTEM = 10;
  /**
   * constant indicating that the OS is DOS
   */
  public static final int DOS_SYSTEM = 11;
  /**
   * constant indicating that the OS is OpenVMS
   */
  public static final int OPENVMS_SYSTEM = 12;
  /**
   * constant indicating that the OS is OS/2
   */
  public static final int OS2_SYSTEM = 13;
  /**
   * constant indicating that the OS is Netware
   */
  public static final int NETWARE_SYSTEM = 13;
  /**
   * constant indicating that the OS is an unknown OS
   */
  public static final int UNKNOWN_SYSTEM = 50;
  

  /**
   * constant indicating that the OS family is UNIX
   */
  public static final int UNIX_FAMILY = 0;

  /**
   * constant indicating that the OS family is Windows
   */
  public static final int WINDOWS_FAMILY = 1;
  
  
  /**
   * constant indicating that the OS familly is OS400
   */
  public static final int OS_400_FAMILY = 2;

  /**
   * constant indicating that the OS is unknown
   */
  public static final int UNKNOWN_FAMILY = 3;
  
  
  
  
  
  
  
  /**
   * Pattern gives year.month.day then 24-hour hour:minute:second, used only by displayDatetime.
   */
  private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss"); 


  /**
   * Raw array from the last parseCMDLine call; stays null until then, so getParameter(int) and
   * getParameters depend on that call.
   */
  private String[] arguments=null;
  /**
   * Holds trimmed key/value pairs from parseCMDLine plus untrimmed ones from addParameter; a
   * repeated key keeps the last value put.
   */
  private HashMap argsmap=new HashMap();
  
  /**
   * Set true at the start of parsing and cleared by any non-null argument with neither '=' nor
   * ':', which makes dumpParameters refuse to print unless told not to check.
   */
  private boolean argumentFormat_keypair=false;

  public abstract int executeTasks() throws Exception;
  
  public abstract int executeTasks(String[] arguments) throws Exception;

  
  /**
   * Optional mirror of console output; null means console only.
   */
  private PrintStream mm_sysoutLogWriter = null;
  
  
  public SetupTask() {
	  mm_redirectLogInAgentLogger=false;
  }
  
  
  /**
   * Returns 0 when the JVM passes checkJDK and 900 otherwise; arguments are parsed before the JVM
   * check, so parameters are available even on the 900 path. A failing agent version lookup is
   * logged as NOT_AVAILABLE rather than aborting.
   */
  public int checkPrerequisites(String[] arguments) {
	  newLine();
	  log("------- VM Properties ----------");
	  log(align("OS", 30) +": "+  System.getProperty("os.name"));
	  log(align("OS Version", 30) +": "+  System.getProperty("os.version"));
	  log(align("OS Architecture", 30) +": "+  System.getProperty("os.arch"));
	  log(align("OS data model", 30) +": "+  System.getProperty("sun.arch.data.model"));
	  log(align("Java Vendor", 30) +": "+  System.getProperty("java.vm.vendor"));
	  log(align("Java Home", 30) +": "+  System.getProperty("java.home"));
	  log(align("Java Version", 30) +": "+  System.getProperty("java.version"));
	  log(align("Java Classpath", 30) +": "+  System.getProperty("java.class.path"));
	  log(align("Java Runtime version", 30) +": "+  System.getProperty("java.runtime.version"));
	  log(align("Java Specfic. version", 30) +": "+  System.getProperty("java.specification.version"));
	  log(align("File Encoding", 30) +": "+  System.getProperty("file.encoding"));
	  log(align("HTTP Proxy", 30) +": "+  System.getProperty("proxyHost"));		
	  log(align("HTTP Proxy port", 30) +": "+  System.getProperty("proxyPort"));		
	  log(align("HTTP non Proxy hosts", 30) +": "+  System.getProperty("http.nonProxyHosts"));
	  newLine();
	  try {
		  log(align("smd class version:", 30)+ ": " + SMDAgentVersionHelper.getAgentVersionFromJarFile());
	  } catch (IOException e) {
		  log(align("smd class version:", 30)+ ": " + "NOT_AVAILABLE");
	  }
	  log("--------------------------------");
	  newLine();
	  log("Check Prerequisites:");
	  parseCMDLine(arguments);
	  
	  
	  // Example: specification version 1.6 on a VM whose name and vendor do not mention SAP fails
	  // both tests and returns 900.
	  if (checkJDK()==false) {
		  log("The current JDK version is not 1.4 or SAPVM 1.5+, so the setup task is aborted");
		  return 900;
	  } 

	  log("OK.");
	  newLine();
	  return 0;
  }
  
  /**
   * Runs chmod -R 750 for any OS not in the Windows family, including unknown ones; a failing
   * command is only logged, so callers continue.
   */
  protected void setFileAccessRightForUnix(File file) {
	  if (isOSFamily(WINDOWS_FAMILY)==false) {
		  // exec native UNIX command
		  RunExec ex=new RunExec("chmod", "chmod -R 750 " + file.getAbsolutePath());
		  try {
			  ex.execAndWaitFor();
			  log("File permissions assgined to folder "+file.getAbsolutePath());
		  } catch (Exception e) {
			  log("Cannot assign file permissions to folder "+file.getAbsolutePath(), e);
		  }
	  }	  
  }

  private boolean checkJDK() {
	  // Accepts a specification version of exactly "1.4", or any VM identified as SAP by name or
	  // vendor regardless of version.
	  return isJDK1_4() || isSAPVM5();
  }

  public static boolean isJDK1_4() {
	  // Missing property falls back to "1.0", which matches none of the version checks.
	  String version=System.getProperty("java.specification.version", "1.0");
	  return (version.trim().equalsIgnoreCase("1.4"));
  }
  

  public static boolean isJDK1_5() {
	  String version=System.getProperty("java.specification.version", "1.0");
	  return (version.trim().equalsIgnoreCase("1.5"));
  }

  
  public static boolean isJDK6() {
	  String version=System.getProperty("java.specification.version", "1.0");
	  return (version.trim().equalsIgnoreCase("1.6"));
  }
  
  
  /**
   * Matches "J9" anywhere in the VM name or in the java.fullversion property; absent properties
   * default to "na", which never matches.
   */
  public static boolean isIBMJVM_J9() {
	  String jvm_name=System.getProperty("java.vm.name", "na");
	  String jvm_fullversion=System.getProperty("java.fullversion", "na");
	  return (jvm_name.indexOf("J9")!=-1 || jvm_fullversion.indexOf("J9")!=-1);	  
  }

  
  public static boolean isSAPVM5() {
	  String jvm_name=System.getProperty("java.vm.name", "na");
	  String jvm_vendor=System.getProperty("java.vm.vendor", "na");
	  return (jvm_name.indexOf("SAP Java Server VM") !=-1 || jvm_vendor.indexOf("SAP")!=-1);
  }

  

  /**
   * Each non-null argument is split at its first '=', or at its first ':' when there is no '='.
   * Example: "host=a:b" gives host -> a:b, "port:8080" gives port -> 8080, "key=" is logged and
   * ignored, and "key= " (value length 1) is stored as key -> "". args must be non-null; null
   * entries are skipped without touching the format flag.
   */
  protected void parseCMDLine(String[] args) {
	  arguments=args;
	  argumentFormat_keypair=true;
	  for (int i=0; i<args.length; i++) {
		  String arg=args[i];
		  if (arg!=null) {
			  int ind=arg.indexOf("=");
			  if (ind==-1) {
				  ind=arg.indexOf(":");
			  }
			  if (ind!=-1) {
				  String key=arg.substring(0, ind);
				  String value=arg.substring(ind+1);
				  if (value.length() <=0) {
					  log("parameter '"+arg+"' ignored");
				  } else {
					  argsmap.put(key.trim(), value.trim());
				  }
			  } else {
				  argumentFormat_keypair=false;
			  }
		  }
	  }
  }

  /**
   * Stores the pair as given, without trimming, and overwrites any parsed value for the same key.
   */
  public void addParameter(String key, String value) {
	  argsmap.put(key, value);
  }
  
  /**
   * Indexes the raw array, not the map; an index at or past the end returns null even when
   * canBeNull is false, and only a null element triggers the exception. The index must be
   * non-negative.
   */
  public String getParameter(int index, boolean canBeNull) throws IllegalArgumentException {
	  if (index < arguments.length) {
		  String value=arguments[index];
		  if (value==null && canBeNull==false) {
			  throw new IllegalArgumentException("SAPInst parameter '"+index+"' is empty.");
		  }
		  return value;
	  } 
	  return null;
  }
  
    
  public String getParameterNotNull(String key)  throws IllegalArgumentException {
	  return getParameter(key, false);
  }
    
  
  /**
   * A missing key and a key mapped to null both count as empty.
   */
  public String getParameter(String key, boolean canBeNull)  throws IllegalArgumentException {
	  String value= (String)argsmap.get(key);
	  if (value==null && canBeNull==false) {
		  throw new IllegalArgumentException("SAPInst parameter '"+ key+"' is empty.");
	  }
	  return value;
  }
  
  public String[] getParameters() {
	  return arguments;
  }

  /**
   * Order follows HashMap iteration and is not stable between runs.
   */
  public String[] getParametersKey() {
	  String[] keys= new String[argsmap.size()];
	  argsmap.keySet().toArray(keys);
	  return keys;
  }
  
  /**
   * Right-pads with spaces up to max characters; "OS" with max 30 gains 28 spaces, and strings of
   * max length or longer come back unchanged.
   */
  protected String align(String base, int max) {
	  int size=base.length();
	  int diff=max - size;
	  if (diff >0) {
		  String align="";
		  for (int i=0; i<diff;i++) {
			  align+=" ";
		  }
		  return base+align;
	  }
	  return base;
  }

  public void dumpParameters() {
	  dumpParameters(false);
  }
  
  /**
   * Passing true dumps the map even when some argument was not key/value. Only keys named "pwd" or
   * "pass", compared ignoring case, have their values masked.
   */
  public void dumpParameters(boolean nocheck) {
	  if (nocheck==false && argumentFormat_keypair==false) {
		  log("WARNING: Cannot dump the input arguments if the argument format is not key=value.");
	  } else {
		  newLine();
		  log("------- Dump Input parameters ----------");
		  String[] keys=this.getParametersKey();
		  for (int i=0;i < keys.length; i++) {
			  String key=keys[i];
			  if (key.equalsIgnoreCase("pwd") || key.equalsIgnoreCase("pass")) {
				  log(align(key, 30) +": "+ "*****************");
			  } else {
				  log(align(key, 30) +": "+ getParameter(key, true));
			  }
		  }
		  log("------------------------------------");
		  newLine();
	  }
  }
  
  /**
   * DOS counts as Windows; OS/2, NetWare, OpenVMS, z/OS, OS/390 and unknown systems belong to no
   * family, so they return false for every family.
   */
  public static boolean isOSFamily(int family) {
	  int os = getOSVendor();
	  if (family == WINDOWS_FAMILY
			  && (os == WINNT_SYSTEM || os == WINDOWS_SYSTEM || os == WIN2003_SYSTEM || os == DOS_SYSTEM)) {
		  return true;
	  }
	  if (family == UNIX_FAMILY
			  && (os == AIX_SYSTEM || os == LINUX_SYSTEM || os == HPUX_SYSTEM || os == SOLARIS_SYSTEM || os == UNIX_SYSTEM)) {
		  return true;
	  }
	  if (family == OS_400_FAMILY && os == OS400_SYSTEM) {
		  return true;
	  }
	  
	  return false;
  }
  
  
  /**
   * Unix is tested first, then Windows, then OS/400; a vendor code in none of those gives
   * UNKNOWN_FAMILY.
   */
  public static int getOSFamily() {
	  if (isOSFamily(UNIX_FAMILY)) {
		  return UNIX_FAMILY;
	  } else if (isOSFamily(WINDOWS_FAMILY)) {
		  return WINDOWS_FAMILY;
	  } 
	  if (isOSFamily(OS_400_FAMILY)) {
		  return OS_400_FAMILY;
	  }
	  return UNKNOWN_FAMILY;
  }
  

  /**
   * Windows names are classed by substring: "Windows XP" contains "XP" and yields WINDOWS_SYSTEM,
   * while "Windows 2003" matches none of 95, 98, me or XP and yields WIN2003_SYSTEM. Other systems
   * are tested in a fixed order, so a ";" path separator becomes DOS before any later name test.
   * Any name with a ":" separator that lacks lowercase "mac" or ends in "x" is UNIX; the z/OS,
   * OS/390 and OS/400 tests are reached only when that check fails.
   */
  public static int getOSVendor() {
	  final String path_sep = System.getProperty("path.separator");
	  
	  final String os_vendor = System.getProperty("os.name");
	  boolean isWindows = os_vendor.indexOf("windows") > -1;
	  if (!isWindows)
		  isWindows = os_vendor.indexOf("Windows") > -1;
	  boolean is9x = false;
	  boolean isNT = false;
	  if (isWindows) {
		  is9x = os_vendor.indexOf("95") >= 0 || os_vendor.indexOf("98") >= 0
		          || os_vendor.indexOf("me") >= 0 || os_vendor.indexOf("XP") >= 0;

		  isNT = !is9x;
		  if (isNT) {
			  if (os_vendor.indexOf("2003") > -1) {
				  return WIN2003_SYSTEM;
			  } else {
				  return WINNT_SYSTEM;
			  }
		  } else {
			  return WINDOWS_SYSTEM;
		  }
	  } 
	  
	  if (os_vendor.indexOf("AIX") > -1) {
		  return AIX_SYSTEM;
	  } else if (os_vendor.indexOf("os/2") > -1) {
		  return OS2_SYSTEM;
	  } else if (os_vendor.indexOf("netware") > -1) {
		  return NETWARE_SYSTEM;
	  } else if (path_sep.equals(";")) {
		  return DOS_SYSTEM;
	  } else if (os_vendor.indexOf("openvms") > -1) {
		  return OPENVMS_SYSTEM;
	  } else if (os_vendor.indexOf("Linux") > -1) {
		  return LINUX_SYSTEM;
	  } else if (os_vendor.indexOf("HP-UX") > -1) {
		  return HPUX_SYSTEM;
	  } else if (os_vendor.indexOf("Solaris") > -1 || os_vendor.indexOf("SunOS") > -1) {
		  return SOLARIS_SYSTEM;
	  } else if (path_sep.equals(":") && (os_vendor.indexOf("mac") == -1 || os_vendor.endsWith("x"))) {
		  return UNIX_SYSTEM;
		  
	  }
	  else if (os_vendor.indexOf("z/os") > -1) {
		  return ZOS_SYSTEM;
	  }
	  else if (os_vendor.indexOf("os/390") > -1) {
		  return OS390_SYSTEM;
	  }
	  else if (os_vendor.indexOf("os/400") > -1) {
		  return OS400_SYSTEM;
	  }
	  else {
		  return UNKNOWN_SYSTEM;
	  }
	  
  }
  
  
  public void newLine() {
	  System.out.println();
	  if (mm_sysoutLogWriter!=null) {
		  mm_sysoutLogWriter.println();
	  }
  }
  
  
  public void log(String message) {
	  log(message, null);
  }

  public void displayDatetime() {
    String date = formatter.format(new Date());
    System.out.println(date);
    if (mm_sysoutLogWriter!=null) {
    	mm_sysoutLogWriter.println(date);
    }
 }

  
  public void redirectLoginAgentLogger() {
	  mm_redirectLogInAgentLogger=true;
  }
  
  /**
   * With an exception, the message is followed by two line breaks, "Exception: " and another
   * break, then the stack trace and a blank line on each active stream; in agent-logger mode the
   * same header and the throwable go to SMDPlugginLogger.debug.
   */
  public void log(String message, Throwable e) {
	  StringBuffer buffer=new StringBuffer();
	  buffer.append(message);
	  if (e!=null) {
		  buffer.append(SetupFileWriter.LBR);      
		  buffer.append(SetupFileWriter.LBR);      
		  buffer.append("Exception: ");
		  buffer.append(SetupFileWriter.LBR);
		  if (mm_redirectLogInAgentLogger) {
			  SMDPlugginLogger.debug(buffer.toString(), e);
		  } else {
			  System.out.println(buffer.toString());
			  e.printStackTrace(System.out);
			  System.out.println();
			  if (mm_sysoutLogWriter!=null) {
				  mm_sysoutLogWriter.println(buffer.toString());
				  e.printStackTrace(mm_sysoutLogWriter);
				  mm_sysoutLogWriter.println();
			  }
		  }
	  } else {
		  if (mm_redirectLogInAgentLogger) {
			  SMDPlugginLogger.debug(buffer.toString());
		  } else {
			  System.out.println(buffer.toString());
			  if (mm_sysoutLogWriter!=null) {
				  mm_sysoutLogWriter.println(buffer.toString());
			  }
		  }	  
		  
	  }
  }
  
  public void createDirectories(String dir) throws IOException {
     File targetDir=new File(dir);
	 createDirectories(targetDir);
  }
  
  /**
   * Returns at once when the path exists, even if it is a regular file; mkdirs returning false
   * becomes an IOException with the absolute path.
   */
  public void createDirectories(File targetDir) throws IOException {
	  if (targetDir.exists()) {
		  return;
	  }
	  if (targetDir.mkdirs()==false) {
		  throw new IOException("!! ERROR !! Cannot create directories "+ targetDir.getAbsolutePath()+", task cancelled.");
	  }
  }
  
  
  /**
   * The existing file is moved to a backup named: file.name.timestamp.bak
   * All existing .bak files in the parent directory are deleted first.
   */
  public void backupPreviousSettings(File file) throws IOException {
	  // remove old backup
	  File parentdir=file.getParentFile();
	  // Every ".bak" file in the parent is deleted, not only earlier backups of this file.
	  // Deleting before the move keeps the new backup from being removed.
	  if (parentdir.isDirectory()) {
		  File[] oldbak=parentdir.listFiles(new FileFilter() {
			  public boolean accept(File pathname) {
					return pathname.getName().endsWith(".bak");
			  }
		  });
		  for (int i=0;i < oldbak.length; i++) {
			  File remove=oldbak[i];
			  FileUtils.delete(remove);
		  }
	  }
	  // rename existing file (backup) 
	  if (file.exists()) {
		  // Example: agent.properties becomes agent.properties.<current millis>.bak in the same
		  // directory.
		  FileUtils.move(file.getAbsolutePath(), new File(file.getParentFile(), file.getName()+"."+System.currentTimeMillis()+".bak").getAbsolutePath());		  
	  }
  }


/**
 * Passing null stops mirroring; later output goes to the console only.
 */
public void setLogWriter(PrintStream sysoutLogWriter) {
	  mm_sysoutLogWriter=sysoutLogWriter;	  
}


/**
 * Opens the store at the output file's absolute path and inserts each property name, defaults
 * included, since propertyNames walks them too; a name with no value is stored with an empty
 * string.
 */
protected void createSecureStore(File output, Properties values) throws Exception {
	SecStoreFS SSFS = SecStoreUtils.getSecureStore(output.getAbsolutePath(), null);
	Enumeration propertyNames= values.propertyNames();
	while (propertyNames.hasMoreElements()) {
		String key= (String) propertyNames.nextElement();
		SSFS.insertPair(key, values.getProperty(key, ""));		
	}
	
}



  
  
}
