/*
 * Loads a key=value file that describes one or more agent processes, keeps each process's settings
 * in a sorted map keyed by the text before the first dot of each key, and writes the map back in
 * the same layout. Construction reads the file at once and then picks the entry whose key equals
 * the lowercased name of the agent's working directory. Every public getter, setter and list
 * method acts on that single entry. Saving first prunes old backups and writes a new timestamped
 * one, then rewrites the whole file while holding a lock file, so writers that use the same lock
 * take turns.
 */
package com.sap.smd.util;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.log.SMDSystemLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class contains the SMD Agent properties that are necessary to start the SMD agent.<br>
 * All these properties are saved on a smdproperty File
 * 
 */
public class SMDAgentInstanceProperties {

	private static String PARAM_CLASSPATH 		= "-classpath";
	private static String PARAM_CP 				= "-cp";
	private static String PARAM_FULLVERSION 	= "-fullversion";
	private static String PARAM_VERSION 		= "-version";
	private static String PARAM_CLIENT 			= "-client";
	private static String PARAM_DEBUG 			= "-debug";
	/**
	 * Options rejected by addJavaParameter. The check is a substring test, so an option such as
	 * "-debugger" is refused because it contains "-debug".
	 */
	private static String PARAMS_FORBIDDEN[] = 
		new String[]{
				PARAM_CLASSPATH,
				PARAM_CP,
				PARAM_FULLVERSION,
				PARAM_VERSION,
				PARAM_CLIENT,
				PARAM_DEBUG
				};

	/**
	 * Option-name strings exposed to callers. The forbidden check in addJavaParameter consults
	 * only PARAMS_FORBIDDEN, not any of these.
	 */
	public static  String PARAM_SHOWVERSION = "-showversion";
	public static  String PARAM_VERBOSE_GC = "-verbose:gc";
	public static  String PARAM_VERBOSE_CLASS = "-verbose:class";
	public static  String PARAM_VERBOSE_JNI = "-verbose:jni";
	
	public static  String PARAM_EXT_NO_CLASS_GC = "-Xnoclassgc";
	public static  String PARAM_EXT_INCREMENTAL_GC = "Xincgc";
	public static  String PARAM_EXT_CONCURENT_GC = "+UseConcMarkSweepGC";
	
	public static  String PARAM_EXT_HEAP_USAGE_TIME = "XX:+PrintHeapUsageOverTime";
	public static  String PARAM_EXT_CLASSUNLOADING = "XX:+ClassUnloading";
	public static  String PARAM_EXT_DISABLE_EXPLICIT_GC = "XX:+DisableExplicitGC";
	public static  String PARAM_EXT_DISPLAY_VM_OUTPUT = "XX:+DisplayVMOutput";
	public static  String PARAM_EXT_PARALLEL_GC_VERBOSE = "XX:+ParallelGCVerbose";
	public static  String PARAM_EXT_PRINT_GC = "XX:+PrintGC";
	public static  String PARAM_EXT_PRINT_GC_DETAILS = "XX:+PrintGCDetails";
	public static  String PARAM_EXT_PRINT_GC_TIMESTAMPS = "XX:+PrintGCTimeStamps";
	public static  String PARAM_EXT_PRINT_VM_OPTIONS = "XX:+PrintVMOptions";
	public static  String PARAM_EXT_SHOW_MESSAGE_BOX_ON_ERROR = "XX:+ShowMessageBoxOnError";
	public static  String PARAM_EXT_USE_PARALLE_GC = "XX:+UseParallelGC";	
	
	public static  String PARAM_MAX_JAVA_STACK_SIZE = "-Xss";
	public static  String PARAM_INITIAL_HEAP_SIZE = "-Xms";
	public static  String PARAM_YOUNG_SIZE = "-Xmn";
	public static  String PARAM_MAX_HEAP_SIZE = "-Xmx";
	
	public static  String PARAM_MAX_NEW_SIZE = "-XX:MaxNewSize";
	public static  String PARAM_MAX_PERM_SIZE = "-XX:MaxPermSize";
	public static  String PARAM_INITIAL_NEW_SIZE = "-XX:NewSize";
	public static  String PARAM_INITIAL_PERM_SIZE = "-XX:PermSize";
	
	/**
	 * Path used for both reading and writing. Backup names ("<name>_<millis>.bak") and the lock
	 * file ("<name>_lock") are built beside it from its name.
	 */
	private File mm_smdproperties_file;
	/**
	 * Maps the process id (the key text before the first dot) to its settings. Because it is a
	 * TreeMap, saveFile writes the processes in ascending key order.
	 */
	private TreeMap smdAgentProcesses = null;
	
	/**
	 * Entry for the running agent, chosen at the end of loadFile. Every instance-level accessor
	 * below dereferences it.
	 */
	private SMDAgentProcess currentProcessConf = null;
	
	public SMDAgentInstanceProperties() throws IOException {
		this(null);
	}

	/**
	 * A null argument means the path is taken from the startup parameter. An IOException is raised
	 * if no file is found, if the file does not exist, or if it has no entry for the current
	 * process.
	 */
	public SMDAgentInstanceProperties(File smdproperties_file) throws IOException {
		
		if (smdproperties_file == null)
			smdproperties_file = getSMDProperyFile();
		if (smdproperties_file == null)
			throw new IOException("Cannot locate smd instance properties file");

		mm_smdproperties_file = smdproperties_file;
		smdAgentProcesses = new TreeMap();
		loadFile();
	}

	/**
	 * Deletes old backup files starting with the given prefix and ending with ".bak", newest first order;
	 * the two newest are kept only when there are at least four.
	 */
	private void cleanHistory(File dir, final String prefix) {
		File list[] = dir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && name.endsWith(".bak");
			}});
		
		// With zero or one backup nothing is deleted. With two or three, all are deleted. With
		// four or more, the two newest survive: for five files, indexes 2 to 4 are removed. A new
		// backup is created only after this pruning.
		if (list.length>1){
			// Sorts newest first by modification time, so the files kept from index 0 are the most
			// recent.
			Arrays.sort(list, new Comparator(){
				public int compare(Object o1, Object o2) {
					if (((File)o1).lastModified()>((File)o2).lastModified())
						return -1;
					else if (((File)o1).lastModified()<((File)o2).lastModified())
						return 1;
					else return 0;
				}});
			int index = 0;
			if (list.length>=4){
				index = 2;
			}
			for (int i = index; i < list.length; i++) {
				File file = list[i];
				file.delete();
			}
		}
		
		
	}

	public void saveFile() throws IOException {
		saveFile(true);
	}
	
	/**
	 * Declared synchronized because the retry loop calls wait(), which needs this object's
	 * monitor. The monitor is released while waiting.
	 */
	public synchronized void saveFile(boolean backup_version) throws IOException {
		boolean isBackup = false;
		File backup = null;
		try{
			// The prefix "<name>_" matches the backups made below; the lock file does not end in
			// ".bak", so it is never pruned.
			cleanHistory(mm_smdproperties_file.getParentFile(), mm_smdproperties_file.getName()+"_");
			if (mm_smdproperties_file.exists() && backup_version ) {
				backup = new File(mm_smdproperties_file.getParent(), mm_smdproperties_file.getName()
						+ "_" + System.currentTimeMillis() + ".bak");
				FileUtils.copy(mm_smdproperties_file, backup);
				isBackup = true;
			}
		}catch (Exception error) {
			SMDSystemLogger.debug("Cannot remove process backup sequence of "+ mm_smdproperties_file.getAbsolutePath() , error);
		}
		
		
		
		

		FileOutputStream stream = null;
		
		String date = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z").format(new Date());
		InputStream jarstream = null;
		File lock = new File(mm_smdproperties_file.getParentFile(),mm_smdproperties_file.getName()+"_lock");
		int count = 0;
		// Each retry waits between 2500 and 2649 ms. The random part staggers writers that start
		// at the same time. Sixty retries add up to roughly two and a half minutes before the
		// process exits.
		int waitTime = 2500+(int)(Math.random()*150);
		// wait until no other writer holds the lock file, exit after 60 attempts
		while (!lock.createNewFile()){
			try {
				wait(waitTime);
			} catch (InterruptedException error) {
				SMDSystemLogger.exception("Error during wait time to obtain lock file of "+mm_smdproperties_file.getName() , error);
				// The JVM is terminated instead of throwing, so callers never see an exception
				// from a lock that cannot be obtained.
				System.exit(-11112);
			}
			if (++count>60){
				SMDSystemLogger.error("Cannot obtain lock file of "+mm_smdproperties_file.getName()+" after 60 requests");
				System.exit(-11112);
			}
		}
		SMDSystemLogger.info("File lock obtained on file "+mm_smdproperties_file.getName());
		try {
			//saving correct version information
			String version = "n.a";
			// Properties can parse the manifest's "Key: value" lines because ':' is also a
			// separator for it. If the resource is missing the version stays "n.a"; if the key is
			// missing it becomes "not found".
			jarstream = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
			if (jarstream != null) {
				Properties manifest = new Properties();
				manifest.load(jarstream);
				version = manifest.getProperty("Implementation-Version", "not found");
			}
			// Opened without append, so the file is truncated and rebuilt from the in-memory map.
			// Comments or unknown keys that were read in are not preserved.
			stream = new FileOutputStream(mm_smdproperties_file, false);
			PrintWriter writer = new PrintWriter(stream);
			writer
			.println("#----------------------------------------------------------------------------------");
			writer.println("#SMD agent instance properties, File generated by SMD Patch Installer.");
			writer.println();
			writer.println("#Last Modification: "+date+".");
			writer.println("#SMD Patch Installer version: "+version);
			if (isBackup) {
				writer.println("#Backup file: " + backup.getAbsolutePath());
			}
			writer
			.println("#----------------------------------------------------------------------------------");
			writer.println();

			Iterator keys = smdAgentProcesses.keySet().iterator();
			while (keys.hasNext()) {
				String processname = (String) keys.next();
				SMDAgentProcess process_conf = (SMDAgentProcess) smdAgentProcesses.get(processname);
				writer.println("# diagnostics Agent process settings of '" + processname + "' #");
				writer.println();
				writer.println(processname + ".Id=" + process_conf.mm_id);
				writer.println(processname + ".name=" + process_conf.mm_procesName);
				writer.println(processname + ".type=" + process_conf.mm_instanceType);
				writer.println(processname + ".rootPath=" + process_conf.mm_rootPath);
				writer.println();
				// isWorker and LoadBalanceRestricted are written only for agent type "710". For
				// any other type, values loaded for these keys are dropped on the next save.
				String agent_type = JStartupFramework.getParam("smd/agent/type");
				if ("710".equalsIgnoreCase(agent_type)) {
					writer.println(processname + ".isWorker=" + process_conf.mm_isWorker);
					writer.println(processname + ".LoadBalanceRestricted=" + process_conf.mm_isLoadBalancerestricted);
					writer.println();
				}					
				writer.println(processname + ".shutdownMethod=" + process_conf.mm_shutdownMethod);
				writer.println(processname + ".ShutdownTimeout=" + process_conf.mm_shutdownTimeout);
				// Parameters are joined with single spaces. loadFile splits on spaces again, so
				// the round trip stays stable as long as no token contains a space.
				writer.println(processname + ".parameters=" + process_conf.getGenericParameters(process_conf.mm_parameters));
				writer.println();
				writer.println(processname + ".Debuggable=" + ((process_conf.mm_debuggable) ? "yes" : "no"));
				writer.println(processname + ".DebugMode=" + ((process_conf.mm_debugMode) ? "yes" : "no"));
				writer.println(processname + ".DebugPort=" + process_conf.mm_debugport);
				writer.println();
				writer.println(processname + ".mainClass=" + process_conf.mm_mainClass);
				writer.println(processname + ".classPath=" + process_conf.getClasspaths());
				writer.println(processname + ".javaParameters=" + process_conf.getGenericParameters(process_conf.mm_javaParameters));
				writer.println();
				writer.println("#end");
				writer.println();
				// Flushing after each process pushes the buffered text to the stream, because the
				// PrintWriter itself is never closed.
				writer.flush();
			}
		} finally {
			if (stream != null)
				stream.close();
			if (jarstream != null)
				jarstream.close();
			// The lock is deleted even when writing fails, so other writers are not blocked by an
			// abandoned lock file.
			if (lock!=null)
				lock.delete();
		}
	}

	private void loadFile() throws IOException {
		if (!mm_smdproperties_file.exists())
			throw new IOException("File '" + mm_smdproperties_file.getAbsolutePath()+ "' not found");

		File file = mm_smdproperties_file;
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			BufferedReader in = new BufferedReader(reader);
			String line;
			while ((line = in.readLine()) != null) {
				int pos = line.indexOf('=');
				// Lines without '=' are skipped. This covers the header comments written by
				// saveFile and blank lines.
				if (pos == -1)
					continue;
				String propertyName = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				// An empty value leaves the field at its SMDAgentProcess default.
				if (value == null || value.length() == 0)
					continue;
				int index = propertyName.indexOf(".");
				if (index==-1)
					continue;
				// For "smdagent.DebugPort=50021" the process id is "smdagent". A map entry with
				// default values is created the first time an id is seen.
				String process_id = propertyName.substring(0, index);
				SMDAgentProcess p = (SMDAgentProcess) smdAgentProcesses.get(process_id);
				if (p == null) {
					p = new SMDAgentProcess();
					smdAgentProcesses.put(process_id, p);
				}				
				// Keys are matched by containment in this order, and the first hit wins. A new key
				// whose text includes an earlier key (for example something ending in ".name") has
				// to be placed before that branch.
				if (propertyName.indexOf(".Id") != -1)
					p.mm_id = value;
				else if (propertyName.indexOf(".name") != -1)
					p.mm_procesName = value;
				else if (propertyName.indexOf(".type") != -1)
					p.mm_instanceType = value;
				else if (propertyName.indexOf(".rootPath") != -1)
					p.mm_rootPath = value;
				else if (propertyName.indexOf(".isWorker") != -1)
					p.mm_isWorker = value;
				else if (propertyName.indexOf(".LoadBalanceRestricted") != -1)
					p.mm_isLoadBalancerestricted = value;
				else if (propertyName.indexOf(".shutdownMethod") != -1)
					p.mm_shutdownMethod = value;
				else if (propertyName.indexOf(".ShutdownTimeout") != -1){
					try{
						// A non-numeric timeout is logged and the default of 20000 is kept.
						p.mm_shutdownTimeout = Integer.parseInt(value);
					}catch(NumberFormatException error){
						SMDSystemLogger.exception(" Cannot read ShutdownTimeout for process name " + process_id, error);
					}
				}
				else if (propertyName.indexOf(".parameters") != -1) {
					// Splitting on single spaces produces empty tokens for repeated spaces. The
					// length check drops those, but it also drops any one-character token.
					String[] cps = value.split("" + ' ');
					for (int i = 0; i < cps.length; i++) {
						String string = cps[i];
						if (string.length() > 1)
							p.addParameters(string.trim());
					}
				} else if (propertyName.indexOf(".Debuggable") != -1) {
					if (value.equalsIgnoreCase("yes"))
						p.mm_debuggable = true;
					else
						p.mm_debuggable = false;
				} else if (propertyName.indexOf(".DebugMode") != -1) {
					if (value.equalsIgnoreCase("yes"))
						p.mm_debugMode = true;
					else
						p.mm_debugMode = false;
				} else if (propertyName.indexOf(".DebugPort") != -1){
					try{
						p.mm_debugport = Integer.parseInt(value);
					}catch (NumberFormatException error) {
						SMDSystemLogger.exception(" Cannot read DebugPort for process name " + process_id, error);
					}
				}					
				else if (propertyName.indexOf(".mainClass") != -1)
					p.mm_mainClass = value;
				else if (propertyName.indexOf(".classPath") != -1) {
					// Unlike the parameter lists, empty segments are kept here. "a.jar::b.jar"
					// loads three entries, and getClasspaths writes them back as "a.jar::b.jar".
					String[] cps = value.split("" + ":");
					for (int i = 0; i < cps.length; i++) {
						String string = cps[i];
						p.addClassPath(string.trim());
					}
				} else if (propertyName.indexOf(".javaParameters")!= -1) {
						// Each entry goes through the forbidden-option check. A stored "-cp" token
						// makes addJavaParameter throw IllegalArgumentException, which propagates
						// out of the constructor.
						String[] cps = value.split("" + ' ');
					for (int i = 0; i < cps.length; i++) {
						String string = cps[i];
						if (string.length() > 1)
							p.addJavaParameter(string.trim());
					}
					}
				}
			// For an instance directory ".../SMDAgent" the name becomes "smdagent". That key must
			// appear in the file in lowercase, because the TreeMap lookup is case-sensitive.
			String nodename = getSMDAgentPath();
			int ind = nodename.lastIndexOf(File.separator);
			if (ind==-1)
				throw new IOException("Cannot find the current process name of agent");
			
			nodename = nodename.substring(ind+1);
			nodename = nodename.trim().toLowerCase();
			currentProcessConf = (SMDAgentProcess) smdAgentProcesses.get(nodename);
			if (currentProcessConf==null)
				throw new IOException("Cannot find the current process name "+nodename+" of agent");
			
		}finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e1) {}
		}
	}

	/**
	 * Combines the DIR_INSTANCE startup parameter with the canonical name of the working
	 * directory. If canonicalisation fails, "SMDAgent" is used as the last segment instead.
	 */
	public static String getSMDAgentPath() {
		String mm_agentPath = null;
		try {
			mm_agentPath = JStartupFramework.getParam("DIR_INSTANCE")+File.separator + new File(".").getCanonicalFile().getName();
		} catch (Exception e) {
			SMDSystemLogger.exception("Cannot calculate the agent Root dir, fallback on default path",e); 
			mm_agentPath = JStartupFramework.getParam("DIR_INSTANCE")+File.separator + "SMDAgent";
		}
		SMDSystemLogger.debug("SMD agent root dir :" + mm_agentPath);
		return mm_agentPath;
	}

	/**
	 * Loads a properties file from a fixed path and saves it again with a backup, logging without
	 * a log configuration file.
	 */
	public static void main(String[] args) {
		try {
			SMDSystemLogger.setModeNoLogConfigurationFile();
			SMDAgentInstanceProperties profile = new SMDAgentInstanceProperties(new File("C:/smdagentgroup.properties"));
			profile.saveFile(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This and the following delegating methods rely on currentProcessConf, which a completed
	 * constructor always leaves non-null.
	 */
	public void addJavaParameter(String value) throws IllegalArgumentException{
		this.currentProcessConf.addJavaParameter(value);
	}
	
	public void removeJavaParameter(String key) throws IllegalArgumentException {
		this.currentProcessConf.removeJavaParameter(key);
	}

	public String[] getJavaParameterName() {
		return currentProcessConf.getJavaParameterName();
	}
	
	public void addParameters(String parameter) throws IllegalArgumentException {
		currentProcessConf.addParameters(parameter);
	}
	
	public boolean containsParameters(String parameter) throws IllegalArgumentException {
		return currentProcessConf.containsParameters(parameter);
	}
	
	public void removeParameters(String parameter) throws IllegalArgumentException {
		currentProcessConf.removeParameters(parameter);
	}
	
	public String[] getParameters() {
		return currentProcessConf.getParameters();
	}

	public void addClassPath(String path) throws IllegalArgumentException {
		currentProcessConf.addClassPath(path);
	}
	
	public boolean containsClassPath(String path) throws IllegalArgumentException {
		return currentProcessConf.containsClassPath(path);
	}
	
	public void removeClassPath(String path) throws IllegalArgumentException {
		currentProcessConf.removeClassPath(path);
	}
	
	public String[] getClasspath() {
		return currentProcessConf.getClasspath();
	}
	
	public boolean isDebuggable() {
		return currentProcessConf.mm_debuggable;
	}
	
	public boolean isDebugMode() {
		return currentProcessConf.mm_debugMode;
	}
	
	public int getDebugport() {
		return currentProcessConf.mm_debugport;
	}
	
	public String getId() {
		return currentProcessConf.mm_id;
	}
	
	public String getInstanceName() {
		return currentProcessConf.mm_procesName;
	}
	
	public String getInstanceType() {
		return currentProcessConf.mm_instanceType;
	}
	
	public String getMainClass() {
		return currentProcessConf.mm_mainClass;
	}
	
	public String getRootPath() {
		return currentProcessConf.mm_rootPath;
	}
	
	public int getShutdownTimeout() {
		return currentProcessConf.mm_shutdownTimeout;
	}
	
	public void setDebuggable(boolean b) {
		currentProcessConf.mm_debuggable = b;
	}
	
	public void setDebugMode(boolean b) {
		currentProcessConf.mm_debugMode = b;
	}
	
	public void setDebugport(int i) {
		currentProcessConf.mm_debugport = i;
	}
	
	public void setId(String i) {
		currentProcessConf.mm_id = i;
	}
	
	public void setInstanceName(String string) {
		currentProcessConf.mm_procesName = string;
	}
	
	public void setInstanceType(String string) {
		currentProcessConf.mm_instanceType = string;
	}
	
	public void setMainClass(String string) {
		currentProcessConf.mm_mainClass = string;
	}
	
	public void setRootPath(String string) {
		currentProcessConf.mm_rootPath = string;
	}
	
	public void setShutdownTimeout(int i) {
		currentProcessConf.mm_shutdownTimeout = i;
	}
	
	/**
	 * Holds the settings of one process. Each field starts with a default that stays in place
	 * unless the file supplies a non-empty value.
	 */
	private class SMDAgentProcess{
		private String mm_id = "1";
		private String mm_procesName = "SMDAgent";
		/**
		 * The default depends on the outer instance's agent type: "java" for type "710", otherwise
		 * "server".
		 */
		private String mm_instanceType = isSMDAgent710FileSystem() ? "java" : "server";
		private String mm_mainClass = "com.sap.smd.agent.launcher.SMDAgentLauncher";
		private String mm_shutdownMethod = "com.sap.smd.agent.launcher.SMDAgentLauncher.shutdown";
		private int mm_shutdownTimeout = 20000;
		private boolean mm_debugMode = false;
		private boolean mm_debuggable = true;
		private int mm_debugport = 0;
		private String mm_rootPath = "../SMDAgent";
		private Vector mm_classPath = null;
		private Vector mm_parameters = null ; 
		private Vector mm_javaParameters = null;
		private String mm_isWorker = "true";
		private String mm_isLoadBalancerestricted = "false"; 
		public SMDAgentProcess() {
			mm_classPath = new Vector();
			mm_parameters = new Vector();
			mm_javaParameters = new Vector();
			try{
				// For SAPSYSTEM "97" the port becomes 59721. A non-numeric value only logs the
				// error and leaves the port at 0.
				mm_debugport = Integer.parseInt("5"+JStartupFramework.getParam("SAPSYSTEM")+"21");
			}catch (NumberFormatException error) {
				SMDSystemLogger.exception("Cannot generated the debug port ", error);
			}
		}
		/**
		 * Joins with single spaces and adds no trailing separator: ["-a", "-b"] becomes "-a -b",
		 * and an empty vector gives "".
		 */
		public String getGenericParameters(Vector  parameters ){
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < parameters.size(); i++) {
				String param = (String)parameters.get(i);
				buffer.append(param);
				if (i<parameters.size()-1)
					buffer.append(' ');
			}
			return buffer.toString();
		}
		
		/**
		 * Appends ':' after each non-null entry and then strips trailing colons: ["a.jar",
		 * "b.jar"] gives "a.jar:b.jar". Trailing empty entries are removed along with their
		 * colons.
		 */
		public String getClasspaths() {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < mm_classPath.size(); i++) {
				String path = (String) mm_classPath.get(i);
				if (path!=null){
					buffer.append(path);
					buffer.append(':');
				}
			}
			String result = buffer.toString();
			while (result.endsWith(":")){
				result = result.substring(0,result.length()-1);
			}
			return result;
		}
		public void addParameters(String parameter) throws IllegalArgumentException{
			if (parameter == null)
				throw new IllegalArgumentException("Cannot insert parameter null.");
			mm_parameters.add(parameter);
		}
		
		public boolean containsParameters(String parameter) throws IllegalArgumentException{
			if (parameter == null)
				throw new IllegalArgumentException("Cannot check parameter null.");
			return mm_parameters.contains(parameter);
		}
		
		public void removeParameters(String parameter) throws IllegalArgumentException{
			if (parameter == null)
				throw new IllegalArgumentException("Cannot remove parameter null.");
			// Vector.remove deletes only the first equal entry, so a duplicate added twice needs
			// two removals.
			mm_parameters.remove(parameter);
		}
		
		/**
		 * Returns null rather than an empty array when there are no parameters; the other two
		 * getters below do the same.
		 */
		public String[] getParameters(){
			if (mm_parameters.size() == 0)
				return null;			
			String params[] = new String[mm_parameters.size()];
			return (String[])mm_parameters.toArray(params);
		}
		
		private boolean isForbiddenJavaParameter(String param){
			for (int i = 0; i < PARAMS_FORBIDDEN.length; i++) {
				String fparam = PARAMS_FORBIDDEN[i];
				if (param.indexOf(fparam)!=-1)
					return true;
			}
			return false;
		}
		
		/**
		 * Null and forbidden values are both rejected with IllegalArgumentException before
		 * anything is stored, so the list never holds them.
		 */
		public void addJavaParameter(String value) throws IllegalArgumentException{
			if (value == null)
				throw new IllegalArgumentException("Cannot insert java paramater null.");
			if (isForbiddenJavaParameter(value))
				throw new IllegalArgumentException("Forbidden java paramater.");
			
			mm_javaParameters.add(value);
		}
		
		public void removeJavaParameter(String key) throws IllegalArgumentException{
			if (key == null)
				throw new IllegalArgumentException("Cannot insert value null.");
			mm_javaParameters.remove(key);
		}
		
		public String[] getJavaParameterName(){
			if (mm_javaParameters.size() == 0)
				return null;			
			String params[] = new String[mm_javaParameters.size()];
			return (String[])mm_javaParameters.toArray(params);
		}
		
		public void addClassPath(String path) throws IllegalArgumentException{
			if (path == null)
				throw new IllegalArgumentException("Cannot insert path null.");
			mm_classPath.add(path);
		}
		
		public boolean containsClassPath(String path) throws IllegalArgumentException{
			if (path == null)
				throw new IllegalArgumentException("Cannot check path null.");
			return mm_classPath.contains(path);
		}
		
		public void removeClassPath(String path) throws IllegalArgumentException{
			if (path == null)
				throw new IllegalArgumentException("Cannot remove path null.");
			mm_classPath.remove(path);
		}
		
		public String[] getClasspath(){
			if (mm_classPath.size() == 0)
				return null;			
			String params[] = new String[mm_classPath.size()];
			return (String[])mm_classPath.toArray(params);
		}
	}
	
	/**
	 * Returns null after logging when the configured path does not exist. The constructor turns
	 * that null into an IOException.
	 */
	public static File getSMDProperyFile() {
		File propertyFile = new File(JStartupFramework.getParam("jstartup/instance_properties"));
		if (propertyFile.exists())
			return propertyFile;
		else 
		    SMDSystemLogger.error("Failed to locate smd instance properties at: " + propertyFile.getAbsolutePath());
		return null;
	}
	
	/**
	 * The agent type is read from the startup parameter on every call, not cached.
	 */
	public boolean isSMDAgent710FileSystem(){
		String agent_type = JStartupFramework.getParam("smd/agent/type");
		return "710".equalsIgnoreCase(agent_type);
	}
	
	
}
