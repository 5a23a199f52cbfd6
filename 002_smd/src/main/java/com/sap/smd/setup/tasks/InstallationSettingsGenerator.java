package com.sap.smd.setup.tasks;

import com.sap.smd.setup.ISAPinstConstants;
import com.sap.smd.setup.SetupTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * <p>Title: InstallationSettingsGenerator</p>
 * <p>Description: 
 * 
 * Having 2 roles: 
 * 1) determines SID and Instance number for the Diagnostics agent using the instance list
 * file provided by SAPInst.
 * 2) given the parameter sid_selected and number_selected, it will use the instance list to check the
 * selection.
 * It returns error codes for the installer in order to notify an incorrect SID/number pair for the 
 * Agent installation.
 * </p>
 */

public class InstallationSettingsGenerator extends SetupTask  {
    
  /**
   * SID to ArrayList of instance numbers, in file order. Keys are sorted, so the "first SID" found
   * by the scans below is the alphabetically lowest one.
   */
  private TreeMap mm_sidInstalled  = null;
  private HashMap mm_inrInstalled  = null;
  
  /**
   * Third letter of the fallback SIDs DAA to DAZ, tried in this order.
   */
  private static final char[] letters = {
    'A', 'B', 'C', 'D', 'E',
    'F', 'G', 'H', 'I', 'J',
    'K', 'L', 'M', 'N', 'O',
    'P', 'Q', 'R', 'S', 'T',
    'U', 'V', 'W', 'X', 'Y',
    'Z'
  };
  
  /**
   * Programmatically invocation of the main tasks once you have created this 
   * instance.
   * @param args contains the various parameter passed for the setup process
   * @return the status of the processing.
   */                      
  public int executeTasks(String[] args) throws Exception {
      parseCMDLine(args);
      return this.executeTasks();
  }
        
  /**
   * MAIN start the tasks at the command line level.
   */  
  public static void main(String[] args)
  {
    InstallationSettingsGenerator instance = new InstallationSettingsGenerator();
    // analyze the command line, provide correct feedback to the user.    
    int  ec = instance.checkPrerequisites(args);
    if(ec!=0){
      System.exit(ec); // missing parameter !
    }
    instance.dumpParameters();          
    instance.newLine();
    instance.log("Start the setup task 'Determination of SID and InstanceNumber for Diagnostics agent' ...");    
    instance.newLine();
    try{
      ec = instance.executeTasks(); 
      instance.newLine();     
      instance.displayDatetime();
      instance.log("Task completed with status "+ec); 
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
   * Matched ignoring case, so lowercase input still hits the forbidden list.
   */
  private boolean isSIDForbidden(String sid){
    for(int i=0; i<ISAPinstConstants.SAPINST_SID_FORBIDDEN.length; i++){
      String key = ISAPinstConstants.SAPINST_SID_FORBIDDEN[i];
      if(key.equalsIgnoreCase(sid)){
        return true;        
      }
    }
    return false;
  }
  
  private boolean isINRForbidden(String inr){
    for(int i=0; i<ISAPinstConstants.SAPINST_INSTANCE_NUMBER_FORBIDDEN.length; i++){
      String key = ISAPinstConstants.SAPINST_INSTANCE_NUMBER_FORBIDDEN[i];
      if(key.equalsIgnoreCase(inr)){
        return true;        
      }
    }
    return false;
  }
    
  /** 
   *  Load the instance list from the SAPINST component.
   * @param file
   * @throws IOException
   */
  private void loadSAPInstanceList(File file) throws IOException
  {
    mm_inrInstalled = new HashMap();
    mm_sidInstalled   = new TreeMap();
          
    BufferedReader reader = null;    
    try{          
      reader = new BufferedReader(new FileReader(file));      
      String line = null;
      while((line=reader.readLine())!=null){
        
        // Lines of zero or one character are skipped.
        if(line.length()>1){
        
          SAPInstanceDescriptor sapinstance = SAPInstanceDescriptor.parse(line);          
          if(sapinstance!=null){
            
             // A line without a sid key gives a null SID, and a TreeMap with natural ordering
             // throws NullPointerException on a null key; executeTasks turns that into -1.
             ArrayList instances = (ArrayList)mm_sidInstalled.get(sapinstance.getSid());
             if(instances==null){
               instances = new ArrayList();
               mm_sidInstalled.put(sapinstance.getSid(),instances);
             }
             
             // A repeated SID/number pair keeps the first descriptor read.
             if(instances.contains(sapinstance.getNumber())==false){
               instances.add(sapinstance.getNumber());
               // The number map is keyed by number alone. A number seen again under another SID is
               // added to that SID's list, and its descriptor replaces the earlier one.
               mm_inrInstalled.put(sapinstance.getNumber(), sapinstance);
             } 
          }
        }
      }
    }
    finally{
      // Closed on every exit, including a read failure.
      if(reader!=null)
        reader.close();
    }
  }
  

  /**
   * Returns the SID of the solmanager agent already installed in the system matching the exe version passed in.
   * @param sapinst_version
   * @return
   */
  private String getFirstSIDInstanceofSMDTypeAlreadyInstalled(String sapinst_version) {
    
    // Only the first listed number of each SID decides its type and version.
    Iterator iter = mm_sidInstalled.keySet().iterator();
    while(iter.hasNext()){
      
      String sid = (String)iter.next();
      ArrayList listNumbers = (ArrayList)mm_sidInstalled.get(sid);
      if(listNumbers.size()>=1){
        
        SAPInstanceDescriptor instance = (SAPInstanceDescriptor)mm_inrInstalled.get(listNumbers.get(0));        
        if(instance.getType().equalsIgnoreCase("SMD")){                 
          if(instance.getExeversion().startsWith(sapinst_version))
            return instance.getSid();                            
        }                 
      }
    }
    return null;
  }
  
 
  /**
   * Returns 27 if an agent of the given version is already installed on nw_host, 0 otherwise.
   */
  private int checkAgentAlreadyInstalledOnHost(String nw_host, String nw_phost, String sapinst_version) { 
    
    // The host key is compared ignoring case. A null nw_host never matches, so 0 is returned.
    Iterator iter = mm_sidInstalled.keySet().iterator();
    while(iter.hasNext()){
      
      String sid = (String)iter.next();
      ArrayList listNumbers = (ArrayList)mm_sidInstalled.get(sid);
      
      if(listNumbers.size()>=1){
        
        SAPInstanceDescriptor instance = (SAPInstanceDescriptor)mm_inrInstalled.get(listNumbers.get(0));        
        if(instance.getType().equalsIgnoreCase("SMD")){            
          if(instance.getExeversion().startsWith(sapinst_version)){            
            if(instance.getHost().equalsIgnoreCase(nw_host))          
              return EC_AGENT_ALREADY_INSTALLED_ON_HOST;                     
          }                 
        }                
      }
    }
    return 0;
  }

  /**
   * Start the core process of the SetupTask.
   * 
   * Check the parameters, and write out the result.
   */
  public int executeTasks() throws Exception{     
    
    // Codes are 0 for success, 3 for an IOException, -1 for any other exception, and otherwise a
    // code from the checks below.
    try{

    // 0 - checks the CLI parameters    
    // -----------------------------
    String file = getParameterNotNull("file");
    if(file==null)
      throw new IllegalArgumentException("Argument 'file' is not provided, setup task cancelled.");
    File listinstance = new File(file);    
    // Checked up front so that a missing file ends as -1 with this message, rather than as the 3
    // an IOException from reading would give.
    if(listinstance.exists()==false)
      throw new IllegalArgumentException("Argument 'file' "+file+" not exists on filesystem, setup task cancelled.");
    
    String sapcarversionOfDASApinst = getParameterNotNull("sapinst_version");
    // Normalized like the exeversion values read from the list, e.g. "a/b" becomes "a".
    sapcarversionOfDASApinst        = normalizeExeVersion(sapcarversionOfDASApinst); 
    
    // NW SID/number, if defined they must not be reused for the agent
    String nw_sid      = getParameter("nw_sid"   ,true);
    String nw_number  = getParameter("nw_number"  ,true);
    
    // contains the SID/NUMBER pair selected by the user.
    String _sid_selected      = getParameter("sid_selected"   ,true);
    String _number_selected   = getParameter("number_selected",true);
    
    // NW host/real host
    String nw_host   = getParameter("nw_host"    ,true);
    String nw_phost  = getParameter("nw_realhost",true);
    
    // parse the list contains in the file
    loadSAPInstanceList(listinstance);
    
    // if we have _sid_selected AND _number_selected, we have to return 0 or an ERROR EC.
    if(_sid_selected!=null && _number_selected!=null){      
      
      // Validation mode returns the first failing check's code to the installer. 21 and 22 are the
      // success codes of the two checks; 0 is the overall success.
      int isSMDSIDavailable = isSIDAvailable(nw_sid, _sid_selected, sapcarversionOfDASApinst);
      if(isSMDSIDavailable!=EC_SID_VALID){
        log("SID '"+_sid_selected+"' invalid.");
        return isSMDSIDavailable;
      }
           
      int isINRAvailable = isINRAvailable(nw_number,_number_selected);
      if(isINRAvailable!=EC_INSTANCE_NUMBER_VALID){
        log("Instance number '"+_number_selected+"' invalid.");
        return isINRAvailable;
      }            
      log("SID '"+_sid_selected+"' and instance number '"+_number_selected+"' valid.");
      
      newLine();
      log("Information for SAPInst:");
      log("------------------------");
      newLine();      
      log("exeversion="+getExeVersion(_sid_selected));
      return 0;     
    }
    else{
      
      // check if an agent is already installed on the same nw_host.
      int res = checkAgentAlreadyInstalledOnHost(nw_host,nw_phost, sapcarversionOfDASApinst);
      if(res!=0){
        log("An agent is already installed on host "+nw_host);
        return res;
      }
       
      
      // we're on no-CLI mode, then we have to provide a couple SID/NUMBER to the SAPINST for 
      // the next installer field.
      
      String sid_selected = "SMD";
      
      // reuse the SID of an agent of the same version already installed on this node, if any.
      String sid_agent_already_installed = getFirstSIDInstanceofSMDTypeAlreadyInstalled(sapcarversionOfDASApinst);
      if(sid_agent_already_installed!=null){
        sid_selected = sid_agent_already_installed;
      }
      else{              
        // check for 'SMD' first SID.
        int isSMDSIDavailable = isSIDAvailable(nw_sid, sid_selected, sapcarversionOfDASApinst);
        if(isSMDSIDavailable!=EC_SID_VALID){
                 
          // try the SIDs DAA to DAZ
          sid_selected = null;
          for(int i=0; i<letters.length; i++){
             char letter = letters[i];
             String sid_temp = "DA"+letter;      
             int result = isSIDAvailable(nw_sid, sid_temp, sapcarversionOfDASApinst);   
             if(result==EC_SID_VALID){
               sid_selected = sid_temp;
               break;               
             }
          }    
          if(sid_selected==null)
            throw new IllegalStateException("Cannot find a SID slot free.");             
        }  
      }
      
      // prefer instance number 98, otherwise look for a free one from 99 downwards
      String insNR_selected = "98";   
      // 98 is tried first. The fallback order is 99, 97, 96 ... 00, each padded to two digits so
      // that "07" compares equal to the listed number. If every number fails, the exception below
      // makes the task return -1.
      int isINRAvailable = isINRAvailable(nw_number,insNR_selected);
      if(isINRAvailable!=EC_INSTANCE_NUMBER_VALID){
      
        insNR_selected = null;
        for(int i=99; i>-1;i--){
           String inr_temp = String.valueOf(i);
           if(i!=98){
            if(i<10)
              inr_temp = "0"+inr_temp;                       
            isINRAvailable = isINRAvailable(nw_number,inr_temp);
            if(isINRAvailable==EC_INSTANCE_NUMBER_VALID){
              insNR_selected = inr_temp;
              break;                
            }
          }
        }
        if(insNR_selected==null)
          throw new IllegalStateException("Cannot find an instance number slot free.");             
      } 
      
      newLine();
      log("Information for SAPInst:");
      log("------------------------");
      newLine();
      
      // These key=value lines are the result for SAPInst; keep their format.
      log("sid="+sid_selected);
      log("number="+insNR_selected);
    }
    return 0;     
    }
    catch(IOException ioe){
      log("Error to determinate SID and instance number for Diagnostics agent installation.",ioe);
      return EC_IO_EXCEPTION;     
    }
    catch(Exception e){
      log("Error to determinate SID and instance number for Diagnostics agent installation.",e);
      return -1;     
    }    
  }
  
  /**
   * A list in the SID map is never empty, since one is created only when its first number is
   * added. "na" means the SID is unknown or its number has no descriptor.
   */
  private String getExeVersion(String sid_selected) {
  
    ArrayList listInstances = (ArrayList)mm_sidInstalled.get(sid_selected);
    if(listInstances!=null){
      SAPInstanceDescriptor instance = (SAPInstanceDescriptor)mm_inrInstalled.get(listInstances.get(0));
      if(instance!=null)
    	return instance.getExeversion();
      return  "na";
    }
    return  "na";
  }

  
  /**
   * Returns 21 if the SID can be used for the agent, otherwise an error code.
   */
  private int isSIDAvailable(String nw_sid, String sid_selected, String sapinst_version){
    
    // SID value is not forbidden to be applied.
    if(isSIDForbidden(sid_selected))
      return EC_SID_FORBIDDEN;
    
    // the sid should be different than the NW sid.
    if(nw_sid!=null){
      // Checks run in a fixed order, so a forbidden SID reports 19 even when it equals the NW SID.
      // A null NW SID skips this check.
      if(sid_selected.equalsIgnoreCase(nw_sid))
        return EC_SID_RESERVED_FOR_INSTANCE_INSTALLATION;
    }
    
    ArrayList listInstances = (ArrayList)mm_sidInstalled.get(sid_selected);
    if(listInstances==null || listInstances.size()==0){
      return EC_SID_VALID;      
    }
    else{      
      // An SID already in use is still accepted (21) when its first listed instance is of type SMD
      // and its exe version starts with the requested one, so the agent joins that SID. 26 means
      // another version, 25 another type.
      SAPInstanceDescriptor instance = (SAPInstanceDescriptor)mm_inrInstalled.get(listInstances.get(0));
      if(instance!=null){           
        if(instance.getType().equalsIgnoreCase("SMD")){
          if(instance.getExeversion().startsWith(sapinst_version))
            return EC_SID_VALID;
          else
            return EC_SID_NOT_COMPATIBLE_SMD_AGENT_EXE;  // different exe version
        }
        else
          return EC_SID_NOT_COMPATIBLE_SMD_AGENT;  // different instance type
      }
      else{          
        return EC_SID_VALID;
      }
    }
  }
  
  /**
   * Returns 22 if the instance number can be used for the agent, otherwise an error code.
   */
  private int isINRAvailable(String nw_number, String inr_selected){
    
    // check if the value is forbidden or not.
    if(isINRForbidden(inr_selected))
      return EC_INSTANCE_NUMBER_FORBIDDEN;
    
    // check that the INR value doesn't match the NW number.
    if(nw_number!=null){
      // Comparison is on the exact string, so "7" and "07" differ.
      if(inr_selected.equalsIgnoreCase(nw_number)){
        return EC_INSTANCE_NUMBER_RESERVED_FOR_INSTANCE_INSTALLATION;
      }
    }
    
    // Any listed number is taken, whatever its SID or type.
    if(mm_inrInstalled.containsKey(inr_selected)){
      return EC_INSTANCE_NUMBER_NOTFREE;
    }
    return EC_INSTANCE_NUMBER_VALID;
  }
  
  /**
   * Keeps only the part before the '/' when the value has the form "exeversion/release".
   * @param exeversion
   * @return
   */
  private static String normalizeExeVersion(String exeversion){
    // Only a value with exactly one '/' is cut. "a/b" gives "a", "a/b/c" stays as is, and "a/"
    // stays "a/" because split drops the trailing empty token.
    String[] tokens = exeversion.split("/");
    if(tokens.length==2)
      return tokens[0];
    return exeversion;
  } 
    
  
  
  /**
   * Parses one line of the SAPINST instance list.
   * <br>
   * A line is a comma separated list of key=value pairs, with the keys
   * sapdir, sid, number, prefix, exedir, realhost, host, type and exeversion.
   */  
  private static class SAPInstanceDescriptor{
    
    private String mm_sapdir     = null;
    private String sid       = null;
    private String number     = null;
    private String prefix     = null;
    private String exedir     = null;
    private String realhost   = null;
    private String host       = null;
    private String type     = null;
    
    // normalized when set, only the part before a '/' is kept
    private String exeversion = null;
    
    public SAPInstanceDescriptor(){
    
    }

    private static String extractValue(String keyvalue){
      
      // The value starts after the first '=', so later '=' signs belong to the value. No '=' gives
      // null and the field stays unset.
      int index = keyvalue.indexOf("=");
      if(index!=-1){
        String value = keyvalue.substring(index+1);    
        // Double quotes become spaces and the trim then removes those at the ends, so sid="ABC"
        // gives ABC. A quote inside the value remains as a space.
        value = value.replace('"',' ');
        value = value.trim();
        return value;
      }
      return null;
    }

    public static SAPInstanceDescriptor parse(String line){
    
       if(line==null)
         return null;
       if(line.length()<=0)
         return null;
       
       SAPInstanceDescriptor instance = new SAPInstanceDescriptor();       
       // Tokens are split on commas, so a value cannot contain a comma.
       String[] tokens = line.split(",");
       if(tokens.length>0){
         for(int i=0; i<tokens.length; i++){
        
           String token = tokens[i];
           token = token.trim();                   
           // Keys are matched by prefix in this order, so a token goes to the first key its text
           // starts with.
           if(token.startsWith("sapdir")){
             String value = extractValue(token);
             if(value!=null)
               instance.setSapdir(value);
           }
           else if(token.startsWith("sid")){
             String value = extractValue(token);
             if(value!=null)
               instance.setSid(value);
           }
           else if(token.startsWith("number")){
             String value = extractValue(token);
             if(value!=null)
               instance.setNumber(value);
           }
           else if(token.startsWith("prefix")){
             String value = extractValue(token);
             if(value!=null)
               instance.setPrefix(value);
           }
           else if(token.startsWith("exedir")){
             String value = extractValue(token);
             if(value!=null)
               instance.setExedir(value);
           }
           else if(token.startsWith("realhost")){
             String value = extractValue(token);
             if(value!=null)
               instance.setRealhost(value);
           }
           else if(token.startsWith("host")){
             String value = extractValue(token);
             if(value!=null)
               instance.setHost(value);
           }
           else if(token.startsWith("type")){
             String value = extractValue(token);
             if(value!=null)
               instance.setType(value);
           }
           else if(token.startsWith("exeversion")){
             String value = extractValue(token);
             if(value!=null)
               instance.setExeversion(value);
           }
         }
         // Returned even when no key matched, with all fields null. null comes only from a null or
         // empty line, or one made only of commas, where split yields no tokens.
         return instance;
       }
       return null;
    }



    public String getExedir() {
      return exedir;
    }

    public String getExeversion() {
      return exeversion;
    }

    public String getHost() {
      return host;
    }

    /**
     * @return Returns the sapdir.
     */
    public String getSapdir() {
      return mm_sapdir;
    }

    public String getNumber() {
      return number;
    }

    public String getPrefix() {
      return prefix;
    }

    public String getRealhost() {
      return realhost;
    }

    public String getSid() {
      return sid;
    }

    public String getType() {
      return type;
    }

   
    public void setExedir(String string) {
      exedir = string;
    }

    public void setExeversion(String string) {
      // Stored normalized, so the startsWith comparisons see the same form as sapinst_version.
      exeversion = InstallationSettingsGenerator.normalizeExeVersion(string);
    }

    public void setHost(String string) {
      host = string;
    }

    /**
     * @param string Sets the sapdir.
     */
    public void setSapdir(String string) {
      mm_sapdir = string;
    }

    public void setNumber(String string) {
      number = string;
    }

    public void setPrefix(String string) {
      prefix = string;
    }

    public void setRealhost(String string) {
      realhost = string;
    }

    public void setSid(String string) {
      sid = string;
    }

    public void setType(String string) {
      type = string;
    }
  }

}
