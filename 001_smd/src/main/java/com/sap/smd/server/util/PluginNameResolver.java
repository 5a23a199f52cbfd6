/*
 * Splits a directory name at its first underscore: "name_1.0" gives "name" and "1.0", "a_b_c"
 * gives "a" and "b_c"; without an underscore the whole name and null.
 */
package com.sap.smd.server.util;

public class PluginNameResolver {
  public static String extractPluginName(String fullDirName) {
    String pluginName = fullDirName;
    int index = fullDirName.indexOf('_');

    if (index != -1) {
      pluginName = fullDirName.substring(0, index);
    }
    return pluginName;
  }

  public static String extractApplicationVersion(String fullDirName) {
    String pluginName = fullDirName;
    int index = fullDirName.indexOf('_');

    if (index != -1) {
      pluginName = fullDirName.substring(index + 1);
    } else {
      return null;
    }
    return pluginName;
  }
}
