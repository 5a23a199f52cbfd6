/*
 * Parses an smdsetup command line whose first argument names a maintenance action and sends it to
 * one handler, which returns an exit code that main passes to System.exit. Most handlers check a
 * few parameters and then hand the parsed arguments to a task class from the tasks packages. The
 * router, servername and JDK handlers instead edit the runtime properties file, the agent secure
 * store, the maintenance scripts or the instance profiles themselves. Parsed arguments live in
 * inherited parameter state filled by parseCMDLine, so handlers can only read them after
 * executeTasks has parsed mm_args. Handlers that catch exceptions return 8 for an
 * IllegalArgumentException and 3 for other failures.
 */
package com.sap.smd.setup;

import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.agent.security.SecureStorageException;
import com.sap.smd.setup.tasks.AgentCertificateConfiguration;
import com.sap.smd.setup.tasks.AgentConfigurationGenerator;
import com.sap.smd.setup.tasks.MultipleAgentGenerator;
import com.sap.smd.setup.tasks.UnixStartupScriptGenerator;
import com.sap.smd.setup.tasks.WilyHostAgentConfGenerator;
import com.sap.smd.setup.tasks.agent.configuration.AgentSetupWithMonitoringData;
import com.sap.smd.setup.tasks.agent.configuration.AgentSetupWithSLD;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * Parsing, logging, properties and secure-store helpers such as parseCMDLine, getParameter, log
 * and loadRuntimeProperties are not defined here and are reached through
 * AgentConfigurationGenerator.
 */
public class SetupMaintenance extends AgentConfigurationGenerator
{
	/**
	 * Marks a managing-system hostname that goes through the message server;
	 * executeManagingConfUpdate strips it and switches the connection type to ms.
	 */
	private final static String SAPMS_PREFIX = "sapms://";
	
    /* command line parameter */
	final public static String ACTION_UPGRADE_UNIX_SCRIPT = "upgradeunixscript";
	/**
	 * Each of these values is compared with equalsIgnoreCase against the first argument, so
	 * "SecStoreSLD" selects the same action as "secstoresld".
	 */
	final public static String ACTION_UPDATE_SAPROUTER_PASS = "saprouterpass";
	final public static String ACTION_UPDATE_SLD_SECSTORE = "secstoresld";
	final public static String ACTION_UPDATE_J2EE_SECSTORE = "secstorej2ee";
	final public static String ACTION_UPDATE_SLD_CONF = "sldconf";
	final public static String ACTION_UPDATE_P4_CONF = "managingconf";
	final public static String ACTION_UPDATE_SERVERNAME = "changeservername";
	final public static String ACTION_UPDATE_JDK = "changejdk";
	final public static String ACTION_ADD_SAP_ROUTER = "addsaprouter";
	final public static String ACTION_ADD_HTTPPROXY = "addhttpproxy";
	final public static String ACTION_REMOVE_HTTPPROXY = "removehttpproxy";
	final public static String ACTION_REMOVE_SAPROUTER = "removesaprouter";
	/**
	 * Handled before the headers and prerequisite check, and is the only action that runs with no
	 * further parameters.
	 */
	final public static String ACTION_SUPPORT_TOOL = "supportlogs";
	final public static String ACTION_WILY_HOSTAGENT = "hostagentconf";
	/**
	 * Selects the same handler as hostagentconf; the generator receives all parameters and tells
	 * the two apart.
	 */
	final public static String ACTION_WILY_HOSTAGENT_STATE = "hostagent";
	final public static String ACTION_REMOVE_SERVERNAME = "removeservername";
	final public static String ACTION_CERT_MANAGEMENT = "certificate";
	
    /**
     * Runs one action and ends the JVM with its code: the handler's code on return, -1 when an
     * exception escapes executeTasks.
     */
    public static void main(String[] args)
    {
		SetupMaintenance instance = new SetupMaintenance();
		instance.mm_args = args;
		int ec;
		try
		{
			ec = instance.executeTasks();
			instance.newLine();
			instance.newLine();
			// An exit code of 0 is reported as SUCCESS and any other value as ERROR, followed by
			// the raw number.
			instance.log("Task completed with status " + ((ec == 0) ? "SUCCESS" : "ERROR") + " (" + ec + ")");
			System.exit(ec);
		}
		catch (Exception ex)
		{
			instance.newLine();
			instance.log("Error occurs during the task execution.", ex);
			System.exit(-1);
		}
    }

    /**
     * Runs checkPrerequisites on the raw arguments before any banner is printed, and exits the JVM
     * at once with its code when it is non-zero, so no handler runs.
     */
    private static void displayHeaders(String[] args, SetupMaintenance instance)
    {
        int ec = instance.checkPrerequisites(args);
        if (ec != 0)
        {
            System.exit(ec);
        }
        instance.newLine();
        instance.log("[-] Diagnostics agent maintenance setup starting ...");
        instance.log("----------------------------------------------------");
        instance.newLine();
    }

	/**
	 * Raw command line, set by main or by executeTasks(String[]) before executeTasks() parses it
	 * again.
	 */
	private String[] mm_args = null;
    
    /**
     * Prints usage text only and changes nothing; the caller still returns 0 afterwards.
     */
    private void help()
    {
		newLine();
		log(">> Help Information");
		log("----------------------");
		newLine();
		log("Script which allows to update some diagnostics agent configuration.");
		newLine();
		log("smdsetup <action> <parameters>");
		newLine();
    	log("List of actions:");
		newLine();
    	log(align(" * smdsetup " + ACTION_UPDATE_J2EE_SECSTORE, 30) + "user" + ":\"<value>\" " + "pwd" + ":\"<value>\"");
		newLine();
    	log(align(" * smdsetup " + ACTION_UPDATE_SLD_SECSTORE, 30) + "user" + ":\"<value>\" " + "pwd" + ":\"<value>\"");
		newLine();
    	// The empty align(..., 30) call after an embedded line break lines up the optional
    	// parameters with the parameter column of the first line.
    	log(align(" * smdsetup " + ACTION_UPDATE_SLD_CONF, 30) + "hostname" + ":\"<fqn>\" " + "port" + ":\"<http port>\"\n" + align("", 30) + "[optional " + "user" + ":\"<value>\" " + "pwd" +":\"<value>\"]");
		newLine();
    	log(align(" * smdsetup " + ACTION_UPDATE_P4_CONF, 30) + "hostname" + ":\"sapms://<fqn>\" " + "port" + ":\"<MS httpPort>\"\n" + align("", 30) + "[optional " + "user" + ":\"<...>\" " + "pwd" +":\"<...>\"");
		newLine();
    	log(align(" * smdsetup " + ACTION_UPDATE_P4_CONF, 30) + "hostname" + ":\"<fqn>\" " + "port" + ":\"<p4 port>\" \n" + align("", 30) + "[optional " + "user" + ":\"<value>\" " + "pwd" +":\"<value>\"");
		newLine();
    	log(align(" * smdsetup " + ACTION_UPDATE_SERVERNAME, 30) + "servername" + ":\"<value>\"");
		newLine();
    	log(align(" * smdsetup " + ACTION_REMOVE_SERVERNAME, 30) + "Remove the current ServerName stored in agent configuration.");
		newLine();
    	log(align(" * smdsetup " + ACTION_ADD_SAP_ROUTER, 30) + "route" + ":\"<value>\"");
		newLine();
    	log(align(" * smdsetup " + ACTION_UPDATE_SAPROUTER_PASS, 30) + "pass" + ":\"<value>\"");
		newLine();
    	log(align(" * smdsetup " + ACTION_REMOVE_SAPROUTER, 30) + "no parameters.");
		newLine();
    	log(align(" * smdsetup " + ACTION_CERT_MANAGEMENT, 30) + "operation" + ":\"ADD or DEL\" " + "alias" + ":\"<value>\" " + "pwd" + ":\"<value>\" " + "file" + ":\"<keystore file path>\" " + "import_type" + ":\"generic, p4s or p4c\" ");
    	log(align(" * smdsetup " + ACTION_CERT_MANAGEMENT, 30) + "operation" + ":\"ADD_CA or DEL_CA\" " + "alias" + ":\"<value>\" ca_type:\"generic, p4s or p4c\" " + "file" + ":\"<CER file path>\" ");
		newLine();
		// The upgradeunixscript entry is listed only for OS families 0 and 2, although
		// executeTasks accepts that action on any family.
		if ( isOSFamily(0) || isOSFamily(2) )
		{
			log(align(" * smdsetup " + ACTION_UPGRADE_UNIX_SCRIPT, 30) + "no parameters. (SMD agent installation >= SPS13)");
			newLine();
		}
		log(align(" * smdsetup " + ACTION_SUPPORT_TOOL, 30) + "Collect information for SAP Support.");
		newLine();
		log(align(" * smdsetup " + ACTION_WILY_HOSTAGENT, 30) + "Configure the instroscope host agent to report performance data to Entreprise manager." + SetupFileWriter.LBR + align("", 30) + "(by default the host agent is disabled, state: off)\n" + align("", 30) + "emhost" + ":\"<fqn of EM>\" " + "emport" + ":\"<server port of EM>\" \n" + align("", 30) + "[optional " + "template" +":\"<value>\" " + "state" +":\"on or off\"]");
		newLine();
		log(align(" * smdsetup " + ACTION_WILY_HOSTAGENT_STATE, 30) + "Activate the host agent with parameter -> " + "state" +":[on][off]");
    }
    /**
     * Execute the tasks for the installation according to the supplied command line argument
     * Should return 0 when successful, otherwise various return codes may be returned.
     *
     * @throws java.lang.Exception
     */
    public int executeTasks() throws Exception
    {
        this.parseCMDLine(mm_args);
		// Index 0 is the action name. The later tests compare it with equalsIgnoreCase on the
		// constant, so a missing first argument simply matches nothing.
		final String firstParam = getParameter(0, true);
		if (ACTION_SUPPORT_TOOL.equalsIgnoreCase(firstParam))
		{
			// Diagnostics collection starts a fresh SMDAgentDiagnostics with its own executeTasks,
			// so neither displayHeaders nor this object's parsed parameters are involved.
			return new SMDAgentDiagnostics().executeTasks();
		}
		else
		{
    		displayHeaders(mm_args, this);
    		// An action with no parameters prints help and returns 0. For example, "smdsetup
    		// sldconf" alone shows the help instead of running the SLD update.
    		if (getParameters().length <= 1)
			{
				help();			
			}
			else if (getParameters().length > 1)
			{
				// execute the setup task below
				if (ACTION_UPDATE_J2EE_SECSTORE.equalsIgnoreCase(firstParam))
				{
					return executeJ2EESecstoreUpdate();
				}
				else if (ACTION_UPDATE_SLD_SECSTORE.equalsIgnoreCase(firstParam))
				{
					return executeSLDSecstoreUpdate();
				}
				else if (ACTION_UPDATE_SLD_CONF.equalsIgnoreCase(firstParam))
				{
					return executeSLDConfUpdate();
				}
				else if (ACTION_UPDATE_P4_CONF.equalsIgnoreCase(firstParam))
				{
					return executeManagingConfUpdate();
				}
				else if (ACTION_UPDATE_SERVERNAME.equalsIgnoreCase(firstParam))
				{
					return executeServerNameUpdate();
				}
				else if (ACTION_REMOVE_SERVERNAME.equalsIgnoreCase(firstParam))
				{
					return executeServerNameRemoving();
				}
				else if (ACTION_UPDATE_JDK.equalsIgnoreCase(firstParam))
				{
					return executeJDKUpdate();
				}
				else if (ACTION_ADD_HTTPPROXY.equalsIgnoreCase(firstParam))
				{
					return addOrUpdateHttpProxySettings();
				}
				else if (ACTION_ADD_SAP_ROUTER.equalsIgnoreCase(firstParam))
				{
					return addOrUpdateSAPRouterSettings();
				}
				else if(ACTION_UPDATE_SAPROUTER_PASS.equalsIgnoreCase(firstParam))
				{
					return addOrUpdateSAPRouterPass();
				}
				else if (ACTION_REMOVE_HTTPPROXY.equalsIgnoreCase(firstParam))
				{
					return removeHttpProxySettings();
				}
				else if (ACTION_REMOVE_SAPROUTER.equalsIgnoreCase(firstParam))
				{
					return removeSAPRouterSettings();
				}
				else if (ACTION_UPGRADE_UNIX_SCRIPT.equalsIgnoreCase(firstParam))
				{
					return upgradeUnixScript();
				}
				else if (ACTION_WILY_HOSTAGENT.equalsIgnoreCase(firstParam))
				{
					return generateWilyHostagentConfiguration();
				}
				else if (ACTION_WILY_HOSTAGENT_STATE.equalsIgnoreCase(firstParam))
				{
					return generateWilyHostagentConfiguration();
				}
				else if ("installer".equalsIgnoreCase(firstParam))
				{
					return manageAgentInOneInstance();
				}
				else if (ACTION_CERT_MANAGEMENT.equalsIgnoreCase(firstParam))
				{
					return manageAgentCertificate();
				}
				else
				{
					// An unknown action with parameters also prints help, and execution falls
					// through to return 0 rather than an error code.
					help();
				}			
			} 
    	}
        return 0;
    }

	private int manageAgentCertificate() throws Exception
    {
        AgentCertificateConfiguration instance = new AgentCertificateConfiguration();
        return instance.executeTasks(getParameters());
    }

	/**
	 * Deletes sap.solution.manager.server.name from the runtime properties and writes the file
	 * back. If the key is absent, the file is still rewritten and 0 is returned.
	 */
	private int executeServerNameRemoving()
    {
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		try
		{
			File file = Constants.FILE_RUNTIME_PROPERTIES;
			Properties props = loadRuntimeProperties();
			props.remove("sap.solution.manager.server.name");
			writeRuntimeProperties(file, props);
			this.newLine();
			this.log("Agent configuration updated. Restart the Diagnostics agent.");
		}
		catch(java.lang.IllegalArgumentException exception)
		{
			log("! Error ! during update of servername value.", exception);
			return 8;
		}
		catch (IOException ex)
		{
			log("! Error ! during update of servername value.", ex);
			return 3;
		}
		catch (Exception ex)
		{
			log("! Error ! during update of servername value.", ex);
			return 3;
		}
		return 0;
    }

	private int generateWilyHostagentConfiguration() throws Exception
    {
        WilyHostAgentConfGenerator instance = new WilyHostAgentConfGenerator();
        return instance.executeTasks(getParameters());
    }

    private int manageAgentInOneInstance() throws Exception
    {
        MultipleAgentGenerator instance = new MultipleAgentGenerator();
        return instance.executeTasks(getParameters());
    }
	/**
	 * Upgrade of the startup script to the latest version for the running agent
	 * @throws java.lang.Exception
	 */
	private int upgradeUnixScript() throws Exception
	{
		// Derives every path from the working directory, which must be the agent directory two
		// levels below the SID directory; otherwise getParentFile can return null.
		log("Execute the action '" + ACTION_UPGRADE_UNIX_SCRIPT + "' to upgrade the Diagnsostics agent unix startup scripts.");
		newLine();
		File smdagent = new File(".").getCanonicalFile();
		String number = smdagent.getParentFile().getName();
		// Drops the first character of the instance directory name. For example, an instance
		// directory named "X97" yields the number "97".
		number = number.substring(1);
		File sid_dir = smdagent.getParentFile().getParentFile();
		String sid = sid_dir.getName();
		String scriptdir = new File(smdagent.getParentFile(), "script").getAbsolutePath();
		// The profile, exe and script locations are all resolved relative to the SID directory or
		// its parent, not to any configured value.
		String profiledir = new File(sid_dir, "SYS" + SetupFileWriter.FSEP + "profile").getAbsolutePath();
		String sapdir = new File(sid_dir.getParentFile(), "exe").getAbsolutePath();
        String exedir = new File(sid_dir, "exe").getAbsolutePath();

		UnixStartupScriptGenerator instance = new UnixStartupScriptGenerator();
		// The generator receives its input as key=value strings, the same form it would get from a
		// command line.
		return instance.executeTasks(new String[] {
				"sid=" + sid,
				"number=" + number,
				"scriptsdir=" + scriptdir,
				"profiledir=" + profiledir,
				"sapdir=" + sapdir,
                "exedir=" + exedir
		});
	}

	private int executeServerNameUpdate() throws Exception
	{
		log("Execute the action '" + ACTION_UPDATE_SERVERNAME + "' to update server name of this diagnostics agent.");
		newLine();
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		
		// The returned value is discarded; the call runs before AgentSetupWithMonitoringData gets
		// the full parameter array.
		getParameter("servername", false);
		
		AgentSetupWithMonitoringData instance = new AgentSetupWithMonitoringData();
		return instance.executeTasks(getParameters());
	}

	/**
	 * Points the agent at another JDK, given as javahome. smdsetup appends its own javahome=$jdk
	 * after the user's arguments, so the first javahome given wins. The JDK must hold bin/java.
	 * Updated: the jdk line of the maintenance scripts (../script/smdsetup*) and
	 * jstartup/vm/home in the instance profiles (../../SYS/profile/&lt;SID&gt;_&lt;inst&gt;_*), added
	 * where missing.
	 */
	private int executeJDKUpdate()
	{
		log("Execute the action '" + ACTION_UPDATE_JDK + "' to change the JDK of this diagnostics agent.");
		newLine();
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		try
		{
			String jdk = null;
			String[] args = getParameters();
			// Stops at the first javahome argument. Both prefixes are nine characters long, so the
			// substring below strips either "javahome=" or "javahome:".
			for (int i = 0; i < args.length && jdk == null; i++)
			{
				if (args[i] != null && (args[i].startsWith("javahome=") || args[i].startsWith("javahome:")))
				{
					jdk = args[i].substring("javahome=".length()).trim();
				}
			}
			if (jdk == null || jdk.length() == 0)
			{
				// Used when no argument started with the prefix, or when the first one found had
				// an empty value.
				jdk = getParameterNotNull("javahome");
			}
			// The JDK is accepted only if bin/java exists as a file under it, with ".exe" appended
			// when isOSFamily(1) holds. A directory that lacks it ends in the
			// IllegalArgumentException branch with code 8.
			if (!new File(jdk, "bin" + SetupFileWriter.FSEP + "java" + (isOSFamily(1) ? ".exe" : "")).isFile())
			{
				throw new IllegalArgumentException("'" + jdk + "' is no JDK: bin" + SetupFileWriter.FSEP + "java is missing.");
			}
			// The instance directory is the parent of the working directory; scripts are searched
			// in its script subdirectory and profiles in SYS/profile next to it.
			File instance = new File(".").getCanonicalFile().getParentFile();
			final String smdsetup = "smdsetup";
			File[] scripts = new File(instance, "script").listFiles(new FileFilter() {
				public boolean accept(File f) { return f.isFile() && f.getName().startsWith(smdsetup) && f.getName().indexOf(".bak") == -1; }
			});
			// Profiles must start with "<SID dir>_<instance dir>_". With directories ABC/inst01
			// the prefix is "ABC_inst01_", and names containing '.' or '~' are skipped.
			final String profilePrefix = instance.getParentFile().getName() + "_" + instance.getName() + "_";
			File[] profiles = new File(instance.getParentFile(), "SYS" + SetupFileWriter.FSEP + "profile").listFiles(new FileFilter() {
				public boolean accept(File f) { return f.isFile() && f.getName().startsWith(profilePrefix) && f.getName().indexOf('.') == -1 && f.getName().indexOf('~') == -1; }
			});
			int updated = 0;
			for (int i = 0; scripts != null && i < scripts.length; i++)
			{
				boolean windows = scripts[i].getName().endsWith(".bat");
				// Scripts ending in .bat get the key "SET jdk", others "jdk". The value is quoted,
				// and no line is added to a script that has no jdk line.
				updated += setLine(scripts[i], windows ? "SET jdk" : "jdk", (windows ? "SET jdk=\"" : "jdk=\"") + jdk + "\"", false);
			}
			for (int i = 0; profiles != null && i < profiles.length; i++)
			{
				// Profiles get the line appended when jstartup/vm/home is missing, so every
				// matching profile is rewritten.
				updated += setLine(profiles[i], "jstartup/vm/home", "jstartup/vm/home=" + jdk, true);
			}
			// Counts files actually written, so a JDK that passed the check but matched no script
			// line and no profile still fails with 3.
			if (updated == 0)
			{
				log("! Error ! no maintenance script or instance profile found for this agent.");
				return 3;
			}
			newLine();
			log("Agent configuration updated. Restart the Diagnostics agent.");
		}
		catch(java.lang.IllegalArgumentException exception)
		{
			log("! Error ! during update of the JDK.", exception);
			return 8;
		}
		catch (IOException ex)
		{
			log("! Error ! during update of the JDK.", ex);
			return 3;
		}
		return 0;
	}

	/**
	 * Replaces the lines "key=..." (blanks around '=' allowed) of the file by line; with append,
	 * adds the line when the key is missing.
	 * @return 1 when the file was written, else 0
	 */
	private int setLine(File file, String key, String line, boolean append) throws IOException
	{
		List lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
		boolean found = false;
		for (int i = 0; i < lines.size(); i++)
		{
			String l = (String) lines.get(i);
			int ind = l.indexOf('=');
			// Compares only the trimmed text before the first '='. "SET jdk = \"x\"" matches key
			// "SET jdk", while "jdkdir=x" does not match "jdk".
			if (ind != -1 && l.substring(0, ind).trim().equals(key))
			{
				// Every matching line is replaced, not only the first, so duplicate keys all end
				// up with the new value.
				lines.set(i, line);
				found = true;
			}
		}
		// Without append and with no match, the file is left untouched and 0 is returned, so
		// setLine never creates a key in a script.
		if (!found && !append)
		{
			return 0;
		}
		if (!found)
		{
			// The missing key goes at the end of the file.
			lines.add(line);
		}
		Files.write(file.toPath(), lines, Charset.defaultCharset());
		log("File updated: " + file.getAbsolutePath());
		return 1;
	}

	private int addOrUpdateHttpProxySettings()
	{
		log("Command deprecated, please use Agent Admin UI to change http proxy settings.");
		return 0;
	}
	
	private int removeHttpProxySettings()
	{
		log("Command deprecated, please use Agent Admin UI to change http proxy settings.");
		return 0;
	}
	
	private int removeSAPRouterSettings()
	{
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		try
		{
			File file = Constants.FILE_RUNTIME_PROPERTIES;
			Properties props = loadRuntimeProperties();
			// The removed value tells whether a route was configured; only then is the transport
			// reset to None and the file rewritten.
			Object saprouter = props.remove("smd.agent.connection.saprouter");
			if (saprouter != null)
			{
				props.setProperty("smd.agent.connection.transport", "None");
				writeRuntimeProperties(file, props);
				this.newLine();
				this.log("Agent configuration updated. Restart the Diagnostics agent.");
			}
			else
			{
				this.log("Agent configuration not updated because saprouter settings are not available in the agent configuration.");
			}
			// The stored route password is deleted in every case, even when no route property was
			// found, and its absence is ignored, so the action can be repeated.
			SecStoreFS sec = SecureStorage.getAgentSecureStore();
			try
			{
				sec.deletePair("smd/agent/connection/saprouter/pass");
			}
			catch(NotFoundException exception)
			{
				//Ignore no need to remove if not available
			}
		}
		catch(java.lang.IllegalArgumentException exception)
		{
			log("! Error ! during update of sap router parameters.", exception);
			return 8;
		}
		catch (IOException ex)
		{
			log("! Error ! during update of sap router parameters.", ex);
			return 3;
		}
		catch (SecureStorageException sse) 
		{
			log("! Error ! during update of sap router parameters.", sse);
			return 3;
		}
		catch (Exception ex)
		{
			log("! Error ! during update of sap router parameters.", ex);
			return 3;
		}
		return 0;
	}
	
	private int addOrUpdateSAPRouterPass()
	{
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		try
		{
			// Both values are required; getParameterNotNull is the only check applied to them
			// here.
			String saprouterpass = getParameterNotNull("pass");
			String jdk = getParameterNotNull("javahome");
			Properties p = new Properties();
			// The password goes into the secure store under this key, never into the runtime
			// properties file that holds the route itself.
			p.setProperty("smd/agent/connection/saprouter/pass", saprouterpass);
			generateSecStore(jdk, p, true);
			log("Agent secstore updated.  Restart the Diagnostics agent.");
			newLine();
		}
		catch(java.lang.IllegalArgumentException exception)
		{
			log("! Error ! during update of saprouter settings parameters.", exception);
			return 8;
		}
		catch (IOException ex)
		{
			log("! Error ! during update of saprouter settings parameters.", ex);
			return 3;
		}
		catch (Exception ex)
		{
			log("! Error ! during update of saprouter settings parameters.", ex);
			return 3;
		}
		return 0;
    }
	
	private int addOrUpdateSAPRouterSettings()
	{
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		try
		{
			String saprouter = getParameterNotNull("route");
			// Only required to be present; the value is not used by this handler.
			getParameterNotNull("javahome");
			File file = Constants.FILE_RUNTIME_PROPERTIES;
			Properties props = loadRuntimeProperties();
			String httpproxyhost = props.getProperty("smd.agent.connection.proxy.host");
			String httpproxyport = props.getProperty("smd.agent.connection.proxy.port");
			// A route is refused while either proxy key exists. This returns 8 directly and writes
			// nothing.
			if (
				httpproxyhost != null || 
				httpproxyport != null 
			)
			{
				log("Cannot add sap router settings if http proxy is configured for Diagnostics agents.");
				return 8;
			}
			props.remove("smd.agent.connection.saprouter");
			props.setProperty("smd.agent.connection.saprouter", saprouter);
			// The route and the SAPRouter transport are written together in one properties write.
			props.setProperty("smd.agent.connection.transport", "SAPRouter");
			writeRuntimeProperties(file, props);
			this.newLine();
			this.log("Agent configuration updated. Restart the Diagnostics agent.");
		}
		catch(java.lang.IllegalArgumentException exception)
		{
			log("! Error ! during update of saprouter settings parameters.", exception);
			return 8;
		}
		catch (IOException ex)
		{
			log("! Error ! during update of saprouter settings parameters.", ex);
			return 3;
		}
		catch (Exception ex)
		{
			log("! Error ! during update of saprouter settings parameters.", ex);
			return 3;
		}
		return 0;
	}

	private void checkWindowsServiceIsEnabled()
	{
	}

	private int executeManagingConfUpdate() throws Exception
	{
		log("Execute the action '" + ACTION_UPDATE_P4_CONF + "' to update connection information to connect to Managing system.");
		newLine();
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		getParameter("hostname", false);
		getParameter("port", false);
		final String hostname = getParameter("hostname", false);
		getParameter("port", false);
		if (hostname.startsWith(SAPMS_PREFIX))
		{
			addParameter("connection", "ms");
			addParameter("hostname", hostname.substring(SAPMS_PREFIX.length()));
		}
		else
		{
			addParameter("connection", "p4");		
		}
		
		AgentSetupWithMonitoringData instance = new AgentSetupWithMonitoringData();
		// Pass command line parameters to the method calling the tasks
		String[] keys = getParametersKey();
		String[] newargs = new String[keys.length];
		for(int mm_i=0; mm_i < keys.length; mm_i++)
		{
			String key = keys[mm_i];
			newargs[mm_i] = key + "=" + getParameterNotNull(key);			
		}
		return instance.executeTasks(newargs);
	}
	
	private int executeSLDConfUpdate() throws Exception
	{
		log("Execute the action '" + ACTION_UPDATE_SLD_CONF + "' to update the sld configuration for agent registration in SLD.");
		newLine();
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		// The returned values are discarded; AgentSetupWithSLD receives the unchanged parameter
		// array.
		getParameter("hostname", false);
		getParameter("port", false);
		
		AgentSetupWithSLD instance = new AgentSetupWithSLD();
		return instance.executeTasks(getParameters());
	}

	private int executeJ2EESecstoreUpdate() throws Exception
	{
		log("Execute the action '" + ACTION_UPDATE_J2EE_SECSTORE + "' to update the j2ee user and password to connect to Managing system.");
		newLine();
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		// Uses the same check calls as the secstoresld action but hands off to the monitoring-data
		// task instead of the SLD one.
		getParameter("user", false);
		getParameter("pwd", false);
		AgentSetupWithMonitoringData instance = new AgentSetupWithMonitoringData();
		return instance.executeTasks(getParameters());
	}
	
	private int executeSLDSecstoreUpdate() throws Exception
	{
		log("Execute the action '" + ACTION_UPDATE_SLD_SECSTORE + "' to update the sld user and password for agent registration in SLD.");
		newLine();
		// check that the service is not running
		checkWindowsServiceIsEnabled();
		getParameter("user", false);
		getParameter("pwd", false);
		AgentSetupWithSLD instance = new AgentSetupWithSLD();
		return instance.executeTasks(getParameters());
	}
	/**
	 * Execute the passing parameters as arguments
	 *
	 * @throws java.lang.Exception
	 */
	public int executeTasks(String[] args) throws Exception
	{
		// Replaces the stored arguments. The array is parsed here and again inside executeTasks(),
		// which reads mm_args.
		mm_args = args;
		parseCMDLine(args);
		return executeTasks();
	}

}
