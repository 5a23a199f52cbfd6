// Stand-in for the engine configuration manager's property sheet: named entries with default and custom values, kept in one properties file.
package com.sap.engine.frame.core.configuration.addons;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.NameAlreadyExistsException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The property sheet of a configuration (see Configuration.getPropertySheetInterface()). Every
 * read goes to the sheet's file and every change writes it through the configuration's handler,
 * so changes belong to the handler's transaction. In the file, an entry NAME is the keys
 * "entry.NAME" (its description, present for every entry), "default.NAME", "custom.NAME" and
 * "secure.NAME" (true when secure).
 */
public class PropertySheet {

    /** Where the sheet's properties are read from and written to. */
    public interface Store {
        Properties load() throws ConfigurationException;

        void save(Properties properties) throws ConfigurationException;
    }

    static final String ENTRY = "entry.";
    static final String DEFAULT = "default.";
    static final String CUSTOM = "custom.";
    static final String SECURE = "secure.";

    private final Store mm_store;

    public PropertySheet(Store store) {
        mm_store = store;
    }

    /** All entries, sorted by name. */
    public PropertyEntry[] getAllPropertyEntries() throws ConfigurationException {
        Properties p = mm_store.load();
        List<String> names = new ArrayList<String>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(ENTRY)) {
                names.add(key.substring(ENTRY.length()));
            }
        }
        Collections.sort(names);
        PropertyEntry[] result = new PropertyEntry[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = entry(p, names.get(i));
        }
        return result;
    }

    /** @throws NameNotFoundException when there is no entry of that name */
    public PropertyEntry getPropertyEntry(String name) throws ConfigurationException {
        Properties p = mm_store.load();
        if (name == null || p.getProperty(ENTRY + name) == null) {
            throw new NameNotFoundException("No property entry '" + name + "'");
        }
        return entry(p, name);
    }

    /** The names with their current values (the custom value where set, else the default). */
    public Properties getProperties() throws ConfigurationException {
        Properties result = new Properties();
        for (PropertyEntry e : getAllPropertyEntries()) {
            if (e.getValue() != null) {
                result.setProperty(e.getName(), e.getValue().toString());
            }
        }
        return result;
    }

    /**
     * Creates an entry.
     *
     * @param defaultValue its default value (stored as text; null for none)
     * @throws NameAlreadyExistsException when an entry of that name exists
     */
    public PropertyEntry createPropertyEntry(String name, Object defaultValue, String description)
            throws ConfigurationException {
        if (name == null || name.length() == 0) {
            throw new ConfigurationException("A property entry needs a name");
        }
        Properties p = mm_store.load();
        if (p.getProperty(ENTRY + name) != null) {
            throw new NameAlreadyExistsException("Property entry '" + name + "' already exists");
        }
        p.setProperty(ENTRY + name, description == null ? "" : description);
        if (defaultValue != null) {
            p.setProperty(DEFAULT + name, defaultValue.toString());
        }
        mm_store.save(p);
        return entry(p, name);
    }

    /** @throws NameNotFoundException when there is no entry of that name */
    public void deletePropertyEntry(String name) throws ConfigurationException {
        Properties p = mm_store.load();
        if (p.getProperty(ENTRY + name) == null) {
            throw new NameNotFoundException("No property entry '" + name + "'");
        }
        remove(p, name);
        mm_store.save(p);
    }

    public void deleteAllPropertyEntries() throws ConfigurationException {
        mm_store.save(new Properties());
    }

    /** Writes one attribute of an existing entry (null value removes it). */
    void update(String name, String prefix, String value) throws ConfigurationException {
        Properties p = mm_store.load();
        if (p.getProperty(ENTRY + name) == null) {
            throw new NameNotFoundException("Property entry '" + name + "' was deleted");
        }
        if (value == null) {
            p.remove(prefix + name);
        } else {
            p.setProperty(prefix + name, value);
        }
        mm_store.save(p);
    }

    private PropertyEntry entry(Properties p, String name) {
        return new PropertyEntry(this, name, p.getProperty(DEFAULT + name), p.getProperty(CUSTOM + name),
                "true".equals(p.getProperty(SECURE + name)), p.getProperty(ENTRY + name));
    }

    private static void remove(Properties p, String name) {
        p.remove(ENTRY + name);
        p.remove(DEFAULT + name);
        p.remove(CUSTOM + name);
        p.remove(SECURE + name);
    }
}
