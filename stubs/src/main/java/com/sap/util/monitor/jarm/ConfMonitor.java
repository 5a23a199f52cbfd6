// Stand-in for the request monitor's configuration: its on/off switches, kept in this process.
package com.sap.util.monitor.jarm;

import java.util.Enumeration;
import java.util.Properties;

/** Switch values are "on" or "off"; the main switch is "jarm/switch" and starts "off". */
public class ConfMonitor {

    private static final String MAIN_SWITCH = "jarm/switch";
    private static final Properties mm_switches = new Properties();

    static {
        mm_switches.setProperty(MAIN_SWITCH, "off");
    }

    private ConfMonitor() {
    }

    /** Sets the given switches; a value other than "on" or "off" rejects the whole set. */
    public static synchronized void setProperties(Properties conf) throws MonitorException {
        if (conf == null) {
            throw new MonitorException("No monitor configuration given");
        }
        for (Enumeration<?> e = conf.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = conf.getProperty(key);
            if (!"on".equalsIgnoreCase(value) && !"off".equalsIgnoreCase(value)) {
                throw new MonitorException("Switch " + key + " must be on or off, not " + value);
            }
        }
        for (Enumeration<?> e = conf.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            mm_switches.setProperty(key, conf.getProperty(key).toLowerCase());
        }
    }

    /** Turns the monitor off. */
    public static synchronized void setMonitorOff() {
        mm_switches.setProperty(MAIN_SWITCH, "off");
    }

    /** Whether the main switch is on. */
    public static synchronized boolean isMonitorOn() {
        return "on".equals(mm_switches.getProperty(MAIN_SWITCH));
    }
}
