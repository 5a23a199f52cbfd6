// Stand-in for the landscape directory client's model naming helper (host names as used in instance keys).
package com.sap.sld.api.util;

import java.util.Locale;

public class SAPModelUtil {

  /**
   * The host name as it goes into instance keys: trimmed, without its domain part and in upper
   * case ("host1.example.com" gives "HOST1"). An IP address stays whole. Null stays null.
   */
  public static String normalizeHostname(String hostname) {
    if (hostname == null) {
      return null;
    }
    String h = hostname.trim();
    boolean ipAddress = h.indexOf(':') >= 0 || h.matches("[0-9.]+");
    if (!ipAddress) {
      int dot = h.indexOf('.');
      if (dot > 0) {
        h = h.substring(0, dot);
      }
    }
    return h.toUpperCase(Locale.ROOT);
  }
}
