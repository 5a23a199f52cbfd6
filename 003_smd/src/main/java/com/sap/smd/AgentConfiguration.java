/*
 * Holds an agent's configuration as string properties. The no-argument constructor seeds two
 * bootstrap defaults. The Properties constructor copies the caller's set and then adds back any of
 * those defaults the set lacks, so the caller's values win. The getters only read the resulting
 * table.
 */
package com.sap.smd;

import com.sap.smd.api.IAgentConfiguration;

import java.util.Enumeration;
import java.util.Properties;

public class AgentConfiguration implements IAgentConfiguration {

    /**
     * Marked transient, so Java serialization skips it. The Properties constructor replaces the
     * whole table rather than editing it.
     */
    private transient Properties mm_properties = new Properties();

    public AgentConfiguration() {
        super();

        //default properties, the priority is with the agent properties
        mm_properties.setProperty("smd.agent.bootstrap.application", "com.sap.smd.agent.application.runtime");
        mm_properties.setProperty("smd.agent.bootstrap.class", "com.sap.smd.core.runtime.Runtime");
    }

    public AgentConfiguration(Properties serviceProps) {
        this();

        // Copies serviceProps, then adds back each default from this() that serviceProps
        // does not supply.
        Properties defaults = mm_properties;
        // Properties.clone gives a new table, so the setProperty calls below do not change the
        // caller's serviceProps.
        mm_properties = (Properties) serviceProps.clone();
        for (Enumeration en = defaults.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            // Only a missing key takes the default. For example, if serviceProps sets
            // smd.agent.bootstrap.class to X, X is kept and only the application default is added.
            if (mm_properties.getProperty(key) == null) {
                mm_properties.setProperty(key, defaults.getProperty(key));
            }
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.sap.smd.api.IAgentConfiguration#getProperty(java.lang.String)
     */
    public String getProperty(String name) {
        return mm_properties.getProperty(name);
    }

    /**
     * The array is sized from size() and filled in hash-table order. A key that is not a String
     * fails the cast with ClassCastException.
     */
    public String[] getPropertyNames() {
        Enumeration en = mm_properties.keys();
        String[] result = new String[mm_properties.size()];
        int i = 0;
        while (en.hasMoreElements()) {
            String element = (String) en.nextElement();
            result[i++] = element;
        }
        return result;

    }

    public String[] getPropertyValues() {
        // A value that is not a String makes toArray throw ArrayStoreException.
        return (String[]) mm_properties.values().toArray(new String[mm_properties.size()]);
    }

}
