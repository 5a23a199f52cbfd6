/*
 * Runs a chain of diagnostic checks on a Diagnostics Agent installation, writes them to a report
 * and can pack logs and configuration files into a zip. executeTasks works out the agent,
 * instance, SID, profile and exe directories from the working directory. It checks the OS and
 * makes sure sapcontrol answers for the instance, starting sapstartsrv when needed. It then runs
 * the agent, JVM, network and kernel checks in that order, and each writes its own section through
 * display, displaySection and displayAlert. Most facts, including profile parameters, come from
 * external commands run through RunExec. The report stream opened in the constructor is closed
 * only at the end of a non-embedded run.
 */
package com.sap.smd.setup;

import com.sap.engine.interfaces.cross.AccessPoint;
import com.sap.engine.interfaces.cross.LoadBalancerImpl;
import com.sap.engine.services.security.exceptions.BaseLoginException;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.agent.util.RunExec;
import com.sap.smd.util.SMDAgentVersionHelper;
import com.sap.smd.util.SMDJarUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * Relies on the inherited log, newLine, align, displayDatetime, getOSFamily, getOSVendor and
 * isOSFamily helpers for all output and platform codes; family code 1 is the one checkOS reports
 * as WINDOWS, and every Windows branch below tests for it.
 */
public class SMDAgentDiagnostics extends SetupTask
{
  
  /**
   * When true, executeTasks neither builds the support zip nor flushes or closes the report
   * stream; it only ends with blank lines.
   */
  private boolean mm_embeddedVersion = false;
  
  /**
   * Stays null when the report file cannot be opened; executeTasks then prints a different closing
   * note and skips the flush and close.
   */
  private PrintStream mm_reportWriter = null;

  public SMDAgentDiagnostics ()
  {
    super();
    try
    {
      // Relative to the working directory, which executeTasks treats as the agent directory;
      // mkdirs leaves an existing folder as it is.
      File log = new File("log");
      log.mkdirs();
      // Opens with append set to false, so each run overwrites the previous report.
      mm_reportWriter = new PrintStream(new FileOutputStream(new File("log", "AgentSupportToolReport.log"), false));
      this.setLogWriter(mm_reportWriter);
    }
    catch(FileNotFoundException e)
    {
      // The run still goes on without a report file, with mm_reportWriter left null.
      log("Cannot save the Agent Support Report on filesystem.",e);
    } 
  }
  
  public void setEmbeddedVersion(boolean b){
    mm_embeddedVersion = b;
  }
  
  public static void main(String[] args)
  {
    try
    {
      // The process exit code is the value of executeTasks, e.g. 255 when no exe folder exists; if
      // an exception escapes, only the stack trace is printed and System.exit is not reached.
      System.exit(new SMDAgentDiagnostics().executeTasks());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public int executeTasks() throws Exception
  {
    
    // Stays null unless checkAgent runs and finds a profile; makeSupportLogs accepts null and then
    // adds no profile-specific filter.
    File prf = null;
  
    displayheaders();
           
    try{
      
	    // check the underlying OS
	    checkOS();
	       
	    // Check the agent installation directory structure.
	    
	    File dir_smdagent = new File(".").getCanonicalFile();
	    // The working directory must sit two levels under the SID directory: agent dir, then
	    // instance dir, then SID dir.
	    File dir_instance = dir_smdagent.getParentFile();
	    // Takes the last two characters of the instance directory name, so an instance directory
	    // named SMDA97 gives "97"; a name shorter than two characters throws
	    // StringIndexOutOfBoundsException, which the Throwable handler below logs.
	    String instanceNumber ="" + dir_instance.getName().charAt(dir_instance.getName().length()-2) + dir_instance.getName().charAt(dir_instance.getName().length()-1);
	    File dir_sid =  dir_instance.getParentFile();
	    // Profiles are read from <SID>/SYS/profile, a sibling path of the instance directory.
	    File dir_profile = new File(dir_sid,"SYS"+File.separator+"profile");
	    
	    File dir_exe = new File(dir_instance,"exe");
	    if(!dir_exe.exists())
	    {
	      // without an exe folder in the instance directory, use the one of the SID directory.
	      dir_exe = new File(dir_sid,"exe");
	      if(!dir_exe.exists())
	      {
	        log("!!ERROR!! Cannot find the sap exe binaries in folder "+ dir_exe.getAbsolutePath());
	        // This early return skips the support zip and the closing of the report stream,
	        // because both happen only after the try block.
	        return 255;
	      }
	    }
	            
	    displaySection("FileSystem Information");
	    display("File Encoding", System.getProperty("file.encoding"));
	  
	    // The non-Windows branch gathers user, ownership, limits and umask through shell commands;
	    // ls -l on the SID and agent directories shows which OS user owns the files.
	    if(getOSFamily() != 1){
	      display("Current OS User",SetupFileWriter.LBR+SetupFileWriter.LBR+executeOScommand("id"));
	      newLine();
	    // The boolean false keeps executeOScommand from echoing exit code and streams to standard
	    // output.
	    display("Diagnostics agent OS User",SetupFileWriter.LBR+SetupFileWriter.LBR+executeOScommand(new String[]{"ls","-l",dir_sid.getAbsolutePath()},false));
	    display("OS User owner of smd agent files",SetupFileWriter.LBR+SetupFileWriter.LBR+executeOScommand(new String[]{"ls","-l",dir_smdagent.getAbsolutePath()},false));
	    newLine();
	    log("INFORMATION: the temp directory must be writable by Managed systems OS users (group sapsys). " );
	    newLine();
	     display("OS User limits",SetupFileWriter.LBR+SetupFileWriter.LBR+executeOScommand(new String[]{"/bin/sh","-c","ulimit -a"},false));
	      newLine();
	      log("INFORMATION: The diagnostic agent needs a minimum of 256 MB of physical memory and 4096 open files, verify whether the current limits are compliantes.");
	      newLine();
	      display("Umask",executeOScommand(new String[]{"/bin/sh","-c","umask"},false));
	  
	    }else{
	    	 //Check whether the NT service is started
	    	  String listServices = executeOScommand("cmd /C net start | find \"SAP\"");
	          // Only services whose line contains SAP are listed, because the net start output is
	          // piped through find.
	          display("SAP NT services started",SetupFileWriter.LBR+listServices);
	          // Builds the expected service name from the SID directory name and the instance
	          // number, e.g. SID directory DAA and instance 97 give SAPDAA_97.
	          String pattern ="SAP"+dir_sid.getName()+"_"+instanceNumber;
	          // A null listing skips the check; otherwise a missing service ends the run with 355,
	          // again without the support zip or closing the report.
	          if(listServices != null && listServices.indexOf(pattern) == -1){
	        	  displayAlert("NT Service "+pattern+ " not started, Support tool cannot continue the analysis." ,"Start the NT service "+pattern+", if the NT service is not registered this is probably that SMD agent installation has failed.");
	        	  return 355;
	          }  
	    }		    
	    	    
	    // Every later check calls sapcontrol, so they run only when it answers; otherwise only an
	    // alert is written and the run moves on to the support logs.
	    boolean sapcontrolReady = startSapcontrol(dir_exe,instanceNumber,dir_instance,dir_profile);
	    if(sapcontrolReady){
		    prf = checkAgent(dir_smdagent, dir_instance, dir_sid,dir_profile);	    
		    checkJVM(dir_exe, prf, instanceNumber);
		    try{
		    	// An unresolvable host name aborts only the rest of the network section; the
		    	// kernel check below still runs.
		    	checkNetwork(dir_smdagent,dir_exe, prf, instanceNumber);
		    }catch(UnknownHostException e){
		    	log("Cannot resolve hostname",e);
		    	displayAlert("Hostname resolution not working correctly on this system","Check host name resolution configuration.");
		    }
		    checkKernelInfo(dir_exe,instanceNumber);
	    }else{
	    	displayAlert("Cannot start sap control on this platform, support tool stopped","Check SAP note XXXXX");
	    }
    }catch(Throwable e){
    
      // Any error or exception in the checks ends them here, but the support zip and report
      // closing below still take place.
      log("CRITICAL ERROR : Unexcepted error occurs",e);
    }
     
   
    
    //make support logs
    if(!mm_embeddedVersion){
    	// prf may still be null here if checkAgent never ran.
    	makeSupportLogs(prf);
	    newLine();
	    newLine();
	    // A null writer means the report file could not be created, so the note asks for the
	    // console output as well.
	    if(mm_reportWriter != null){
	     
	    	log("!!!!!!!!!!!!!!");
	    	log("NOTE: Attached support logs file generated to OSS message.");
	    }  
	    else
	    {
	    	log("!!!!!!!!!!!!!!");
	    	log("NOTE: Attached the console output and support logs file generated to OSS message.");
	    }  
	    log("!!!!!!!!!!!!!!");
	    // The stream is closed, so nothing should be logged to it after this point in the same
	    // run.
	    if(mm_reportWriter != null){
	    	mm_reportWriter.flush();
	    	mm_reportWriter.close();
	    }
    }else{
    	newLine();
	    newLine();
    }
    
    
    return 0;
  }
  
  /**
   * Asks sapcontrol for the instance's version info and writes the exit code and trimmed output; a
   * failure to run the command is logged and the section stays incomplete.
   */
  private void checkKernelInfo(File dir_exe, String instanceNumber) {
	displaySection("SAP Kernel Information");
	// The command is one string, which RunExec receives as is; the exe path is absolute so the
	// command does not depend on PATH.
	String cmd = dir_exe.getAbsolutePath()+File.separator+"sapcontrol -prot NI_HTTP -nr "+instanceNumber+" -function GetVersionInfo";
	RunExec exec = new RunExec("Get Kernel info ",cmd);	
	try
	{
		exec.exec();
		// The exit code shown is the value of waitFor, unlike getProfileParameter, which judges by
		// the value of exec.
		int exitCode = exec.waitFor();
	    display("GetVersionInfo call exit code",""+exitCode);
	    display("GetVersionInfo output" ,SetupFileWriter.LBR+SetupFileWriter.LBR+ exec.getOutput().trim());
	}catch(Exception e){
		 log("Error to call webservice method GetVersionInfo "+instanceNumber,e);
	}	
  }

  /**
   * sapcontrol reaches the instance through its sapstartsrv. When that service does not answer,
   * it is started with the instance's start profile (START_&lt;inst&gt;_*, else the instance profile
   * &lt;SID&gt;_&lt;inst&gt;_*), as smdstart.sh does, and asked again for a while.
   * @return true when sapcontrol gets answers for this instance number
   */
  private boolean startSapcontrol(File dir_exe, String instanceNumber, File dir_instance, File dir_profile) {
	// A sapcontrol call that already answers is enough; nothing is started in that case.
	displaySection("SAP Control");
	if (isSapcontrolReady(dir_exe, instanceNumber)) {
		display("sapstartsrv", "running");
		return true;
	}
	// On Windows sapstartsrv is the NT service checked before.
	if (getOSFamily() == 1) {
		// No start attempt is made on Windows, so a sapcontrol that does not answer ends in false.
		return false;
	}
	File sapstartsrv = new File(dir_exe, "sapstartsrv");
	File profile = null;
	// The start profile pattern comes first, the instance profile second, e.g. START_SMDA97_ and
	// then DAA_SMDA97_ for SID directory DAA and instance directory SMDA97.
	String[] patterns = {"START_" + dir_instance.getName() + "_", dir_instance.getParentFile().getName() + "_" + dir_instance.getName() + "_"};
	for (int i = 0; i < patterns.length && profile == null; i++) {
		final String pattern = patterns[i];
		File[] found = dir_profile.listFiles(new FileFilter() {
			public boolean accept(File f) {
				// Names with '.' or '~' are skipped, which excludes profile copies such as backups
				// carrying those characters.
				return f.getName().startsWith(pattern) && f.getName().indexOf('.') == -1 && f.getName().indexOf('~') == -1;
			}
		});
		if (found != null && found.length > 0) {
			// listFiles gives no defined order, so when several files match, whichever comes first
			// is used.
			profile = found[0];
		}
	}
	// Both the binary and a profile are required; when either is missing, only an error line is
	// logged and false is returned.
	if (!sapstartsrv.exists() || profile == null) {
		log("!!ERROR!! sapstartsrv does not answer and cannot be started (" + sapstartsrv.getAbsolutePath() + ", profile " + profile + ")");
		return false;
	}
	display("sapstartsrv", "not running, starting " + sapstartsrv.getAbsolutePath() + " pf=" + profile.getAbsolutePath());
	// The argument array is passed as separate arguments, so paths containing spaces stay intact.
	RunExec exec = new RunExec("Start sapstartsrv", new String[] {sapstartsrv.getAbsolutePath(), "pf=" + profile.getAbsolutePath(), "-D"});
	try {
		exec.execAndWaitFor();
		// Polls up to 10 times with one second between tries, so the service gets about 10 seconds
		// to come up before the attempt counts as failed.
		for (int i = 0; i < 10; i++) {
			if (isSapcontrolReady(dir_exe, instanceNumber)) {
				display("sapstartsrv", "started");
				return true;
			}
			Thread.sleep(1000);
		}
	} catch (Exception e) {
		log("Cannot start sapstartsrv", e);
	}
	// Reached both after the polling runs out and after an exception, so the collected output and
	// error of the start command are always logged on failure.
	log("!!ERROR!! sapstartsrv does not answer: " + exec.getOutput() + exec.getError());
	return false;
  }

  /**
   * @return true when sapcontrol reads a profile parameter (SAPSYSTEM) of this instance
   */
  private boolean isSapcontrolReady(File dir_exe, String instanceNumber) {
	// Reading the SAPSYSTEM parameter serves only as a probe that the instance answers; its value
	// is not used.
	RunExec exec = new RunExec("sapcontrol", new String[] {new File(dir_exe, "sapcontrol").getAbsolutePath(),
			"-prot", "NI_HTTP", "-nr", instanceNumber, "-function", "ParameterValue", "SAPSYSTEM"});
	try {
		// All three conditions must hold: exec and waitFor both give 0 and the output contains OK.
		// Because of short-circuiting, waitFor is not called when exec already gives a non-zero
		// value.
		return exec.exec() == 0 && exec.waitFor() == 0 && exec.getOutput().indexOf("OK") != -1;
	} catch (InterruptedException e) {
		return false;
	}
  }

  private void makeSupportLogs(File prf)
  {
  	displaySection("Logs Information");
    try{
    	String etchosts = null;
    	if(getOSFamily() == 1){
    		// On Windows, the hosts folder path comes from the shell's expansion of %systemroot%,
    		// which is captured as command output.
    		String path = executeOScommand("cmd /C echo %systemroot%\\System32\\drivers\\etc");
    		etchosts = path;
    	}else{
    		etchosts = "/etc";
    	}
    	// Roots for the zip, relative to the working directory: the instance directory, the SID's
    	// SYS directory and the folder holding the hosts file.
    	String[] files =
    		new String[]{
		        ".."
		      ,  ".."+File.separator+".."+File.separator+"SYS"
		      ,  etchosts   
    	};
    	
    	// Builds a file-name-safe timestamp from Date.toString by trimming it and turning spaces
    	// into underscores and colons into dashes, so a time of 10:15:30 becomes 10-15-30.
    	String now = new Date().toString();
    	now = now.trim();
    	now = now.replace(' ', '_');
    	now = now.replace(':','-');
    	// The zip is written into the working directory, the agent directory.
    	File dest = new File("."+File.separator+"supportLogs_"+now+".zip");
    	
    	FileInputStream inp = null;
    	SMDJarUtils u = new SMDJarUtils();
    	// Name fragments handed to makeJarFromDir as its filter together with the roots above.
    	Vector filter = new Vector();
    	filter.add(".properties");
    	filter.add(".log");
    	filter.add(".out");
    	filter.add(".b00");
    	filter.add(".b01");
    	filter.add("localhost");
    	filter.add("vmprop");
        filter.add(".trc");
        filter.add(".trc");
        filter.add("stderr0");
        filter.add("stderr1");
        filter.add("stderr0");
    	filter.add("stderr1");
    	filter.add("stderr2");
    	filter.add("dev_jcmon");
    	filter.add("dev_jcontrol");
        filter.add("dev_smdagent");
        filter.add("log-configuration.xml");
        filter.add("hosts");
        filter.add("resolv.conf");
        filter.add("smdagent.properties");
        filter.add("INSTSTAT");
        
        if(prf != null){
        	// Adds the profile name's tail from the last underscore onward, e.g. DAA_SMDA97_myhost
        	// gives _myhost, so files carrying that suffix are matched too.
        	int ind = prf.getName().lastIndexOf('_');
        	if(ind != -1){
        		filter.add(prf.getName().substring(ind));
        	}
        }
        filter.add("DEFAULT.PFL");
        filter.add("dev_SMDAgent");        
       
        u.makeJarFromDir(dest.getAbsolutePath(),files,filter);
       
        display("Support logs file (OSS)" , dest.getAbsolutePath());
    	
        
        
    }catch(IOException e){
    	// Only IOException is caught here; any other exception from the zip step reaches the
    	// caller.
    	log("Cannot create zip file of support logs",e);
    }
    
    
  }

  private void checkNetwork(File dir_smdagent,File dir_exe, File prf, String instanceNumber) throws UnknownHostException
  {
  	displaySection("Network Information");
  	// Both values come from sapcontrol; a failed lookup yields the text NOT FOUND!, which is then
  	// passed to name resolution below.
  	String sapglobalhost = getProfileParameter(dir_exe, instanceNumber, "SAPGLOBALHOST");
  	String saplocalhost = getProfileParameter(dir_exe, instanceNumber, "SAPLOCALHOST");
  	try
    {
  		InetAddress addip = InetAddress.getLocalHost();
  		newLine();
  	    display("Localhost resolution",addip.getCanonicalHostName()+", "+addip.getHostName()+", "+addip.getHostAddress());
  	    
  	}catch(UnknownHostException e){
  		log("Cannot resolve hostname 'localhost'",e);
  		displayAlert("Localhost loopback not working","Check localhost network configuration.");
  	}
  	
  	

  	//hostnames resolution
	newLine();
   
	display("SAPGLOBALHOST",sapglobalhost);
	// getAllByName throws UnknownHostException for a name it cannot resolve, which leaves this
	// method and is turned into an alert by executeTasks, so the managing-connection checks below
	// are then skipped.
	InetAddress[] ips = InetAddress.getAllByName(sapglobalhost);
	for(int i=0;i<ips.length;i++){
		InetAddress address=ips[i];
		display("SAPGLOBALHOST resolution ["+i+"]",address.getCanonicalHostName()+", "+address.getHostName()+", "+address.getHostAddress());
		
	}
	newLine();
	display("SAPLOCALHOST",saplocalhost);
	ips = InetAddress.getAllByName(saplocalhost);
	for(int i=0;i<ips.length;i++){
		InetAddress address=ips[i];
		display("SAPLOCALHOST resolution ["+i+"]",address.getCanonicalHostName()+", "+address.getHostName()+", "+address.getHostAddress());
		
	}
	newLine();   
	
	display("HTTP Proxy",System.getProperty("proxyHost"));
	display("HTTP Proxy port",System.getProperty("proxyPort"));
	display("HTTP non Proxy hosts",System.getProperty("http.nonProxyHosts"));
	
	// Load the agent runtimes properties
	newLine();  
    Properties runtime = new Properties();
    loadAgentRuntimeProperties(dir_smdagent,runtime);
    
    // Pings 
    String p4url = ManagingConnectionManipulator.getCurrentURLConnection();
    ManagingConnectionManipulator con = new ManagingConnectionManipulator();
    if(p4url != null){
    	display("Connection type","P4 - "+p4url);
    	try
		{
			// For these protocol type codes only a recommendation is printed; a RemoteException
			// here is ignored, because the same call is made again below with its own handling.
			if(con.getProtocolType() == 5 || con.getProtocolType() == 0
					|| con.getProtocolType() == 4 || con.getProtocolType() == 1 ){
				newLine();
				log("SAP RECOMMENDATION: Use a message server connection to connect the Diagnostics Agent to Managing system. " );
			}
		}
		catch(RemoteException e1)
		{
		}
    	int portValue;
		try
		{
			// Port, host and user are read in turn; a failure on any of them writes an alert and
			// ends the network section at once.
			portValue = con.getPort();
		}catch(RemoteException e){
			log("Connection to managing system failed",e);
    		displayAlert("Cannot retrieve the tcp/ip port in runtime.properties","Re-execute the smdsetup script to reset the managing connection settings.");
    		return;
		}
    	String hostname;
		try
		{
			hostname = con.getHost();
		}catch(RemoteException e){
			log("Connection to managing system failed",e);
    		displayAlert("Cannot retrieve the managing system hostname  in runtime.properties","Re-execute the smdsetup script to reset the managing connection settings.");
    		return;
		}
		newLine();
		String j2eeUser;
		try
		{
			j2eeUser = con.getJ2EEUser();
			display("Managing J2EE User",j2eeUser);
		}catch(RemoteException e){
			log("Connection to managing system failed",e);
    		displayAlert("Cannot retrieve the managing system j2ee user in secstore.properties","Re-execute the smdsetup script to reset the managing credentials settings.");
    		return;	
		}
    	ips = InetAddress.getAllByName(hostname);
    	for(int i=0;i<ips.length;i++){
    		InetAddress address=ips[i];
    		display("Managing Hostname resolution ["+i+"]",address.getCanonicalHostName()+", "+address.getHostName()+", "+address.getHostAddress());
    		
    	}
    	newLine();
    	// nslookup and ping run against the managing host name, while the label shows the
    	// SAPLOCALHOST value.
    	display("Nslookup '"+saplocalhost+"'",SetupFileWriter.LBR+nslookup(hostname));
    	newLine();
    	// The ping below sends 20 requests, so this step takes a noticeable time.
    	log("Please wait....");
    	newLine();
    	display("Ping '"+saplocalhost+"'",SetupFileWriter.LBR+pingNative(hostname));
    	long start = 0;
    	long end = 0;
    	
    	try{
    	  // Protocol types other than 3, 6, 7 and 8 are tested with a plain TCP connect to host
    	  // and port; those four go through the message server over HTTP instead.
    	  if(con.getProtocolType() != 3 && con.getProtocolType() != 6 &&
    	  	con.getProtocolType() != 8 && con.getProtocolType() != 7)
    	  { 
    	  
		    	try
				{
					// Only the connect itself is tested; the socket is closed again without
					// sending data.
					Socket socket = new Socket(hostname, portValue);
					socket.setSoTimeout(150000);
					socket.close();
				}catch(UnknownHostException e){
					log("Cannot connect to Managing system by P4.",e);
		        	displayAlert("Cannot establish p4 connection with Managing system.", "Check the network name resolution (DNS, etc/hosts, ...) of this system (command to check ping "+hostname+").");
				}catch(IOException e){
					log("Cannot connect to Managing system by P4.",e);
		        	displayAlert("Cannot establish p4 connection with Managing system.", "Check if the port is open and accessible from this host (SAPLOCALHOST).");
				}
    	  }else{
    	  	
    	  	  try{
	    	  	    start = System.currentTimeMillis();
	    	    	// Reads the message server's logon text page over plain HTTP from the managing
	    	    	// host and port, and logs each line with the time taken.
	    	    	URL httpurl = new URL("http://"+hostname+":"+portValue+"/msgserver/text/logon");
	    	    	URLConnection urlConnection = httpurl.openConnection();
                    newLine();
                    log("Message server access points found:");
	    	    	newLine();
	    	    	BufferedReader reader = new BufferedReader( 
	    	    			new InputStreamReader(urlConnection.getInputStream())); 
	    			String line = null;
	    			try{
	    			while( ( line = reader.readLine() ) != null ) 
	    			{
	    				log(line); 	
	    			} 
	    			}finally{
	    				reader.close();
	    			}
	    			newLine();
	    			end = System.currentTimeMillis();
	    			log("access points retrieved in "+(end-start)+" ms.");
	    			
	    			//Check whether the J2EE Message server host defined in message sevrver is resolvable by agent
	    			LoadBalancerImpl ld = new LoadBalancerImpl();
	    			// Asks the load balancer for a P4 access point through the message server, to
	    			// check that the host name it reports can be resolved from here.
	    			AccessPoint apoint = ld.getAccessPoint("ms", hostname, portValue, "P4", new Properties());
	    			
	    			if(apoint == null){
	    				displayAlert("No P4 access point available","Diagnostics Agent uses the J2EE Message server (SCS) of Solution Manager stack, not ABAP message server.");
	    			}else{
	    				String hostp4 = apoint.getHost();
	    				try{
	    					// Only resolution is tested; the addresses found are not used.
	    					InetAddress.getAllByName(hostp4);
	    				}catch(UnknownHostException e){
	    					displayAlert("Cannot resolve the hostname '"+hostp4+"'of J2EE server","J2EE Message server (SCS) reports the p4 hostname "+hostp4+" but Diagnostics agents cannot resolve the hostname, so check the network hostname resolution to fix this problem.");
	    				}
	    			}
	    	    	
    	    	}catch(Exception e){
    	    		 log("Cannot connect to Managing system by Message Server connection.",e);
    		    	 displayAlert("Cannot establish a connection with J2EE Message server of Managing system.","" +
    		    	 		" 1 - Check the network name resolution (DNS, etc/hosts, ...)." +SetupFileWriter.LBR+
    		    	 		"\t\t\t\t 2 - Check J2ee message server port is opened and correct (needs HTTP port 81<SCS_INSTANCE_NUMBER>)." +SetupFileWriter.LBR+
    		    	 		"\t\t\t\t 3 - Check J2ee message server is started.");
    		    	 // Any failure in the message-server path ends the section before the JNDI
    		    	 // login test below.
    		    	 return;
    	  	  }
    	  }
    	  
	    	  	try{
	    	    		Properties p = new Properties();
	    	    		// JNDI settings for a login to the P4 URL with the agent's user and
	    	    		// password read from the agent secure store.
	    	    		p.put("java.naming.factory.initial","com.sap.engine.services.jndi.InitialContextFactoryImpl");
	    	    		p.put("java.naming.provider.url", p4url);
	    	    		p.put("java.naming.security.principal", SecureStorage.getAgentSecureStore().getStringValue("smd/agent/User"));
	    	    		p.put("java.naming.security.credentials", SecureStorage.getAgentSecureStore().getStringValue("smd/agent/Password"));
	    	    		try
	    	    		{
    	    				start = System.currentTimeMillis();
    	    				InitialContext ctx = new InitialContext(p);
    	    				end = System.currentTimeMillis();
    	    				// InitialContext creation and the lookup are timed separately, and
    	    				// both durations appear in the success line.
    	    				long iniLong = end-start;
    	    				start = System.currentTimeMillis();
    	    				Object obj = ctx.lookup("smdserver");
    	    				end = System.currentTimeMillis();
    	    				// A null lookup result counts as a failed connection and ends the
    	    				// section.
    	    				if(obj == null){
    	    	    			displayAlert("Cannot establish a p4 connection with Managing system.","The JNDI object is not available in registry probably because the SMD Maintenance mode is enabled.");
    	    	    			return;
    	    	    		}
    	    				newLine();
    		  				display("Managing connection established","Yes, ping server ok. (Initialcontext takes "+iniLong+" ms / Lookup takes "+(end-start)+ " ms).");
	    	    		}catch(javax.naming.NamingException e){
	    	    			log("Cannot connect to Managing system by P4.",e);
            				// NoPermissionException, or a BaseLoginException found as cause or
            				// root cause, is reported as an authorization problem; any other
            				// NamingException is reported with the maintenance-mode hint.
            				if( (e instanceof javax.naming.NoPermissionException) || (e  .getCause() instanceof com.sap.engine.services.security.exceptions.BaseLoginException)
            						|| (e  .getRootCause() instanceof com.sap.engine.services.security.exceptions.BaseLoginException)){
            					displayAlert("Cannot establish a p4 connection with Managing system.","An authorization problem occurred, whether the user  "+con.getJ2EEUser()+" is a member of a group or role Administrator, if the user is not locked and password is still valid. Re-execute smdsetup script to update the credentials settings of Managing system.");
            				}else{
            					displayAlert("Cannot establish a p4 connection with Managing system.","The JNDI object is not available in registry probably because the SMD Maintenance mode is enabled.");
            				}
	    	    	  }
	    	  	}catch(Exception e){
	    	  		 // Catches failures outside the naming calls, such as reading the secure
	    	  		 // store, and reports them as invalid credentials.
	    	  		 log("Cannot connect to Managing system by P4.",e);
	            	 displayAlert("Cannot establish a p4 connection with Managing system.","J2EE user credentials are not valid, Re-execute smdsetup script to update the credentials settings of Managing system." );
	    	  	}
		  }
		  catch(RemoteException e){
		    	log("Connection to managing system failed",e);
	    		displayAlert("Cannot retrieve the connection type of managing system in runtime.properties","Re-execute the smdsetup script to reset the managing connection settings.");
	    		return;
		  }
    	   
    	    
    }else{
    	display("Connection type","SLD");
    	try{
    	// Throwable is caught, so any failure while reading or printing the SLD settings only
    	// produces an alert.
    	display("Connection settings", con.getSLDSettings().toString());
    	}catch(Throwable e){
    		log("Cannot load runtime.properties",e);
        	displayAlert("Cannot retrieve SLD settings in runtime.properties","Re-execute the smdsetup script to reset the SLD connection settings.");
    		
    	}
    }
  }
  
  private void checkJVM(File dir_exe, File prf,String instanceNumber)throws IOException
  {
  	displaySection("JDK Information");
  	// The JDK path configured in the instance profile; a failed lookup yields NOT FOUND!, which
  	// then fails the javac test below.
  	String jdkpath = getProfileParameter(dir_exe, instanceNumber, "jstartup/vm/home");
  	Properties agentInstanceProperties = new Properties();
  	loadAgentInstanceProperties(dir_exe, prf, agentInstanceProperties,instanceNumber);
  	display("JDK in profile",jdkpath);
  	// A JDK is recognised by the presence of bin/javac, with the .exe suffix on the Windows
  	// family.
  	File javac = new File(jdkpath,"bin"+File.separator+"javac"+(isOSFamily(1)?".exe":""));
  	if(!javac.exists())
  	{
  		displayAlert("JVM path specified in agent instance profile is not a JDK.","Diagnostics agent can be run only on JDK version (not JRE).");
  	}
  	display("Java Home",System.getProperty("java.home"));
  	// A prefix test, so the running JVM passes when its java.home lies anywhere under the
  	// profile's JDK path, e.g. a jre subfolder of that JDK.
  	if(!System.getProperty("java.home").startsWith(jdkpath))
  	{
  		displayAlert("JVM path specified in agent instance profile is different of JVM used in smdsetup script.","Check the JVM path in profile and update if necessary.");
  	}
    // executeOScommand falls back to standard error when standard output is empty, which is where
    // java -version writes its text.
    display("Java Version",SetupFileWriter.LBR+executeOScommand(jdkpath + File.separator+"bin"+File.separator+"java -version"));
    display("JVM name",System.getProperty("java.vm.name"));
    display("Java Vendor",System.getProperty("java.vm.vendor"));
    display("Java Version",System.getProperty("java.version"));
    display("Java Fullversion",System.getProperty("java.fullversion"));
    display("Java Classpath",System.getProperty("java.class.path"));
    display("Java Runtime version",System.getProperty("java.runtime.version"));
    display("Java Specfic. version",System.getProperty("java.specification.version"));
    			
  	// The version rule is applied only when the running JVM is the one from the profile, since
  	// otherwise the current JVM's version says nothing about the profile's JDK.
  	if( !isJDK1_4() && !isJDK1_5() && System.getProperty("java.home").startsWith(jdkpath))
  	{
  		displayAlert("JVM path specified in agent instance profile is not compliant with Agent JDK prerequisites.","JDK version must be only 1.4 or 1.5 version.");
  	}   
  	// check Recommended JDK versions
  	if( getOSVendor() == 0   || (getOSVendor()==5 && System.getProperty("os.arch").startsWith("amd64")))
   	{
  		if(isJDK1_4()){
  			// the J9 options must be set in the java parameters of the agent node
  			String nodename = new File(".").getCanonicalFile().getName();
  			nodename = nodename.trim().toLowerCase();
  			String params = agentInstanceProperties.getProperty(nodename+".javaParameters");
  			boolean isj9 = false;
  			if(params != null){
  				// Both -Xj9 and -Xgcpolicy:gencon must be present; if the parameter key is missing
  				// entirely, no alert is raised.
  				if(params.indexOf("-Xj9") != -1 && params.indexOf("-Xgcpolicy:gencon") != -1){
  					isj9 = true;
  				}else{
  					displayAlert("JVM path specified in agent instance profile is not compliant with Agent JDK prerequisites.",
  					"JDK parameters on AIX or Linux x86_64 system must activate J9 technology (SAP Note 1093831)");
  				}
  			}
  		}
  	}
  	
  	if(getOSVendor() == 10){
  		String java_version= System.getProperty("java.version");
  		if(isJDK1_4() && java_version.compareTo("1.4.2.17") < 0){
  			displayAlert("JVM path specified in agent instance profile is not compliant with Agent JDK prerequisites.","JDK version on HP-UNIX system must be 1.4.2.17 or higher");
  		}
  	}
  	
  	
  }
  
  
  

  /**
   * Fills the given Properties from configuration/runtime.properties under the agent directory; a
   * missing or unreadable file only logs an error and leaves the Properties unchanged.
   */
  private void loadAgentRuntimeProperties(File dir_agent, Properties agentRuntimeProperties)
  {
  	File fip = new File(dir_agent,"configuration"+File.separator+"runtime.properties");
    if(fip.exists())
    {
      FileInputStream inpstream = null;
      try
      {
        inpstream = new FileInputStream(fip);
        agentRuntimeProperties.load(inpstream);
      }
      catch(Exception e)
      {
      	log("!!ERROR!! cannot load the agent runtime properties "+ fip.getAbsolutePath());
      }finally{
      	// Closes the stream in every case and ignores close failures, so a load error cannot leak
      	// the file handle.
      	try{if(inpstream != null) inpstream.close();}catch(IOException e){}
      }
    }else{
    	log("!!ERROR!! cannot load the agent runtime properties "+ fip.getAbsolutePath());
    }
  }
  
  
  /**
   * Loads the file named by the jstartup/instance_properties profile parameter; the returned
   * string is used as a path as is, and a missing file only logs an error.
   */
  private void loadAgentInstanceProperties(File dir_exe, File prf, Properties agentInstanceProperties,String instanceNumber)
  {
  	String instance_props = getProfileParameter(dir_exe, instanceNumber, "jstartup/instance_properties");
  	File fip = new File(instance_props);
    if(fip.exists())
    {
      FileInputStream inpstream = null;
      try
      {
        inpstream = new FileInputStream(fip);
        agentInstanceProperties.load(inpstream);
      }
      catch(Exception e)
      {
      	log("!!ERROR!! cannot load the agent instance properties "+ instance_props);
      }finally{
      	try{if(inpstream != null) inpstream.close();}catch(IOException e){}
      }
    }else{
    	log("!!ERROR!! cannot load the agent instance properties "+ instance_props);
    }
  }
  
  
  
  
  private File checkAgent(File dir_smdagent, File dir_instance, File dir_sid,File dir_profile)throws IOException
  {  
    displaySection("Agent Information");
    display("Diagnostics agent version", SMDAgentVersionHelper.getAgentVersionFromJarFile());
    display("Diagnostics agent path",dir_smdagent.getAbsolutePath());
    
    final String profile_pattern = dir_sid.getName() + "_" +  dir_instance.getName();
    // Keeps profiles whose name starts with <SID>_<instance dir> and splits into exactly three
    // underscore-separated parts, e.g. DAA_SMDA97_myhost, so a host part containing an underscore
    // is not matched.
    File[] profiles = dir_profile.listFiles(new FileFilter(){
         public boolean accept(File pathname){
         if(pathname.getName().startsWith(profile_pattern)){  
             // skip profile copies carrying a suffix with '.' or '~'
	         String[] tokens = pathname.getName().split("_");
	         if( tokens.length == 3 && pathname.getName().indexOf('.') == -1 && pathname.getName().indexOf('~') == -1){
	         	return true;
	         }
         }
         return false;
        }
    });
    
    File prf = null;
    if(profiles != null && profiles.length != 0){
      // The first match from listFiles is taken, in no defined order; it is also the profile
      // passed on to checkJVM and makeSupportLogs.
      prf = profiles[0];
      display("Diagnostics agent profile",prf.getAbsolutePath());
    }else{
      display("Diagnostics agent profile", "NOT FOUND !!!");
    }
	  
	  return prf;
  }
  

  private void checkOS()
  {
  	displaySection("OS Information");
    display("OS",System.getProperty("os.name"));
    display("OS Version",System.getProperty("os.version"));	
    display("OS Architecture",System.getProperty("os.arch"));
    display("OS data model",System.getProperty("sun.arch.data.model"));
    int osf = getOSFamily();
    // Family codes outside 0 to 3 print no family line at all.
    switch(osf)
    {
      case 0 : display("OS family","UNIX");break;
      case 1 : display("OS family","WINDOWS");break;
      case 2 : display("OS family","OS/400");break;
      case 3 : display("OS family","UNKNOWN");break;
      
    }
    // The vendor is printed as its raw numeric code.
    display("OS type",""+getOSVendor());
  }
  
  /**
   * Every alert has the same block layout, a cause line and a resolution line framed by blank
   * lines, so warnings stand out in the report.
   */
  private void displayAlert(String cause,String help)
  {
  	newLine();
  	log("  WARNING: Open issue");
  	log("\t\tCause     : "+cause);
  	log("\t\tResolution: "+help);
  	newLine();
  }
  
  private void displaySection(String label)
  {
  	newLine();
  	log( "  [+] "+label);
  	log( "      ---------------");
  	newLine();
  }
  

  
  /**
   * Runs sapcontrol ParameterValue and returns the text after the first OK in the trimmed output,
   * e.g. output "ParameterValue\nOK\n/usr/jdk" gives /usr/jdk. Every failure, whether a non-zero
   * value from exec, no OK in the output or an exception, gives the literal NOT FOUND!.
   */
  private String getProfileParameter(File dir_exe, String instanceNumber, String parameter)
  {
  	String cmd = dir_exe.getAbsolutePath()+File.separator+"sapcontrol -prot NI_HTTP -nr "+instanceNumber+" -function ParameterValue "+parameter;
  	RunExec exec = new RunExec("Get Profile Parameter "+parameter,cmd);
  	
    try
	{
		int exitcode = exec.exec();
	  	exec.waitFor();
	  	
	  	// Only the value returned by exec is checked; the result of waitFor is ignored.
	  	if(exitcode != 0){
	  		return "NOT FOUND!";
	  	}
	  	
	  	String res = exec.getOutput().trim();
	  	
	  	int ind = res.indexOf("OK");
	  	
	  	if(ind==-1){
	  		return "NOT FOUND!";
	  	}
	  	
	  	res = res.substring(ind+2).trim();
	  	
	  	return res;
	  	
	  	
	}catch(Exception e){
		 log("Error to retrieve the sap parameter "+parameter,e);
		 return "NOT FOUND!";
	}	
  }
  
  private String nslookup(String host)
  {
  	String cmd = "nslookup "+host;
  	RunExec exec = new RunExec("Nslookup "+host,cmd);
  	
    try
	{
	  	// Output is returned whatever the command's exit status; only an exception gives Not
	  	// Available.
	  	exec.exec();
	  	exec.waitFor();
	  	return exec.getOutput();	  	
	}catch(Exception e){
		 log("Error to execute nslookup "+host,e);
		 return "Not Available";
	}	
  }
  
  private String pingNative(String host)
  {  
    //windows
    RunExec exec = null;
    if(getOSFamily() == 1){
    	// Both variants send 20 echo requests; on Windows, -a also asks ping to resolve the
    	// address to a name.
    	String cmd = "ping -a -n 20 "+host;
    	exec = new RunExec("ping "+host,cmd);
    }else{
    	//ping unix.
    	exec = new RunExec("ping "+host,new String[]{"ping","-c", "20",host});	
    } 
    
    try
	{
	  	exec.exec();
	  	exec.waitFor();
	  	return exec.getOutput();	  	
	}catch(Exception e){
		 log("Error to execute ping "+host,e);
		 return "Not Available";
	}	
  }
  
  /**
   * Returns standard output, or standard error when the output is empty, or Not Available if
   * running fails; the single string is handed to RunExec as given.
   */
  private String executeOScommand(String cmd)
  {
  	RunExec exec = new RunExec("generic cmd ",cmd);
  	
    try
	{
	  	exec.exec();
	  	exec.waitFor();
	  	String out = exec.getOutput();
	  	if(out.length() != 0){
	  		return out;
	  	}else{
	  		return exec.getError();
	  	}	  	
	}catch(Exception e){
		 log("Error to execute generic command ",e);
		 return "Not Available";
	}	
  }
  
  /**
   * Unlike the single-string variant, this one returns only standard output, with no fallback to
   * standard error. With v true it also prints exit code, output and error to standard output.
   */
  private String executeOScommand(String[] args,boolean v)
  {
	RunExec exec = new RunExec("generic cmd ",args);

	try
	{
		exec.exec();
		int exitCode = exec.waitFor();

		if(v)
		{
			System.out.println("e2 " + exitCode + " out: " + exec.getOutput() + " err: " + exec.getError());
		}

	return exec.getOutput();
	}catch(Exception e){
		log("Error to execute generic command ",e);
		return "Not Available";
	}	
}


  private void displayheaders()
  {
  	newLine();
  	log( "Agent Support Tool - version 1.0");
  	log( "--------------------------------");    	
  	newLine();
  	displayDatetime();
    newLine();
  }
  
  /**
   * The label, wrapped as "*) label : ", goes through align with width 50 before the value is
   * appended, so values line up in the report.
   */
  private void display(String label,String info)
  {
  	log(align("*) "+label+" : ",50) + info);
  }



/**
 * Ignores its arguments and runs the same sequence as executeTasks without arguments, returning
 * its exit code.
 */
public int executeTasks(String[] args) throws Exception {
	
	return this.executeTasks();
}

}
