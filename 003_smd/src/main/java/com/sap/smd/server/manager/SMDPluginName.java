package com.sap.smd.server.manager;

/**
 * the class represents the name of one plugin
 * 
 */
public class SMDPluginName{
    
 	/** vendor */
    private String mm_vendor; 
    
    /** application name */
    private String mm_appName;
    
  /** archive name */
    private  String mm_archiveName;
    
    /** true if there is a resource contains on pars */
    private boolean mm_hasResources = false;
    
    /** Checksum Value, if there is a war contains on pars */
    private String mm_checkSumWar = null;
 
    //-------------------------------------------------------------------------
    /**
     * 
     * @param vendor
     * @param appName    
     * @param archiveName
     */
    public SMDPluginName(String vendor, String appName, String archiveName){
        this(vendor, appName, archiveName, false);
    }
    
    public SMDPluginName(String vendor, String appName, String archiveName, boolean hasResources){
        this.mm_vendor = vendor;
        this.mm_appName = appName;
        this.mm_archiveName = archiveName;
        this.mm_hasResources = hasResources;
    }
    
    public String toString(){
        return new StringBuffer().append(mm_vendor).append("/").append(mm_appName).append("/").append(mm_archiveName).toString();
    }
    /**
     * get the full name of plugin, built from the vendor, the application name and the archive name
     * @return vendor/application name/archive name
     */
    public String getFullName(){
        return new StringBuffer().append(mm_vendor).append("/").append(mm_appName).append("/").append(mm_archiveName).toString();
    }
    /**
     * return the path for search the properties for the plugin
     * The return form is: apps/&lt;plugin vendor&gt;/&lt;plugin name&gt;/servlet_jsp
     *  <br/><b>Example:</b> apps/sap.com/com_plugin_version1/servlet_jsp
     * 
     * @return the configuration path 
     */
    public String getConfigPath(){
        return  new StringBuffer("apps/").append(mm_vendor).append("/").append(mm_appName).append("/"+"servlet_jsp").toString();
    }
    
    /**
     * 
     * @return the vendor from this plugin
     */
    public String getvendor(){
        return this.mm_vendor;
    }
    
    /**
     * 
     * @return the plugin name from this plugin
     */
    public String getAppName(){
        return this.mm_appName;
    }
    
    /**
     * 
     * @return the archive name of this plugin
     */
    public String getArchiveName(){
        return this.mm_archiveName;
    }
    
    /**
     * 
     * @return true if there is one resource war
     */
    public boolean hasResources(){
        return this.mm_hasResources;
    }
    
    /**
     * 
     * @return the archive name without the version (the part from the last _, if a digit follows it)
     */
    public String getArchiveNameWithoutVersion(){
        return SMDPluginName.getArchiveNameWithoutVersion(mm_archiveName);
    }

	public String getCheckSumWar() {
		return mm_checkSumWar;
	}

	public void setCheckSumWar(String checkSumWar) {
		this.mm_checkSumWar = checkSumWar;
	}
    
    /**
     * 
     * @return the archive name without the version (the part from the last _, if a digit follows it)
     */
    public static String getArchiveNameWithoutVersion(String archiveName){
        int ind = archiveName.lastIndexOf('_');
        if (ind ==-1) return archiveName;
        if (ind + 1 < archiveName.length() && "0123456789".indexOf(archiveName.charAt(ind+1)) != -1){
            return archiveName.substring(0,ind);
        }
        return archiveName;
    }

}
