/*
 * Generates the Diagnostics agent's unix start, stop and admin shell scripts and registers its
 * sapstartsrv in the SAP services list. executeTasks reads the required sid, number, scriptsdir,
 * profiledir, sapdir and exedir parameters and creates the exe and script directories. For each of
 * the three scripts it backs up the previous file, writes the full script into exedir, applies
 * unix access rights, and writes a one-line wrapper of the same name into scriptsdir that calls
 * the exedir copy with the SID and instance number. All three generated scripts start with the
 * same header from CommonScript, which turns the shell arguments into $sid and $inum. The SAP
 * services update comes last, so its failure leaves the scripts already written.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generates the unix start, stop and admin scripts of the Diagnostics agent.
 */
public class UnixStartupScriptGenerator extends SetupTask {

  /**
   * Constructor UnixStartupScriptGenerator.
   *
   *
   */
  public UnixStartupScriptGenerator() {}

 /**
   * Function executeTasks
   *
   * @param    args                an array of  String
   *
   * @return   an int
   *
   */
  public int executeTasks(String args[]) throws Exception {
    // Runs parseCMDLine on the arguments before the parameterless executeTasks reads any
    // parameter, and returns that method's code unchanged.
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
    UnixStartupScriptGenerator instance = new UnixStartupScriptGenerator();
    // A non-zero prerequisite code ends the process with that code before any parameter is dumped
    // or any file is written.
    int ec = instance.checkPrerequisites(args);
    if (ec != 0) {
      System.exit(ec);
    }
    instance.dumpParameters();
    instance.newLine();
    instance.log("Start the setup task Diagnostics agent unix startup script generation...");
    
    instance.newLine();      
    try {
      // executeTasks catches its own exceptions and returns 0, 3 or -1; the process exits with
      // that value.
      ec = instance.executeTasks();
      instance.newLine(); 
      instance.displayDatetime();
      // Only 0 is reported as SUCCESS; for example 3 is logged as "ERROR (3)".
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
  public int executeTasks() {
    try {
      // The six required parameters come from getParameterNotNull. The two optional ones may be
      // null and are passed only to updateSAPService, which needs a start profile.
      String sid = getParameterNotNull("sid");
      String number = getParameterNotNull("number");
      String scriptdir = getParameterNotNull("scriptsdir");
      String profiledir = getParameterNotNull("profiledir");
      String sapdir = getParameterNotNull("sapdir");
      String exedir = getParameterNotNull("exedir");
      String startProfileName = getParameter("startProfileName", true);
      String username = getParameter("username", true);
      // The script in exedir holds the real logic; the file of the same name in scriptdir is only
      // a wrapper that delegates to it.
      File smdstart = new File(exedir, "smdstart.sh");
      // Both directories must exist before backupPreviousSettings and the writers touch files
      // inside them.
      createDirectories(exedir);
      createDirectories(scriptdir);
      // The backup is taken before generateSMDStartScript writes new content to the same path, so
      // the previous version can still be recovered.
      backupPreviousSettings(smdstart);
      /*
       * Start Script
       */
      generateSMDStartScript(smdstart);
      setFileAccessRightForUnix(smdstart);
      // With sid SMD and number 98, the wrapper's single line is "<exedir><FSEP>smdstart.sh SMD
      // 98".
      generateLocalScript(new File(scriptdir, "smdstart.sh"), sid, number, exedir);
      log("STEP 1 - Unix Script " + smdstart.getAbsolutePath() + " generated.");
      /*
       * Stop Script
       */
      File smdstop = new File(exedir, "smdstop.sh");
      backupPreviousSettings(smdstop);      
      generateSMDStopScript(smdstop);
      setFileAccessRightForUnix(smdstop);
      generateLocalScript(new File(scriptdir, "smdstop.sh"), sid, number, exedir);
      log("STEP 2 - Unix Script " + smdstop.getAbsolutePath() + " generated.");
      /*
       * Smdadmin Script
       */
      File smdadmin = new File(exedir, "smdadmin.sh");
      backupPreviousSettings(smdadmin);
      generateSMDAgentAdmin(smdadmin);
      setFileAccessRightForUnix(smdadmin);
      generateLocalScript(new File(scriptdir, "smdadmin.sh"), sid, number, exedir);
      log("STEP 3 - Unix Script " + smdadmin.getAbsolutePath() + " generated.");
      /*
       * Update Sap services
        */
      updateSAPService(sapdir, exedir, username, startProfileName, profiledir);
      return 0;
    } catch (IOException e) {
      log("Error during diagnostics agent unix scripts generation.", e);
      return 3;
    } catch (Exception e) {
      log("Error during diagnostics agent unix scripts generation.", e);
      return -1;
    }
  }

 /**
   * Function updateSAPService, registers the instance's sapstartsrv for its start profile and user.
   *
   * @param    sapdir              a   String
   * @param    exedir              a   String
   * @param    username            a   String
   * @param    startprofile        a   String
   * @param    profiledir          a   String
   *
   */
  private void updateSAPService(String sapdir, String exedir, String username, String startprofile, String profiledir) throws IOException {
    // The SAP services list <sapdir>/sapservices holds one line per instance that starts its
    // sapstartsrv (read when the host boots); the line of the same start profile is replaced.
    if (startprofile == null) {
      log("STEP 4 - SAP services not updated: no start profile given.");
      return;
    }
    // With profiledir /usr/sap/SMD/SYS/profile and start profile START_J98_host, pf becomes
    // "pf=/usr/sap/SMD/SYS/profile/START_J98_host", built from the absolute path.
    String pf = "pf=" + new File(profiledir, startprofile).getAbsolutePath();
    // The entry has the form "<exedir><FSEP>sapstartsrv pf=... -D", and " -u <username>" is
    // appended only when a username was given.
    String line = exedir + SetupFileWriter.FSEP + "sapstartsrv " + pf + " -D" + (username != null ? " -u " + username : "");
    File services = new File(sapdir, "sapservices");
    List lines = new ArrayList();
    // An existing list is read with the platform default charset; a new list starts with the
    // "#!/bin/sh" line.
    if (services.exists()) {
      lines = Files.readAllLines(services.toPath(), Charset.defaultCharset());
    } else {
      lines.add("#!/bin/sh");
    }
    for (Iterator it = lines.iterator(); it.hasNext();) {
      // Padding both the line and pf with spaces matches pf only as a whole word, so
      // "pf=/p/START_J98" does not match a line holding "pf=/p/START_J98_x". Every matching line
      // is dropped through the iterator's remove, which avoids a ConcurrentModificationException
      // during the loop.
      if ((" " + it.next() + " ").indexOf(" " + pf + " ") != -1) {
        it.remove();
      }
    }
    // The new entry is appended after the matches are removed, so running the task again replaces
    // the instance's line instead of duplicating it.
    lines.add(line);
    // The directory is created because Files.write fails when the parent directory is missing.
    createDirectories(sapdir);
    // Files.write with no options creates the file or truncates it, so the list is rewritten
    // whole.
    Files.write(services.toPath(), lines, Charset.defaultCharset());
    setFileAccessRightForUnix(services);
    log("STEP 4 - SAP services " + services.getAbsolutePath() + " updated.");
  }


 /**
   * Function generateLocalScript
   *
   * @param    file                a   File
   * @param    sid                 a   String
   * @param    instanceNumber      a   String
   * @param    exedir              a   String
   *
   */
  private void generateLocalScript(File file, String sid, String instanceNumber, String exedir) throws IOException {
    // All three wrappers use the start-script descriptor and OS family, whichever script they
    // wrap.
    SetupFileWriter template = new SetupFileWriter(file.getName(), IFileDescriptor.DESC_SMDSTART_SCRIPT, 1, getOSFamily());
    // Callers pass a file named like the exedir script, so the wrapper calls the script of the
    // same name and hands it the SID and instance number as its two arguments.
    template.addLine(exedir + SetupFileWriter.FSEP + file.getName() + " " + sid + " " + instanceNumber);
    template.writeContentWithoutDeleteDestination(file);
  } 
   
  /**
   * Function generateSMDStartScript
   *
   * @param    file                a   File
   *
   */  
  private void generateSMDStartScript(File file) throws IOException {
    SetupFileWriter template = new SetupFileWriter(file.getName(), IFileDescriptor.DESC_SMDSTART_SCRIPT, 1, getOSFamily());
    CommonScript(template,"smdstart.sh","Start the Diagnostics agent instance.");   
    template.addLine("echo [-] Prerequisites");
    template.addLine("echo -----------------");
    template.addLine("echo");
    // "unlimited" passes, and a number of 4095 or more passes. A lower value only prints a
    // warning, because "exit 4" is written commented out, so the script carries on.
    template.addLine("nb_open_files=`ulimit -n`");
    template.addLineBreak();   
    template.addLine("if [ \"$nb_open_files\" = \"unlimited\" ]");
    template.addLine("then");
    template.addLine("\t\t echo  Max open files limit .. OK");
    template.addLine("else");
    template.addLineBreak();
    template.addLine("\tif [ $nb_open_files -ge 4095 ]");
    template.addLine("\tthen");
    template.addLine("\t\techo  Max open files limit .. OK");
    template.addLine("\telse" );
    template.addLine("\t\t\techo ");
    template.addLine("\t\t\techo !!! WARNING !!!");
    template.addLine("\t\t\techo Max open files limit is too low, $nb_open_files is lower than 4096 [Recommended Value]");
    template.addLine("\t\t\techo !!! WARNING !!!");
    template.addLine("\t\t\techo ");
    template.addLine("\t\t#exit 4");
    template.addLine("\tfi");
    template.addLine("fi");
    
    // the ulimit option for the memory limit depends on the OS vendor
    if(getOSVendor()==9){
    	template.addLine("memory_max_limit=`ulimit -v`");
    }else if (getOSVendor()==10){
    	template.addLine("memory_max_limit=`ulimit -d`");
    }else {
    	template.addLine("memory_max_limit=`ulimit -m`");
    }
    template.addLine("if [ \"$memory_max_limit\" = \"unlimited\" ]");
    template.addLine("then");
    template.addLine("\t echo  Max memory size limit .. OK");
    template.addLine("else");
    // The memory check follows the open-files pattern: "unlimited" or at least 255999 passes, and
    // a lower value prints a warning without stopping.
    template.addLine("\tif [ $memory_max_limit -ge 255999 ]");
    template.addLine("\tthen");
    template.addLine("\t\techo  Max memory size limit .. OK");
    template.addLine("\telse" );
    template.addLine("\t\t\techo ");
    template.addLine("\t\t\techo !!! WARNING !!!");
    template.addLine("\t\t\techo Max memory size limit is too low, $memory_max_limit is lower than 256000 [Recommended Value]");
    template.addLine("\t\t\techo !!! WARNING !!!");
    template.addLine("\t\t\techo ");
    template.addLine("\t\t\t#exit 4");
    template.addLine("\tfi");
    template.addLine("fi");

    template.addLineBreak();
    template.addLine("echo");
    
    // Vendor code 10 identifies the user through $LOGNAME; any other vendor uses $USER and also
    // prints $HOSTNAME.
    if(getOSVendor()==10){
    	template.addLine("echo [-] Starting agent $sid  / $inum with user $LOGNAME ..");
    	template.addLine("echo ");
    	// The owner check greps the "ls -ld" line of /usr/sap/$sid/J$inum for the user name; empty
    	// output stops the script with exit code 3.
    	template.addLine("if  [ -z \"`ls -ld /usr/sap/$sid/J$inum | grep $LOGNAME`\" ] ");
    }else{
    	template.addLine("echo [-] Starting agent $sid  / $inum on host $HOSTNAME with user $USER ..");
    	template.addLine("echo ");
    	template.addLine("if   [ -z \"`ls -ld /usr/sap/$sid/J$inum | grep $USER`\" ] ");
    }
    template.addLine("then");
    template.addLine("\t\techo");
    template.addLine("\t\techo  !! ERRROR !! current user $USER is not the owner of this instance");
    template.addLine("\t\texit 3");
    template.addLine("fi");
    template.addLine("echo ");
    template.addLine("/usr/sap/$sid/exe/saposcol -v");
    
    template.addLine("echo");
    template.addLine("echo [-] Launching SAP SERVICE for Diagnostics Instance ...");
    template.addLine("echo --------------------------------------------------");
    template.addLineBreak();
    // The start profile is resolved at run time by globbing START_J<inum>_* in the SYS/profile
    // directory.
    template.addLine("/usr/sap/$sid/exe/sapstartsrv  pf=`ls /usr/sap/$sid/SYS/profile/START_J\"$inum\"_*` -D");
    template.addLine("echo ok.");
    template.addLine("echo");
    template.addLineBreak();
    template.addLine("echo [-] Launching Diagnostics Agent Instance ...");
    template.addLine("echo ---------------------------------------");
    template.addLine("\t\t\techo ");   
    // kill.sap serves as the running marker. The loop keeps the file's last whitespace-separated
    // word as the pid. If ps lists that pid the script exits with 5; otherwise the stale file is
    // removed so startup can go ahead.
    template.addLine("file=/usr/sap/$sid/J$inum/work/kill.sap");
    template.addLine("if test -f $file");
    template.addLine("then");
    template.addLine("\t\tfor value in `more $file`");
    template.addLine("\t\tdo");
    template.addLine("\t\t\tlast_param=$value");
    template.addLine("\t\tdone");
    template.addLine("\t\tif [ `ps -eo pid | grep $last_param` ]");
    template.addLine("\t\tthen");
    template.addLine("\t\t\techo !! ERROR !! Diagnostics agent is already running for $sid / $inum [pid: $last_param]");
    template.addLine("\t\t\techo ");
    template.addLine("\t\t\texit 5");
    template.addLine("\t\telse");
    template.addLine("\t\t\techo Cleanup filesystem of last agent shutdown.");
    template.addLine("\t\t\trm -f $file");
    template.addLine("\t\tfi");
    template.addLine("fi");
    // The exit code of sapstart becomes the exit code of the whole script.
    template.addLine("/usr/sap/$sid/exe/sapstart pf=`ls /usr/sap/$sid/SYS/profile/START_J\"$inum\"_*`");
    template.addLine("ecode=$?");
    template.addLine("echo exit code $ecode returned.");
    template.addLine("exit $ecode");  
    template.writeContentWithoutDeleteDestination(file);
  }
  
   /**
   * Function generateSMDStopScript
   *
   * @param    file                a   File
   *
   */  
  private void generateSMDStopScript(File file) throws IOException {
    SetupFileWriter template = new SetupFileWriter(file.getName(), IFileDescriptor.DESC_SMDSTOP_SCRIPT, 1, getOSFamily());
    CommonScript(template,"smdstop.sh","Stop the Diagnostics agent instance.");
    template.addLine("echo [-] Shutdown Diagnostics Agent $sid /$inum with user $USER ");
    template.addLine("echo --------------------------------------------"); 
    // The stop script runs kill.sap itself; ecode then holds the status of the last command run by
    // the if block.
    template.addLine("if test -f /usr/sap/$sid/J$inum/work/kill.sap");
    template.addLine("then");
    template.addLine("\t/usr/sap/$sid/J$inum/work/kill.sap");
    template.addLine("else");
    template.addLine("\techo");
    template.addLine("\techo !! ERROR !! Diagnostics agent is not running.");
    template.addLine("\techo");
    template.addLine("fi");
    template.addLine("ecode=$?");
    template.addLine("echo");
    template.addLine("echo exit code $ecode returned.");
    template.addLine("exit $ecode");  
    template.writeContentWithoutDeleteDestination(file);
  }
  
  /**
   * Function generateSMDAgentAdmin
   *
   * @param    file                a   File
   *
   */     
  private void generateSMDAgentAdmin(File file) throws IOException {
    SetupFileWriter template = new SetupFileWriter(file.getName(), IFileDescriptor.DESC_SMDADMIN_SCRIPT, 1, getOSFamily());
    CommonScript(template,"smdadmin.sh","Administrate the Diagnostics agent");
    template.addLine("echo [-] Administrate Diagnostics Agent $sid / $inum with user $USER");
    template.addLine("echo -----------------------------------------------------------");
    template.addLine("echo");
    // jcmon is launched only while kill.sap exists, the same marker the start script uses to see a
    // running agent.
    template.addLine("if test -f /usr/sap/$sid/J$inum/work/kill.sap");
    template.addLine("then");
    template.addLine("\t/usr/sap/$sid/exe/jcmon pf=`ls /usr/sap/$sid/SYS/profile/START_J\"$inum\"_*`");
    template.addLine("else");
    template.addLine("\techo");
    template.addLine("\techo !! ERROR !! Diagnostics agent is not running.");
    template.addLine("\techo");
    template.addLine("fi");
    template.writeContentWithoutDeleteDestination(file);
  }
  
  /**
   * Function CommonScript, adds the header and argument checks shared by all scripts.
   *
   * @param    template            a   SetupFileWriter
   * @param    scriptname          a   String
   * @param    description         a   String
   *
   */   
  private void CommonScript(SetupFileWriter template, String scriptname, String description) {
    template.addLine("echo");
    template.addLine("echo");
    template.addLine("echo '_________________________________________________________________________'");
    template.addLine("echo");
    template.addLine("echo 'SAP Solution Manager - Diagnostics Agent  - Copyright (c) 2007 SAP AG'");
    template.addLine("echo '_________________________________________________________________________'");
    template.addLine("echo ");
    // The script name and description are quoted into shell variables, and the usage text below
    // reads them.
    template.addLine("scriptname=\"" + scriptname + "\"");
    template.addLine("scriptdesc=\"" + description + "\"");
    // The default SID SMD applies when only the instance number is given.
    template.addLine("sid=SMD");
    // Zero arguments or more than two print the usage and exit with code 2, so the assignments
    // below see exactly one or two arguments.
    template.addLine("if [ $# -le 0 ] || [ $#  -gt 2 ] ");       
    template.addLine("then");
    template.addLine("\t\techo $scriptdesc.");
    template.addLine("      echo USAGE: $scriptname [SID] {instance number}");
    template.addLine("      echo");
    template.addLine("      echo the parameter {instance number} is mandatory");
    template.addLine("      echo");
    template.addLine("      echo ex: $scriptname 98  , by default the SID is 'SMD'");
    template.addLine("      echo ex: $scriptname SMD 98");
    template.addLine("      echo");
    template.addLine("      exit 2");    
    template.addLine("fi");  

    // One argument is the instance number, for example "smdstart.sh 98" gives sid=SMD and inum=98;
    // two arguments are SID then number.
    template.addLine("if [ $# = 1 ]");       
    template.addLine("then");
    template.addLine("   inum=$1");
    template.addLine("fi");
    template.addLine("if [ $# = 2 ]");       
    template.addLine("then");
    template.addLine("   sid=$1"); 
    template.addLine("   inum=$2");
    template.addLine("fi");  
  
    // Both directory checks run before any script-specific line; a missing /usr/sap/$sid/exe or
    // /usr/sap/$sid/J$inum ends the script with code 5.
    template.addLine("if test -d /usr/sap/$sid/exe");
    template.addLine("then");
    template.addLine("   echo");
    template.addLine("else");
    template.addLine("   echo");
    template.addLine("   echo !! ERROR !! Diagnostics agent binaries do not exist in /usr/sap/$sid/exe");
    template.addLine("   exit 5");
    template.addLine("fi");

    template.addLine("if test -d /usr/sap/$sid/J$inum");
    template.addLine("then");
    template.addLine("   echo");
    template.addLine("else");
    template.addLine("   echo");
    template.addLine("   echo !! ERROR !! Diagnostics agent instance do not exist in /usr/sap/$sid/J$inum");
    template.addLine("   exit 5");
    template.addLine("fi " );   
  }  

 
  
}
