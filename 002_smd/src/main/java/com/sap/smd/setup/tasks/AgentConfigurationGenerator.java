/*
 * Abstract base for setup tasks that produce agent configuration. It builds java command lines,
 * creates the secure-storage file by running SecStoreFS in a child process, and fills it with
 * key/value pairs. It also reads and rewrites runtime.properties and builds JNDI environment
 * tables for P4 connections from the task parameters. getEnvironment() takes its provider URL from
 * getP4ConnectionURL and then calls addSaprouterSetting, which can overwrite the
 * TransportLayerQueue chosen earlier.
 */
package com.sap.smd.setup.tasks;

import com.sap.security.core.server.secstorefs.NotFoundException;
import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.agent.util.RunExec;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class  AgentConfigurationGenerator extends SetupTask
{
	
	public AgentConfigurationGenerator()
	{
		// With no running agent instance, system logging is switched to a mode without a log
		// configuration file.
		if(SMDAgent.get()==null)
		{
			SMDSystemLogger.setModeNoLogConfigurationFile();
		}
	}
	
	/**
	 * Only the classpath is quoted; for example java "/jdk/bin/java", cp "a.jar" and command "X"
	 * give /jdk/bin/java -DP4ClassLoad=P4Connection -Dsap.p4.remote_classloading=false -cp "a.jar"
	 * X.
	 */
	public String makeCommand(String java, String cp, String command, boolean verbose)
	{
		
		String c = "";
		c = c+java;
		c = c+" -DP4ClassLoad=P4Connection -Dsap.p4.remote_classloading=false ";
		c = c + "-cp \"";
		c = c+cp+"\" "+command;
		if(verbose)
		{
			log("");
			log("External Command Executed:"+SetupFileWriter.LBR+c);
			log("");
		}
		return c;
	}
	
	public void generateSecStore(String jdkpath, Properties props, boolean update) throws Exception
	{
		String java = jdkpath +File.separator+"bin"+ File.separator+"java";
		// The child process reuses this process's own classpath, so SecStoreFS must be loadable
		// here.
		String cp = System.getProperty("java.class.path");
		File file = Constants.FILE_SECSTORE_PROPERTIES;
		// When not updating, the existing file is copied to a backup named with a millisecond
		// timestamp suffix and then deleted, so a fresh store is created; in update mode it is
		// kept and only pairs change.
		if(file.exists())
		{
			if(!update)
			{
				FileUtils.copy(file, new File(Constants.FILE_SECSTORE_PROPERTIES.getAbsolutePath()+"."+new Date().getTime()));
				file.delete();
			}
		}
		if(!file.exists()) {
			RunExec re;
			//generate secstore; the path is quoted except on OS families 0 and 2
			if(!isOSFamily(0) && !isOSFamily(2))
			{
				re = new RunExec("Sectore Generation",makeCommand(java, cp, "com.sap.security.core.server.secstorefs.SecStoreFS  create " +
						"-f \""+Constants.FILE_SECSTORE_PROPERTIES.getAbsolutePath()+"\" -k \"\" -noenc",true));
			}else
			{
				re = new RunExec("Sectore Generation",makeCommand(java, cp, "com.sap.security.core.server.secstorefs.SecStoreFS  create " +
						"-f "+Constants.FILE_SECSTORE_PROPERTIES.getAbsolutePath()+" -k \"\" -noenc",true));
			}
			
			
			// Blocks until the child exits; a non-zero exit code logs its stdout and stderr and
			// throws before any pair is written.
			int result = re.execAndWaitFor();
			if(result!=0){
				log(re.getOutput());
				log(re.getError());
				throw new IOException(Constants.FILE_SECSTORE_PROPERTIES.getName()+": creation failed. exitcode= "+result);
			}
			log(Constants.FILE_SECSTORE_PROPERTIES.getName()+": has been created.");
		}
		SecStoreFS sec = SecureStorage.getAgentSecureStore();
		Enumeration en = props.propertyNames();
		while(en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			String value = props.getProperty(key);
			if(update)
			{
				// getStringValue only probes for the key; a NotFoundException falls back to
				// insertPair, so update mode also accepts keys that are not yet stored.
				try {
					sec.getStringValue(key);
					sec.updatePair(key, value);
				} catch (NotFoundException e) {
					log(Constants.FILE_SECSTORE_PROPERTIES.getName()+": update the property "+key+" but no previous value existing, so use insert method.");
					sec.insertPair(key, value);
				}	
				
			}else
			{
				sec.insertPair(key, value);
			}
			// In update mode every key is logged as "updated", including keys added through the
			// insert fallback.
			log(Constants.FILE_SECSTORE_PROPERTIES.getName()+": property "+key+" "+(update==true?"updated.":"inserted."));
		}
		
	}
	
	
	
	
	/**
	 * Load the runtime properties
	 * @throws IOException
	 */
	public Properties loadRuntimeProperties() throws IOException
	{
		Properties props = new Properties();
		// A missing file is not an error: defaults for authentication, connection interval and
		// initial runtime states are used instead.
		if(Constants.FILE_RUNTIME_PROPERTIES.exists())
		{
			FileInputStream input = null;
			try
			{
				input = new FileInputStream(Constants.FILE_RUNTIME_PROPERTIES);
				props.load(input);
			}finally
			{
				if(input!=null)
				{
					input.close();
				}
			}
		}else
		{
			props.setProperty("smdserver.connection.requiresAuthentication", "true");
			props.setProperty("smd.agent.connection.interval", "30000");
			props.setProperty("runtime.states.initial", "core.startup,core.patch.enabled");
		}

		String hostname = (String) props.remove("smdserver.host");
		String port = (String) props.remove("smdserver.port");
		if(hostname!=null && port!= null)
		{
			if(hostname.startsWith("sapms://"))
			{
				props.setProperty("smd.agent.connection.url", ManagingConnectionManipulator.buildConnectionURL(hostname.substring("sapms://".length()), port, 6));
			}else
			{
				props.setProperty("smd.agent.connection.url", ManagingConnectionManipulator.buildConnectionURL(hostname, port, 5));
			}
		}
		
		// smdagent.kksport is always removed, so it does not survive a load-and-write cycle.
		props.remove("smdagent.kksport");
		return props;
	}
	
	
	/**
	 * write the runtime.properties
	 * @param output
	 * @param props
	 * @throws IOException
	 */
	public void writeRuntimeProperties(File output, Properties props) throws IOException
	{
		// Parent directories are created and the previous file is backed up before the output
		// stream truncates it.
		createDirectories(output.getParentFile());
		backupPreviousSettings(output);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(output);
			SetupFileWriter template = new SetupFileWriter(output.getName(), IFileDescriptor.DESC_RUNTIME_PROPERTIES);
			template.addLineBreak(2);
			Enumeration en = props.propertyNames();
			// Keys are copied into a list and sorted, so the file is written in key order
			// regardless of insertion order.
			List listkey = Collections.list(en);
			java.util.Collections.sort(listkey);
			Iterator iter = listkey.iterator();
			while(iter.hasNext())
			{
				String key = (String) iter.next();
					// Values are trimmed before they are written.
					template.addProperty(key,props.getProperty(key).trim());
				template.addLineBreak();
			}
			

			// SetupFileWriter collects the content first and writes it in one call; the stream is
			// closed in finally even if writing fails.
			template.writeContent(fos);
		}finally
		{
			if(fos!=null)
			{
				fos.close();
			}
		}
	}
	
	/**
	 * extract environment from parameters for P4.
	 * 
	 * @return envir (hashtable)
	 */
	@SuppressWarnings("unchecked")
	protected Hashtable getEnvironment() throws IOException {
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial","com.sap.engine.services.jndi.InitialContextFactoryImpl");
		env.put("java.naming.provider.url", getP4ConnectionURL());
		env.put("java.naming.security.principal",getParameter("user",false).toString());
		env.put("java.naming.security.credentials",getParameter("pwd",false));
		
		
		String connection = getParameter("connection",false);
		// Only p4_ssl and ms_ssl select the ssl transport; a route parameter handled in
		// addSaprouterSetting replaces this value with "SAPRouter".
		if(connection.equalsIgnoreCase("p4_ssl") || connection.equalsIgnoreCase("ms_ssl"))
		{
			env.put("TransportLayerQueue", "ssl");
		}else
		{
			env.put("TransportLayerQueue", "None");
		}
		
		env.put("EnableNAT", "true");
		addSaprouterSetting(env);
		return env;
	}
	/**
	 * Generate the P4 URL needed for the connection. if the setting is set to 'none', null is returned and no connection is expected.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	protected String getP4ConnectionURL() throws IOException
	{
		String connection = getParameter("connection",false);
		String hostname = getParameter("hostname",true);
		String port =  getParameter("port",true);
		// The managing system is not activated.
		if("none".equalsIgnoreCase(connection))
		{
			return null;
		}
		if(hostname!=null && port!=null)
		{
			// Each connection name maps to a fixed type code for buildConnectionURL: p4 to 5, ms
			// to 6, p4_ssl to 4 and ms_ssl to 7.
			if (connection == null)
			{
				throw new IOException ("Cannot determine the connection type to Managing system (value:null)");
			}else if (connection.equalsIgnoreCase("p4"))
			{
				return ManagingConnectionManipulator.buildConnectionURL(hostname, port, 5);
				
			}else if (connection.equalsIgnoreCase("ms"))
			{
				return ManagingConnectionManipulator.buildConnectionURL(hostname, port, 6);
				
			}else if (connection.equalsIgnoreCase("p4_ssl"))
			{
				return ManagingConnectionManipulator.buildConnectionURL(hostname, port, 4);
				
			}else if (connection.equalsIgnoreCase("ms_ssl"))
			{
				return ManagingConnectionManipulator.buildConnectionURL(hostname, port, 7);
			}else
			{
				throw new IOException ("Cannot determine the connection type to Managing system (value:"+connection+")");
			}
		}else
		{
			// Thrown when hostname or port is missing and the connection is not "none".
			throw new IOException ("Cannot generate P4 connection URL (connection: "+connection+", hostname: "+hostname+", port: "+port+")");
		}
	}
	
	/**
	 * Adds the SAProuter settings to the environment when a route is given.
	 * @param env
	 */
	@SuppressWarnings("unchecked")
	private void addSaprouterSetting(Hashtable env)
	{
		// The password is added only together with a non-empty route; an empty route leaves env
		// unchanged.
		String saprouterpass = getParameter("pass",true);
		String saprouter = getParameter("route",true);
		if(saprouter!=null && saprouter.length()>0)
		{
			env.put("SAPRouter", saprouter);
			env.put("TransportLayerQueue", "SAPRouter");
			if(saprouterpass!=null && saprouterpass.length()>0)
			{
				env.put("SAPRouterPassword", saprouterpass);
			}
		}
	}
	
	/**
	 * extract environment from parameters.
	 * 
	 * @return envir (hashtable)
	 */
	@SuppressWarnings("unchecked")
	protected Hashtable getEnvironment(String host, String port)
	{
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial","com.sap.engine.services.jndi.InitialContextFactoryImpl");
		// The provider URL is host and port joined with a colon, for example "h" and "50004" give
		// "h:50004"; no TransportLayerQueue is set unless a route is given.
		env.put("java.naming.provider.url", host+":"+port);
		env.put("java.naming.security.principal",getParameter("user",false).toString());
		env.put("java.naming.security.credentials",getParameter("pwd",false));
		addSaprouterSetting(env);
		
		return env;
	}
}
