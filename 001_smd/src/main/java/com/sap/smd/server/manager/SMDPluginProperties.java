package com.sap.smd.server.manager;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.smd.log.SMDLogger;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Properties class maintains plugin specific properties.
 * <p>
 * This class extends {@link Properties} class. It can handle default
 * properties held by a parent property set.
 * </p>
 * <p>
 * Properties can be marked as secure, read only or invisible. The markers are
 * stored as additional entries with a suffix appended to the property key.
 * </p>
 * <p>
 * There is no support for multi value entries. The recommended solution will be
 * comma separated values entries for multiple entry values or, if there is a
 * huge amount of values, special properties files.
 * </p>
 */
public class SMDPluginProperties extends Properties {
	/**
	 * generated
	 */
	private static final long serialVersionUID = -932783346652070524L;

	private static final String ATTR_SUFFIX_INVISIBLE = "~invisible";

	private static final String ATTR_SUFFIX_READONLY = "~readonly";

	private static final String ATTR_SUFFIX_SECURE = "~secure";
	
	private static final String TRUE="true";

	
	/**
	 * <code>ATTRIBUTE_DEFAULT</code> specifies an unrestricted property.
	 * Default flag to use with {@link #setProperty(String, String, int)}.
	 */
	public static int ATTRIBUTE_DEFAULT = 0;

	/**
	 * <code>ATTRIBUTE_SECURE</code> specifies a secure property.
	 */
	public static int ATTRIBUTE_SECURE = 1;

		/**
	 * <code>ATTRIBUTE_READONLY</code> specifies a read only property.
	 */	
	public static int ATTRIBUTE_READONLY = 2;

	/**
	 * <code>ATTRIBUTE_INVISIBLE</code> specifies an invisible property.
	 * Invisible properties can be hidden from the property name enumeration,
	 * see {@link #setHideInvisible(boolean)}.
	 */		
	public static int ATTRIBUTE_INVISIBLE = 4;
		
	
	private transient String mm_rootPath = null;

	private transient String mm_path = null;

	private transient String mm_configName = null;

	private boolean mm_isMaster = false;

	private boolean mm_isDefault = false;

	private boolean mm_hideInternal = false;

	private boolean mm_hideInvisible = false;

	/**
	 * Create a property decorator without root path, path and configuration
	 * name.
	 */
	public SMDPluginProperties() {
		super();
	}

	/**
	 * Create a property decorator. This property object entails all root path
	 * like names and the configuration path, completely identifying the set of
	 * properties.
	 * 
	 * @param rootname
	 *            the base name for this properties
	 * @param path
	 *            the path of the properties
	 * @param configName
	 *            the name of the configuration
	 */
	public SMDPluginProperties(String rootname, String path, String configName) {
		super();
		this.mm_rootPath = rootname;
		this.mm_path = path;
		this.mm_configName = configName;
	}

	/**
	 * Load the properties from the {@link PropertySheet} to the current one.
	 * 
	 * @param ps
	 *            the property sheet to load.
	 */
	void load(PropertySheet ps) {
		if (ps != null) {
			try {
				PropertyEntry[] propEntries = ps.getAllPropertyEntries();
				for (int i = 0; i < propEntries.length; i++)
					if (propEntries[i].getDefault() instanceof String) {
						this.setProperty(propEntries[i].getName(), propEntries[i]
								.getValue().toString().trim());
						if (propEntries[i].isSecure()) {
							this.setProperty(propEntries[i].getName() + ATTR_SUFFIX_SECURE, TRUE);
						}
					}
			} catch (ConfigurationException e) {
				SMDLogger.exception("Properties.load() failed", e);
			}

		}
	}

	/**
	 * Get the parent builtin defaults properties
	 * 
	 * @return the property which contains the default plugin values.
	 */
	SMDPluginProperties getParentProperties() {
		return (SMDPluginProperties) this.defaults;
	}

	/**
	 * Get the default value for the property passed as argument.
	 * 
	 * @param key
	 *            the property name to search
	 * @return the property default value.
	 */
	public String getDefaultValue(String key) {
		if (getParentProperties() != null) {
			return getParentProperties().getProperty(key);
		}
		return getProperty(key);
	}

	/**
	 * Returns the custom value of the specified key. Custom values are values
	 * of the current property instance. They will overwrite existing parent
	 * properties.
	 * 
	 * @param key
	 *            the key of the value to search for.
	 * @return the custom value, null if the value is not defined.
	 */
	public String getCustomValue(String key) {
		Object o = super.get(key);
		if (o != null) {
			return o.toString();
		}
		return null;
	}

	/**
	 * A property could be strong or weak it means that it could be described
	 * into some of the properties defaults which is another properties.
	 * <p>
	 * In fact it this will reference to the local defaults only but not to
	 * global ones.
	 * </p>
	 * 
	 * @param key
	 *            the property key to serch.
	 * @return the value of the searched property.
	 */
	public String getValue(String key) {
		return getProperty(key);
	}

	/**
	 * @param pp
	 *            the parent set of properties
	 */
	void setDefaultProperties(SMDPluginProperties pp) {
		this.defaults = pp;
	}

	/**
	 * Set a new property passed by key and value <b>value </b>. If an item to
	 * set already exist its value will be replaced.
	 * 
	 * @param key
	 *            the key of the property to set/change
	 * @param value
	 *            the property value
	 * @return an existing property with this key.
	 */
	public synchronized Object setProperty(String key, String value) {
		return setProperty(key, value.trim(), ATTRIBUTE_DEFAULT);
	}

	/**
	 * Set a new property passed by <code>key</code> and <code>value</code>.
	 * If an item to set already exist its value will be replaced.
	 * 
	 * @param key
	 *            the key of the property to set/change
	 * @param value
	 *            the property value
	 * @param rights
	 *            the attribute of the property. The property rights can be
	 *            secure, read only and/or invisible. use
	 *            {@link SMDPluginProperties#ATTRIBUTE_DEFAULT} <b>( 0 )
	 *            </b> or {@link SMDPluginProperties#ATTRIBUTE_SECURE} (
	 *            <b>1</b> ) or {@link SMDPluginProperties#ATTRIBUTE_READONLY} (
	 *            <b>2</b> ) or {@link SMDPluginProperties#ATTRIBUTE_INVISIBLE} (
	 *            <b>4</b> ) bit flags to create different
	 *            attributes.
	 * @return an existing property with this key.
	 */
	public synchronized Object setProperty(String key, String value, int rights) {
		Object o = super.setProperty(key, value.trim());
		if ((rights & ATTRIBUTE_SECURE) != 0) {
			super.setProperty(key + ATTR_SUFFIX_SECURE, TRUE);
		}
		if ((rights & ATTRIBUTE_READONLY) != 0) {
			super.setProperty(key + ATTR_SUFFIX_READONLY, TRUE);
		}
		if ((rights & ATTRIBUTE_INVISIBLE) != 0) {
			super.setProperty(key + ATTR_SUFFIX_INVISIBLE, TRUE);
		}
		return o;
	}

	/**
	 * Reset property to it's default state. If a custom value exists for a
	 * property it will shadow a default value, contained in a ancestor level
	 * and restored upon <code>resetProperty</code>.
	 * <p>
	 * Unlike {@link #removeProperty(String)}, this method does not check the
	 * parent properties and always removes the property value and its
	 * attribute markers from this instance.
	 * </p>
	 * 
	 * @param key
	 *            the key of the property to reset to default state.
	 */
	public synchronized void resetProperty(String key) {
		super.remove(key); // remove standard property
		super.remove(key + ATTR_SUFFIX_SECURE); // remove secure suffix field
		super.remove(key + ATTR_SUFFIX_READONLY); // remove readonly suffix field
		super.remove(key + ATTR_SUFFIX_INVISIBLE); // remove invisible suffix field
	}

	/**
	 * Removes the property with the given <code>key</code> from the current
	 * property set if that property is not defined by the parent properties.
	 * <p>
	 * If there is no property to remove the method will simply do nothing.
	 * </p>
	 * 
	 * @param key
	 *            the property key to remove.
	 * @throws UnsupportedOperationException
	 *             if the requested property is available in the parent
	 *             properties.
	 */
	public synchronized void removeProperty(String key) {
		SMDPluginProperties pp = getParentProperties();
		if (pp != null) {
			String value = pp.getProperty(key);
			// Value found => cannot remove this property here, since it is part
			// of the parent property set
			if (value != null) {
				throw new UnsupportedOperationException(
						"Illegal attempt to remove a property: " + key);
			}
		}
		resetProperty(key);
	}

	/**
	 * Get the root path
	 * 
	 * @return the root path of properties
	 */
	String getRootPath() {
		return this.mm_rootPath;
	}

	/**
	 * Get the path.
	 * 
	 * @return the path.
	 */
	String getPath() {
		return this.mm_path;
	}

	/**
	 * Get the name of the configuration.
	 * 
	 * @return the configuration name.
	 */
	String getConfigName() {
		return this.mm_configName;
	}

	/**
	 * Returns an enumeration of the property names. The enumeration will
	 * traverse all available parent properties to detect the property key set.
	 * <p>
	 * Invisible properties will be filtered depending on the status of
	 * {@link #setHideInvisible(boolean)}.
	 * </p>
	 * <p>
	 * Internal properties will be filtered depending on the status of
	 * {@link #setHideInternal(boolean)}.
	 * </p>
	 */
	public Enumeration propertyNames() {
		Hashtable h = new Hashtable();
		this._specific_enumerate(h);
		return h.keys();
	}

	/**
	 * Returns an array of the property names sorted alphabetically. The
	 * enumeration will traverse all available parent properties to detect the
	 * property key set.
	 * <p>
	 * Invisible properties will be filtered depending on the status of
	 * {@link #setHideInvisible(boolean)}.
	 * </p>
	 * <p>
	 * Internal properties will be filtered depending on the status of
	 * {@link #setHideInternal(boolean)}.
	 * </p>
	 */
	public String[] getSortedPropertyNames() {
		Hashtable h = new Hashtable();
		this._specific_enumerate(h);
		Set set = h.keySet();
		String[] result = new String[set.size()];
		set.toArray(result);
		Arrays.sort(result);
		return result;
	}

	/**
	 * adds properties from one Hashtable to another. The algorithm will loop
	 * all properties from the higher level to the lower.
	 * 
	 * @param h
	 *            the hashtable to fill
	 */
	synchronized void _specific_enumerate(Hashtable h) {
		if (this.getParentProperties() != null) {
			this.getParentProperties()._specific_enumerate(h);
		}
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if ((mm_hideInternal == true && (key.startsWith("internal.smd.")
						|| "internal.smd.plugin".equals(key) || "internal.smd.archives".equals(key)))
					|| (mm_hideInvisible == true && isPropertyInvisible(key))		
					|| key.indexOf("~") != -1) { /* filter out all suffix style keys */
				continue;
			}
			h.put(key, get(key));
		}
	}

	/**
	 * set this properties as master.
	 */
	void setIsMaster(boolean flag) {
		this.mm_isMaster = flag;
	}

	/**
	 * Check if the properties are master.
	 */
	boolean isMaster() {
		return this.mm_isMaster;
	}

	/**
	 * set this properties as default.
	 */
	void setIsDefault(boolean flag) {
		this.mm_isDefault = flag;
	}

	/**
	 * @return return <code>true</code> if these properties are marked as
	 *         default else <code>false</code>.
	 */
	boolean isDefault() {
		return this.mm_isDefault;
	}

	/**
	 * Sets whether the internal properties are hidden, on this property set
	 * and all its parents.
	 */
	void setHideInternal(boolean flag) {
		SMDPluginProperties cpp = this;
		while (cpp != null) {
			cpp.mm_hideInternal = flag;
			cpp = cpp.getParentProperties();
		}

	}

	/**
	 * Sets whether the invisible properties are hidden, on this property set
	 * and all its parents.
	 */
	void setHideInvisible(boolean flag) {
		SMDPluginProperties cpp = this;
		while (cpp != null) {
			cpp.mm_hideInvisible = flag;
			cpp = cpp.getParentProperties();
		}
	}

	 
	/**
	 * Determines if a property is read only.
	 * 
	 * @param key
	 *            the key of the property to check.
	 * @return <code>true</code> if its read only.
	 */
	public boolean isPropertyReadOnly(String key) {
		if (TRUE.equals
				(getProperty(key + ATTR_SUFFIX_READONLY))) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if a property is invisible.
	 * 
	 * @param key
	 *            the key of the property to check.
	 * @return <code>true</code> if its invisible.
	 */
	public boolean isPropertyInvisible(String key) {
		if (TRUE.equals
				(getProperty(key + ATTR_SUFFIX_INVISIBLE))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determines if a property is secure.
	 * 
	 * @param key
	 *            the key of the property to check.
	 * @return <code>true</code> if its secure.
	 */
	public boolean isPropertySecure(String key) {
		if ("true".equals(getProperty(key + ATTR_SUFFIX_SECURE))) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if a property is can be removable because it is not defined
	 * into a parent property holder.
	 * 
	 * @param key
	 *            the key of the property to check.
	 * @return <code>true</code> if its removable.
	 */
	public boolean isPropertyRemovable(String key) {
		SMDPluginProperties pp = getParentProperties();
		if (pp != null) {
			String value = pp.getProperty(key);
			// Value found => cannot remove this property here, since it is part
			// of the parent property set
			if (value != null) {
				return false;
			}
		}
		// no parent property found
		return true;
	}

	/**
	 * resets all properties
	 * all custom values from this property set are erased.
	 * 
	 * @throws UnsupportedOperationException
	 *             on default configurations
	 */
	public synchronized void resetAllProperties() {
		if (isDefault())
			throw new UnsupportedOperationException("Operation not allowed for default configuration");

		clear();
	}

	/**
	 * gets all properties whose names are returned by {@link #propertyNames()}
	 * 
	 * @return
	 *         the Properties corresponding to the current property set
	 */
	public Properties getAllProperties() {
		Properties props = new Properties();

		Enumeration en = propertyNames();

		while(en.hasMoreElements()){
			String key = (String)en.nextElement();
				props.put(key, getValue(key));
			}

		return props;
	}

}
