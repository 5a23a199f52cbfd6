package com.sap.smd;

/**
 * Represents an SMD Agent version - to be used for comparisons with regards to release/SP level.
 */
public class AgentVersion implements Comparable {

    /**
     * Agent version for SP13.
     */
    public static final AgentVersion SP13 = new AgentVersion("6.4013");
    /**
     * Agent version for SP14.
     */
    public static final AgentVersion SP14 = new AgentVersion("6.4014");    

    /**
     * Agent version for NOT_AVAILABLE version.
     */
    public static final AgentVersion NOT_AVAILABLE = new AgentVersion("0.0000");
    
    /**
     * Agent version for NW 7.10.
     */
    public static final AgentVersion NW710 = new AgentVersion("7.1000");
    
    private String mm_versionStr;
    /**
     * Creates a new Agent version representation.
     * @param version in 0.0000 format
     */
    public AgentVersion(String version) {
        mm_versionStr = version;
    }
    
    public int compareTo(Object o) {
        if (o instanceof AgentVersion) {
            return mm_versionStr.compareTo(((AgentVersion)o).mm_versionStr);
        }
        return ((Comparable)mm_versionStr).compareTo(o);
    }
    
    public String toString() {
        return mm_versionStr;
    }
    
    /**
     * Parses a version string and returns an {@link AgentVersion}.
     * Returns SP13, SP14, NW710 or NOT_AVAILABLE.
     * @param version to parse @return an {@link AgentVersion}
     */
   public static AgentVersion parse(String version) {
       // Null and empty input map to NOT_AVAILABLE rather than failing.
       if(version == null || version.length() == 0) {
           return NOT_AVAILABLE;
       }
       // Comparison is character by character, so versions must keep the fixed 0.0000 width.
       // Anything up to "6.4013", or between "6.4013" and "6.4014", gives SP13; "6.4020" lies
       // between SP14 and NW710 and gives SP14.
       if( (version.compareTo(SP13.toString()) <= 0) || 
               ((version.compareTo(SP13.toString()) > 0) && (version.compareTo(SP14.toString()) < 0))) {
           return SP13;
       }
       // from here on the version is at least SP14
       if(version.compareTo(NW710.toString()) >= 0){
           return NW710;
       }
       
       if(version.compareTo(SP14.toString()) >= 0){
           return SP14;
       }
       return NOT_AVAILABLE;
   }
}
