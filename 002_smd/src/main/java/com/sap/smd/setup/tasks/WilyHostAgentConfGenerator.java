/*
 * Writes the Wily host agent configuration into
 * applications.config/com.sap.smd.agent.application.wilyhost, resolved against the working
 * directory. It runs in one of two modes. When only the state parameter is given,
 * changeHostAgentstate switches com.sap.hostagent.enable in the existing
 * IntroscopeSapAgent.profile. Otherwise configureEMDestination creates the default properties file
 * if it is missing, locates the newest deployed wilyhost application, and replaces the
 * configuration files and the wmi and trex directories with its smd.config resources. It then
 * writes the Enterprise Manager host and port, and the state if given, into the new profile.
 * Failures return 3 or 15 with a log entry, and an invalid state value escapes as an
 * IllegalArgumentException.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.agent.deploy.DeploymentException;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Configures the Wily host agent of the Diagnostics agent.
 */
public class WilyHostAgentConfGenerator extends SetupTask {

  /**
   * Constructor WilyHostAgentConfGenerator.
   *
   *
   */
  public WilyHostAgentConfGenerator() {}

 /**
   * Function executeTasks
   *
   * @param    args                an array of  String
   *
   * @return   an int
   *
   */
  public int executeTasks(String args[]) throws Exception {
    parseCMDLine(args);
    return executeTasks();
  }

  /**
   * Function main
   *
   * @param    args                an array of  String
   *
   */
  public static void main(String args[]) {
    WilyHostAgentConfGenerator instance = new WilyHostAgentConfGenerator();
    // A non-zero prerequisite code ends the process before anything is logged or changed.
    int ec = instance.checkPrerequisites(args);
    if (ec != 0) {
      System.exit(ec);
    }
    instance.dumpParameters();
    instance.newLine();
    instance.log("Start the setup task Wily Host Agent configuration ...");
    instance.newLine();
    try {
      // An IllegalArgumentException thrown by convertHostAgentState reaches this catch and ends
      // the process with -1.
      ec = instance.executeTasks();
      instance.newLine(); 
      instance.displayDatetime();
      instance.log("Task completed with status "+(ec==0?"SUCCESS":"ERROR")+" ("+ec+")");
      System.exit(ec);
    } catch (Exception e) { 
      instance.newLine(); 
      instance.displayDatetime();
      instance.log("Error occurs during the task execution.",e); 
      System.exit(-1);
    }
  }

  /**
   * Function executeTasks
   *
   * @return   an int
   *
   */
  public int executeTasks() throws IOException {
    
    // All three parameters are optional here; the combination decides the mode.
    String state = getParameter("state", true);   
    String host = getParameter("emhost", true);
    String port = getParameter("emport", true);  
    
    File app_config = new File("applications.config");
    File hostagent_config_dir = new File(app_config,"com.sap.smd.agent.application.wilyhost");
    
    // The state-only mode applies when state is set and neither emhost nor emport is. Every other
    // combination, including no parameters at all, goes to configureEMDestination, which asks for
    // emhost and emport through getParameterNotNull.
    if (state!=null && host==null && port==null) {
      return changeHostAgentstate(state,hostagent_config_dir);
    } else {
      return configureEMDestination(hostagent_config_dir);
    }
  }
    
  
  /**
   * Function configureEMDestination
   *
   * @param    hostagent_config_dir    a   File
   *
   * @return   an int
   *
   */
  private int configureEMDestination(File hostagent_config_dir) throws IOException {
    String host = getParameterNotNull("emhost");
    String port = getParameterNotNull("emport");   
   
    String profile = getParameter("template", true); 
    String profileTemplate = "WilyHostAgentTemplate.xml";
    // An invalid state is rejected here, before any file in the configuration directory is replaced.
    if (getParameter("state",true)!=null) {
      convertHostAgentState(getParameter("state",true));
    }
    
    // No template parameter selects SapAgentConfig.xml with WilyHostAgentTemplate.xml. "bobj" in
    // any case keeps SapAgentConfig.xml but switches to bobj_template.xml. Any other value is used
    // as a file name inside smd.config together with the default template.
    if (profile==null) {
      profile = "SapAgentConfig.xml";
    } else if (profile.equalsIgnoreCase("bobj")) {
      profile = "SapAgentConfig.xml";
      profileTemplate = "bobj_template.xml";
    }
    
    
    
    newLine();
    log("Profile selected \t\t: "+profile);
    log("Profile template selected \t: "+profileTemplate);
    newLine();
    /*
     * Step 1: Create the secure store if not exists
     */
    File hostagent_config_file = new File(hostagent_config_dir,"_Default_Configuration.properties");    
    Properties props = new Properties();
    // The properties file is created only when absent, from an empty Properties object; an
    // existing file is left untouched. A creation failure returns 15.
    if (!hostagent_config_file.exists()) {
      try {
        createSecureStore(hostagent_config_file,props);
        newLine();
        log("agelet sectore configuration created, "+hostagent_config_file.getAbsolutePath());
        newLine();
      } catch(Exception e) {
        newLine();
        log("!! Error !! to save the wily host agent configuration.",e);        
        newLine();
        return 15;
      }    
    }    
    /*
     * Step2 : Copy the host agent resources of the latest deployed version
     */
    File apps = new File("applications");
    String hostapp_path;
    try {
      // Picks the highest deployed version of the wilyhost application under ./applications; a
      // DeploymentException returns 3.
      hostapp_path = DeploymentManager.searchAppForHigherVersion("com.sap.smd.agent.application.wilyhost",apps.getAbsolutePath());
    } catch (DeploymentException e2) {
      newLine();     
      log("!! Error !! to find the last version of com.sap.smd.agent.application.wilyhost.",e2);
      newLine();     
      return 3;  
    }
    File smdconfig = new File(hostapp_path,"smd.config");
    // The smd.config directory and both templates are checked before anything is deleted, so a
    // missing resource returns 3 with the configuration directory unchanged.
    if (!smdconfig.exists()) {
      newLine();
      log("!! Error !! Cannot find directory of the host agent resources. ("+smdconfig.getAbsolutePath()+")");
      newLine();
      return 3;
    }
    newLine();
    log("Wily host agent resources find in "+smdconfig.getAbsolutePath());
    newLine();
    File template = new File(smdconfig,profile);
    if (!template.exists()) {
      newLine();
      log("!! Error !! Cannot find template "+profile+". ("+template.getAbsolutePath()+")");
      newLine();
      return 3;
    }    
    File templateHostAgent = new File(smdconfig,profileTemplate);
    if (!templateHostAgent.exists()) {
      newLine();
      log("!! Error !! Cannot find template "+profileTemplate+". ("+templateHostAgent.getAbsolutePath()+")");
      newLine();
      return 3;
    } 
    newLine();
    log("configuration used: "+template.getAbsolutePath());
    log("Template \t   used: "+templateHostAgent.getAbsolutePath());
    newLine();
    // Whatever profile was selected is saved under the fixed name SapAgentConfig.xml, and the
    // selected template under WilyHostAgentTemplate.xml, so later readers need only these names.
    File currentFile = new File(hostagent_config_dir,"SapAgentConfig.xml");
    FileUtils.delete(currentFile);
    FileUtils.copy(template,currentFile);
    newLine();
    log("Copy done: "+currentFile.getAbsolutePath());
    newLine();
    
    currentFile = new File(hostagent_config_dir,"WilyHostAgentTemplate.xml");
    FileUtils.delete(currentFile);    
    FileUtils.copy(new File(smdconfig,profileTemplate),currentFile);
    newLine();
    log("Copy done: "+currentFile.getAbsolutePath());
    newLine();
    
    currentFile = new File(hostagent_config_dir,"IntroscopeSapAgent.profile");
    FileUtils.delete(currentFile);    
    FileUtils.copy(new File(smdconfig,"IntroscopeSapAgent.profile.template"),currentFile);
    newLine();
    log("Copy done: "+currentFile.getAbsolutePath());
    newLine();
    
    FileUtils.copy(new File(smdconfig,"IntroscopeSapAgent.profile.template"),currentFile);
    
    // The wmi and trex directories are deleted, recreated and refilled from smd.config, which
    // drops files that exist only in the old copies.
    currentFile = new File(hostagent_config_dir,"wmi");
    log("currentFile: "+currentFile.getAbsolutePath());
    FileUtils.delete(currentFile);
    currentFile.mkdirs();
    
    com.sap.engine.lib.io.FileUtils.copyDirectory(new File(smdconfig,"wmi"),currentFile);
    
    currentFile = new File(hostagent_config_dir,"trex");
    FileUtils.delete(currentFile);
    currentFile.mkdirs();
    
    log("currentFile: "+currentFile.getAbsolutePath());
    com.sap.engine.lib.io.FileUtils.copyDirectory(new File(smdconfig,"trex"),currentFile);
    /*
     * Update IntroscopeSapAgent.profile file
     */
    currentFile = new File(hostagent_config_dir,"IntroscopeSapAgent.profile");
    Properties conf = new Properties();
    FileInputStream fstream = null;
    try {
      fstream = new FileInputStream(currentFile);
      conf.load(fstream);
    } catch(Exception e) {
      newLine();
      log("!! Error !! Cannot read agent profile. ("+currentFile.getAbsolutePath()+")",e);
      newLine();
      return 3;      
    } finally {
      // The stream is closed in finally whether or not loading succeeded; an error while closing
      // is ignored.
      if (fstream!=null) { try { fstream.close(); } catch(IOException e) {}} 
    }
    conf.setProperty("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT",host);
    conf.setProperty("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT",port);
    //change state if specified
    String state = getParameter("state",true);
    if (state!=null) {
      // The state was already validated at the start of this method, so this conversion cannot
      // throw here.
      state = convertHostAgentState(state);
      conf.setProperty("com.sap.hostagent.enable",state);
    }     
    FileOutputStream fostream = null;
    try {
      fostream  = new FileOutputStream(currentFile,false);
      // Properties.store rewrites the whole file with the comment line, a timestamp line and the
      // key/value pairs; comments and key order from the template are not kept.
      conf.store(fostream,"## Modify by the agent script SMDSetup");
      newLine();
      log("Customization done: "+currentFile.getAbsolutePath());
      newLine(); 
     }catch(Exception e) {
      newLine();
      log("!! Error !! Cannot save agent profile. ("+currentFile.getAbsolutePath()+")",e);
      newLine();
      return 3;      
    } finally {
      if (fostream!=null) { try { fostream.close(); } catch(IOException e) {}} 
    }  
   
    newLine();
    log("Host agent configuration saved, Restart Diagnostics agent for changes to take effect.");
    newLine();
    return 0;
  }
  
   /**
   * Function changeHostAgentstate
   *
   * @param    state                   a   String
   * @param    hostagent_config_dir    a   File
   *
   * @return   an int
   *
   */
  private int changeHostAgentstate(String state, File hostagent_config_dir) {
  
    // Converting first means an invalid value throws before the profile is even looked up.
    state = convertHostAgentState(state);
    newLine();
    log("New agent state: "+state);
    newLine();
    File hostagent_config_file = new File(hostagent_config_dir,"IntroscopeSapAgent.profile");
    // The profile is created by the full configuration mode; without it this mode returns 15 and
    // writes nothing.
    if (!hostagent_config_file.exists()) {
      newLine();
      log("!! ERROR !! Wily host agent configuration not found, execute the command hostagentconf before to change host agent state.");
      newLine();
      return 15;
    }      

    newLine();
    log("File loaded: "+hostagent_config_file.getAbsolutePath());
    newLine();
    /*
     * Step 1: Load configuration file
     */
    Properties conf = new Properties();
    FileInputStream fstream = null;
    try {
      fstream = new FileInputStream(hostagent_config_file);
      conf.load(fstream);
    } catch(Exception e) {
      newLine();
      log("!! Error !! Cannot read agent profile. ("+hostagent_config_file.getAbsolutePath()+")",e);
      newLine();
      return 3;      
    } finally {
      if (fstream!=null) { try { fstream.close(); } catch(IOException e) {}} 
    }    

    /*
     * Step 2: Change the status of the host agent
     */
    conf.setProperty("com.sap.hostagent.enable",state);
    /*
     * Step 3: Save the new configuration
     */
    FileOutputStream fostream = null;
    try {
      fostream  = new FileOutputStream(hostagent_config_file,false);
      conf.store(fostream,"## Modify by the agent script SMDSetup");
      newLine();
      log("Host agent configuration saved, Restart Diagnostics agent for changes to take effect.");
      newLine(); 
      return 0;
    } catch(Exception e) {
      newLine();
      log("!! Error !! Cannot save agent profile. ("+hostagent_config_file.getAbsolutePath()+")",e);
      newLine();
      return 3;      
    } finally {
      if (fostream!=null) { try { fostream.close(); } catch(IOException e) {}} 
    } 
  }
  
  
  /**
   * Function convertHostAgentState
   *
   * @param    state               a   String
   *
   * @return   a String
   *
   */
  private String convertHostAgentState(String state) {
    /*
     * Convert on or off parameter values to boolean values
     */
    if (state.trim().equalsIgnoreCase("on")) {
      state = "true";
    } else if (state.trim().equalsIgnoreCase("off")) {
      state = "false";
    } else {
      throw new IllegalArgumentException("!! ERROR !! state value incorrect ("+state+"), use values ON or OFF.");
    }  
    return state;
  }
  
}
