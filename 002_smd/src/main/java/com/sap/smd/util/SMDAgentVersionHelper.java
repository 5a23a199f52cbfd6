package com.sap.smd.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * Return the version of the Agent .<br>
 * 
 */
public class SMDAgentVersionHelper {
	/**
	 * Reads the version of the agent from the smdversion.properties resource.
	 * @return the version or NOT_AVAILABLE if unable to find it.
	 */
	public static String getAgentVersionFromJarFile() throws IOException {
		// This initial value is always overwritten. A missing resource, a missing key or an empty
		// value all give NOT_AVAILABLE.
		String version = "na";
		InputStream is =
				SMDAgentVersionHelper.class.getClassLoader().getResourceAsStream("smdversion.properties");
		if (is == null) {
			version = "NOT_AVAILABLE";
		} else {
			final Properties props = new Properties();
			try {
				props.load(is);
			} finally {
				is.close();
			}
			String _version = props.getProperty("version");
			if (_version != null && _version.length() != 0) {
				version = _version;
			} else {
				version = "NOT_AVAILABLE";
			}
		}
		return version;
	}
}
