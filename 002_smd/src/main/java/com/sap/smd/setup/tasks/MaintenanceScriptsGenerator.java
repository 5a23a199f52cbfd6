/*
 * Writes the launcher script for the agent's maintenance tool into a scripts directory, as a shell
 * script for OS family 0 or a batch file for OS family 1. executeTasks reads the parameters,
 * derives the instance directory from sapdir, sid, prefix and number, creates the scripts
 * directory and hands off to one of the two generators. Both generators back up the old script,
 * write a banner, change into the agent directory, set the jdk, cpbasedir and classpath variables,
 * run SetupMaintenance with the caller's arguments, and change back to the scripts directory. The
 * result is 0 on success, 3 on an IOException and -1 on any other exception, and main exits with
 * that status.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>Title: MaintenanceScriptsGenerator </p>
 * <p>Description: generates the Diagnostics agent maintenance script.</p>
 */

public class MaintenanceScriptsGenerator extends SetupTask  
{  
         
  /**
   * Programmatically invocation of the main tasks once you have created this 
   * instance.
   * 
   * @param args contains the various parameter passed for the setup process
   * @return the status of the processing.
   */              
  
  public int executeTasks(String[] args) throws Exception {
      // Parameters must be parsed first, because executeTasks reads every value through
      // getParameter and getParameterNotNull.
      parseCMDLine(args);
      return this.executeTasks();
  }
      
  /**
   * MAIN start the tasks at the command line level.
   */  
  public static void main(String[] args)
  {
    MaintenanceScriptsGenerator  instance = new MaintenanceScriptsGenerator();
    
    // analyze the command line, provide correct feedback to the user.    
    int  ec = instance.checkPrerequisites(args);
    // A nonzero prerequisite status ends the process before anything is logged or generated.
    if(ec!=0){
      System.exit(ec); // missing parameter !
    }
    instance.dumpParameters();                      
    instance.newLine();    
    instance.log("Start the setup task Diagnostics agent maintenance script generation..." );    
    instance.newLine();
    try{
      ec = instance.executeTasks(); 
      instance.newLine();     
      instance.displayDatetime();
      instance.log("Task completed with status "+(ec==0 ? "SUCCESS" : "ERROR") +" ("+ec+")"); 
      System.exit(ec); 
    } 
    catch(Exception e){
      instance.newLine();     
      instance.displayDatetime();
      instance.log("Error occurs during the task execution.", e);      
      System.exit(-1);
    }
  }
    
  /**
   * Returns the appropriate script name depending on the operating system
   * @return
   */
  public String getSMDSetupScriptName() {
  	
  	String basename = "smdsetup";
  	
  	// check if the agent.path is available
  	// suffix the script name with the part of the agent folder name after '_'.
  	String agentpath = getParameter("Agent.Path",true);
  	// Only the text after the first underscore of the agent folder name is appended, so a folder
  	// named a_b_c gives the base name smdsetup_b_c, and a name without an underscore keeps
  	// smdsetup.
  	if(agentpath!=null){
  		String folderName = (new File(agentpath)).getName();
  		int index  = folderName.indexOf("_");
  		if(index!=-1){
  			basename +=  "_"+folderName.substring(index+1);
  		}
  	}
	// Any OS family other than 0 or 1 falls through to the .sh name.
	if( isOSFamily(0))
	  return basename+".sh";
	if( isOSFamily(1)) 
	  return basename+".bat";
	
	// fallback is on the Unix runtime
	return basename+".sh";
  }


  /**
   * Start the core process of the SetupTask.
   * 
   * Check the parameters, and write out the result.
   */
  public int executeTasks() {     
    
    try{
      
     String  jdk     = getParameterNotNull("javahome");    
     
     String  sid       = getParameterNotNull("sid");
     String  number    = getParameterNotNull("number");
     String  sapdir    = getParameterNotNull("sapdir");
     String  prefix    = getParameter("prefix", true);
     // A missing or empty prefix defaults to J, so with number 98 the instance folder name is J98.
     if(prefix==null || prefix.length()==0)
       prefix = "J";         
     String  SMDA710   = getParameter("smdagentype",true);
        
     String name     = prefix+number;    
     // For example, sapdir /usr/sap, sid DAA, prefix J and number 98 give the instance directory
     // /usr/sap/DAA/J98, with FSEP as the separator.
     String smddir   = sapdir+SetupFileWriter.FSEP+sid;
     String instDir  = smddir+SetupFileWriter.FSEP+name;
     
     String scriptdir      = getParameterNotNull("scriptsdir");     
     String cpBaseDir      = getParameter("cpBaseDir",true);
     
     // The scripts directory has to exist before the script file is created inside it.
     createDirectories(scriptdir);
     
     // generate the maintenance script of the smdagent into the scripts directory
     File shellscript  = new File(scriptdir, getSMDSetupScriptName());
     // There is no else branch, so on a family that is neither 0 nor 1 no script is written and 0
     // is still returned.
     if(isOSFamily(0)){
       	 generateUnixScript(shellscript, jdk, sid, number, sapdir, name, smddir, instDir, scriptdir,cpBaseDir,SMDA710);
         setFileAccessRightForUnix(shellscript);
         log("STEP 1 - Unix Script "+shellscript.getAbsolutePath()+" generated.");
       }
       else if(isOSFamily(1)){       
       	 generateWindowsScript(shellscript, jdk, sid, number, sapdir, name, smddir, instDir, scriptdir, cpBaseDir,SMDA710);         
         log("STEP 1 - Windows Script "+shellscript.getAbsolutePath()+" generated.");
      }      
     return 0;
    }
    catch(IOException ioe){
      log("Error during diagnostics agent unix scripts generation.",ioe);
      // 3 lets the caller tell an I/O failure apart from the generic -1.
      return 3;
    }
    catch(Exception e){
      log("Error during diagnostics agent unix scripts generation.",e);
      return -1;
    }
  }
  
  private void generateUnixScript(final File file, String jdk, String sid, String number, String sapdir, String name, String smddir, String instDir,
                                  String scriptdir, String cpBaseDir, String SMDA710)  throws IOException 
  {  
    // The existing script is backed up before it is overwritten.
    backupPreviousSettings(file);            
    SetupFileWriter template =  new SetupFileWriter(file.getName(), IFileDescriptor.DESC_SMDSETUP_UNIX_SCRIPT, 1, 0);
    template.addLineBreak(2);
    template.addLine("clear");
    template.addLine("echo '_________________________________________________________________________'");     
    template.addLine("echo");
    template.addLine("echo 'SAP Solution Manager - Diagnostics Agent  - Copyright (c) 2010 SAP AG'");
    template.addLine("echo");
    template.addLine("echo '_________________________________________________________________________'");     
    template.addLine("echo"); 
    
    String agentpath  = getParameter("Agent.Path",true);	
    // Agent.Path, when given, replaces the default working directory of instDir/SMDAgent.
    if(agentpath!=null)     
      template.addLine("cd \""+agentpath+"\"");
    else
      template.addLine("cd \""+instDir+SetupFileWriter.FSEP+"SMDAgent\"");
    
    template.addLine("jdk=\""+jdk+"\"");     
    template.addLine("cpbasedir=\""+normalizeClassptahBaseDir(cpBaseDir)+"\"");     
        
    template.addLine("classpath=\""+createClassPath()+"\"");
    template.addLineBreak();             
    // $* forwards all of the script's arguments, and smdagentype=710 is appended only when the
    // smdagentype parameter equals 710, ignoring case.
    template.addLine("\"$jdk"+SetupFileWriter.FSEP+"bin"+SetupFileWriter.FSEP+"java\" -cp $classpath"+
                 "  com.sap.smd.setup.SetupMaintenance $*"+
                 " javahome=$jdk "+ ("710".equalsIgnoreCase(SMDA710) ? " smdagentype=710" : "")
                 );
    template.addLine("cd \""+scriptdir+"\"");     
    // The Unix script is written straight to the file, while the Windows variant streams its
    // content into a FileOutputStream that it opens itself.
    template.writeContentWithoutDeleteDestination(file);           
  }
  
  private String normalizeClassptahBaseDir(String cpBaseDirDefined){
    	 // A null base directory becomes lib, but an empty string is passed through unchanged.
    	 if(cpBaseDirDefined!=null)
    	   return cpBaseDirDefined;
    	 return "lib";
    }

  private void generateWindowsScript(final File file, String jdk, String sid, String number, String sapdir, String name, String smddir, String instDir,
                                     String scriptdir, String cpBaseDir, String SMDA710) throws IOException {
  	
    backupPreviousSettings(file);
    FileOutputStream fos = null;
    try{      
      // The finally block closes the stream even if building or writing the template throws.
      fos = new FileOutputStream(file);      
      SetupFileWriter    template =  new SetupFileWriter(file.getName(), IFileDescriptor.DESC_SMDSETUP_WIN_SCRIPT, 1, 1);
      template.addLineBreak(2);     
      template.addLine("cls");
      template.addLine("echo _________________________________________________________________________");
      template.addLine("echo SAP Solution Manager - Diagnostics Agent  - Copyright (c) 2010 SAP AG");     
      template.addLine("echo _________________________________________________________________________");     
      
      String agentpath  = getParameter("Agent.Path",true);	
      if(agentpath!=null)     
        template.addLine("cd \""+agentpath+"\"");
      else
        template.addLine("cd \""+instDir+SetupFileWriter.FSEP+"SMDAgent\"");
      
      template.addLine("SET jdk=\""+jdk+"\"");
      template.addLine("SET cpbasedir=\""+normalizeClassptahBaseDir(cpBaseDir)+"\"");
      template.addLine("SET classpath=\""+createClassPath()+"\"");  
      template.addLineBreak();             
      // A batch file can reach only %1 to %9 this way, so any arguments after the ninth are not
      // forwarded to SetupMaintenance.
      template.addLine("\""+jdk+SetupFileWriter.FSEP+"bin"+SetupFileWriter.FSEP+"java\" -cp %classpath%"+
              "  com.sap.smd.setup.SetupMaintenance "+
              " %1 %2 %3 %4 %5 %6 %7 %8 %9 javahome=%jdk%"+ ("710".equalsIgnoreCase(SMDA710) ? " smdagentype=710" : "")); 
      
      template.addLine("cd \""+scriptdir+"\"");     
      template.writeContent(fos);
    }
    finally{
      if(fos!=null)
        fos.close();
    }
  }
  
   
  /**
   * Builds the classpath of the maintenance script, relative to the cpbasedir variable.
   */
  private String createClassPath(){
        
    // The base directory is written as a variable reference in the matching shell syntax, so it
    // expands when the script runs, not when the script is generated.
    String sysVar = isOSFamily( 1 ) ? "%cpbasedir%" : "$cpbasedir";
    String[] jars_lib = {
      "sapxmltoolkit.jar",
      "smdagent.jar",
      "tc_sec_secstorefs.jar",
      "iaik_jce_export.jar",
      "smdserver.jar",
      "logging.jar",
      "exception.jar",
      "sldclient.jar",
      "sldserv.jar",
      "jARM.jar",
      "httpclient.jar",
      "sapj2eeclient.jar"    	 
    };
    String[] jars_launcher = {
      "smdagentlauncher.jar"      
    };
    // The launcher jar comes first, under a launcher subfolder, followed by the twelve lib jars;
    // each entry is preceded by PSEP and one more PSEP is appended at the end. If PSEP is ':' and
    // FSEP is '/', the result starts
    // .:$cpbasedir/launcher/smdagentlauncher.jar:$cpbasedir/sapxmltoolkit.jar: and ends with
    // sapj2eeclient.jar followed by ':'.
    String classpath = ".";
    for(int i=0; i<jars_launcher.length; i++){
      String jar = jars_launcher[i];
      classpath += SetupFileWriter.PSEP+sysVar+SetupFileWriter.FSEP+"launcher"+SetupFileWriter.FSEP+jar;
    }
    for(int i=0; i<jars_lib.length; i++){
      String jar = jars_lib[i];      
      classpath += SetupFileWriter.PSEP+sysVar+SetupFileWriter.FSEP+jar;
    }
    classpath+= SetupFileWriter.PSEP;
    return classpath;    
  }  
}
