// Stand-in for the component version store's factory: component versions read from the properties file the system property cvers.file names.
package com.sap.sl.util.cvers.api;

import com.sap.sl.util.components.api.ComponentElementIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The file holds, per component, keys {@code <vendor>/<name>/<type>/<subsystem>.<field>} with the
 * fields release, serviceLevel and counter, e.g.
 * {@code example.com/COMP/SC/NO_SUBSYS.release=1.0}. A component is installed when its release
 * is given. Without the system property there is no store and createCVersManager gives null.
 */
public abstract class CVersFactoryIF {

    /** System property naming the component version file. */
    public static final String FILE_PROPERTY = "cvers.file";

    private static final CVersFactoryIF INSTANCE = new FileFactory();

    public static CVersFactoryIF getInstance() {
        return INSTANCE;
    }

    /** A reader of the store, or null when no store is configured. */
    public abstract CVersManagerIF createCVersManager() throws CVersAccessException;

    private static class FileFactory extends CVersFactoryIF {
        public CVersManagerIF createCVersManager() throws CVersAccessException {
            String name = System.getProperty(FILE_PROPERTY);
            if (name == null || name.length() == 0) {
                return null;
            }
            final File file = new File(name);
            if (!file.isFile()) {
                throw new CVersAccessException("Component version file not found: " + file.getAbsolutePath());
            }
            return new CVersManagerIF() {
                public ComponentElementIF readCVers(String vendor, String cname, String type, String subsystem)
                        throws CVersAccessException {
                    Properties p = new Properties();
                    try {
                        InputStream in = new FileInputStream(file);
                        try {
                            p.load(in);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        throw new CVersAccessException("Cannot read " + file.getAbsolutePath(), e);
                    }
                    String prefix = vendor + "/" + cname + "/" + type + "/" + subsystem + ".";
                    if (p.getProperty(prefix + "release") == null) {
                        return null;
                    }
                    return new Component(vendor + "/" + cname, p.getProperty(prefix + "release"),
                            p.getProperty(prefix + "serviceLevel", "0"), p.getProperty(prefix + "counter", ""));
                }
            };
        }
    }

    private static class Component implements ComponentElementIF {
        private final String mm_name;
        private final String mm_release;
        private final String mm_serviceLevel;
        private final String mm_counter;

        Component(String name, String release, String serviceLevel, String counter) {
            mm_name = name;
            mm_release = release;
            mm_serviceLevel = serviceLevel;
            mm_counter = counter;
        }

        public String getRelease() {
            return mm_release;
        }

        public String getServiceLevel() {
            return mm_serviceLevel;
        }

        public String getCounter() {
            return mm_counter;
        }

        public String toString() {
            return mm_name + " " + mm_release + " SP" + mm_serviceLevel + " (" + mm_counter + ")";
        }
    }
}
