package com.sap.smd;

import com.sap.smd.api.IAgentConfiguration;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Implementation of the configuration of the agent, backed by a set of properties.
 */
public class AgentConfiguration implements IAgentConfiguration {

    /**
     * Declared transient, so Java serialization of this object leaves the properties out.
     */
    private transient Properties mm_properties;

    /**
     * Constructor - creates a configuration with the default bootstrap application and class.
     */
    public AgentConfiguration() {
        this.mm_properties = new Properties();
        this.mm_properties.setProperty("smd.agent.bootstrap.application", "com.sap.smd.agent.application.runtime");
        this.mm_properties.setProperty("smd.agent.bootstrap.class", "com.sap.smd.core.runtime.Runtime");
    }

    /**
     * Constructor - creates a configuration from a copy of the given properties.
     * @param serviceProps the properties from the service
     */
    public AgentConfiguration(Properties serviceProps) {
        this();
        // The clone replaces the table built by this(); each bootstrap default that serviceProps
        // does not hold itself is then added back.
        Properties defaults = this.mm_properties;
        this.mm_properties = (Properties)serviceProps.clone();
        for (Enumeration en = defaults.keys(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            if (this.mm_properties.getProperty(key) == null) {
                this.mm_properties.setProperty(key, defaults.getProperty(key));
            }
        }
    }

   /**
     * Retrieves a property from the configuration of the agent
     * 
     * @param name the name of the property
     * 
     * @return the property
     */
    public String getProperty(String name) {
        // Returns null when the name is absent and no defaults table holds it.
        return (String)this.mm_properties.getProperty(name);
    }

    /**
     * Retrieves the list of all properties from the configuration of the agent
     * 
     * @return array of all property names
     */
    public String[] getPropertyNames() {
        // Order follows the hash table, not insertion order; a non-String key throws
        // ClassCastException.
        Enumeration en = this.mm_properties.keys();
        String[] result = new String[this.mm_properties.size()];
        int i = 0;
        while(en.hasMoreElements()){
            String element = (String)en.nextElement();
            result[i++] = element;
        }
        return result;
    }

    public String[] getPropertyValues() {
        // A non-String value makes toArray throw ArrayStoreException, and the order need not match
        // getPropertyNames.
        return (String[]) this.mm_properties.values().toArray(new String[this.mm_properties.size()]);
    }

}
