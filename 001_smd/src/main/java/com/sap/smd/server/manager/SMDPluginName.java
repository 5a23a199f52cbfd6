package com.sap.smd.server.manager;

/**
 * Defines naming schemas used for internal storage of plugin relevant data
 * like property sheets.
 */
public class SMDPluginName {
	private String mm_vendor;

	private String mm_appName;

	private String mm_archiveName;

	private boolean mm_hasResources;

	/**
	 * Creates an <code>SMDPluginName</code> object by passing in vendor,
	 * appname and archive information.
	 * 
	 * @param vendor
	 *            the vendor name
	 * @param appName
	 *            the application name
	 * @param archiveName
	 *            the archive name
	 */
	public SMDPluginName(String vendor, String appName, String archiveName) {
		this(vendor, appName, archiveName, false);
	}

	/**
	 * Creates an <code>SMDPluginName</code> object by passing in vendor,
	 * appname and archive information, and resource flag.
	 * 
	 * @param vendor
	 *            the vendor name
	 * @param appName
	 *            the application name
	 * @param archiveName
	 *            the archive name
	 * @param hasResources
	 *            boolean stating whether the archive contains resources
	 */
	public SMDPluginName(String vendor, String appName, String archiveName,
			boolean hasResources) {
		this.mm_vendor = vendor;
		this.mm_appName = appName;
		this.mm_archiveName = archiveName;
		this.mm_hasResources = hasResources;
	}

	/**
	 * Constructs a string representation of the plugin name. The result is
	 * the same <code>String</code> as returned by <code>getFullName()</code>
	 * 
	 * @return the full name.
	 */
	public String toString() {
		return this.mm_vendor + "/" + this.mm_appName + "/"
				+ this.mm_archiveName;
	}

	/**
	 * Get the plugin path. The path entails vendor name, application name and
	 * archive name
	 * 
	 * @return <code>String</code> pointing to the plugin path
	 */
	public String getFullName() {
		return this.mm_vendor + "/" + this.mm_appName + "/"
				+ this.mm_archiveName;
	}

	/**
	 * Get the path used to access web ui configuration tree. The path consists
	 * of vendor name and application name.
	 * 
	 * @return <code>String</code> pointing to the web ui configuration tree.
	 */
	public String getConfigPath() {
		return "apps/" + this.mm_vendor + "/" + this.mm_appName
				+ "/servlet_jsp";
	}

	/**
	 * Gets the vendor name of this plugin
	 * 
	 * @return the vendor name
	 */
	public String getvendor() {
		return this.mm_vendor;
	}

	/**
	 * Gets the application name of this plugin
	 * 
	 * @return the application name
	 */
	public String getAppName() {
		return this.mm_appName;
	}

	/**
	 * Gets the archive name of this plugin
	 * 
	 * @return the archive name
	 */
	public String getArchiveName() {
		return this.mm_archiveName;
	}

	/**
	 * Indicates if this plugin archive contains resource strings
	 * 
	 * @return <code>true</code> if plugin archive has resources,
	 *         <code>false</code> otherwise
	 */
	public boolean hasResources() {
		return this.mm_hasResources;
	}

	/**
	 * Obtains the name of the plugin archive without the version suffix. The
	 * archive is not parsed. It is just assumed, that the name reflects the
	 * known archive naming format.
	 * 
	 * @return the plugin archive name without version suffix
	 */
	public String getArchiveNameWithoutVersion() {
		return getArchiveNameWithoutVersion(this.mm_archiveName);
	}

	/**
	 * Obtains the name of the plugin archive without the version suffix. The
	 * archive is not parsed. It is just assumed, that the name reflects the
	 * known archive naming format.
	 * 
	 * @return the plugin archive name without version suffix
	 */
	public static String getArchiveNameWithoutVersion(String archiveName) {
		int ind = archiveName.lastIndexOf('_');
		if (ind == -1 || ind + 1 >= archiveName.length()) {
			return archiveName;
		}

		// check if char after '_' is a digit => Version
		if ("0123456789".indexOf(archiveName.charAt(ind + 1)) != -1) {
			return archiveName.substring(0, ind);
		}
		return archiveName;
	}
}
