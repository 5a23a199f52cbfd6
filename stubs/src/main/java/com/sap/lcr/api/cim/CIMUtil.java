// Stand-in for the landscape directory's older client library CIM value helpers (integers, DMTF datetimes).
package com.sap.lcr.api.cim;

import com.sap.lcr.api.cimclient.LcrException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CIMUtil {

  /** Parses a CIM integer value; a non-numeric value throws NumberFormatException. */
  public static int toInt(String value) {
    return Integer.parseInt(value.trim());
  }

  /**
   * Parses a DMTF datetime, yyyyMMddHHmmss.mmmmmm followed by the sign and the offset from UTC in
   * minutes (25 characters).
   */
  public static Date cimDateTime2Date(String value) throws LcrException {
    if (value == null || value.length() != 25 || value.charAt(14) != '.'
        || (value.charAt(21) != '+' && value.charAt(21) != '-')) {
      throw new LcrException("not a CIM datetime: " + value);
    }
    try {
      int offset = Integer.parseInt(value.substring(22, 25));
      if (value.charAt(21) == '-') {
        offset = -offset;
      }
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      cal.clear();
      cal.setLenient(false);
      cal.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
          Integer.parseInt(value.substring(6, 8)), Integer.parseInt(value.substring(8, 10)),
          Integer.parseInt(value.substring(10, 12)), Integer.parseInt(value.substring(12, 14)));
      cal.set(Calendar.MILLISECOND, Integer.parseInt(value.substring(15, 21)) / 1000);
      return new Date(cal.getTimeInMillis() - offset * 60000L);
    } catch (RuntimeException e) {
      throw new LcrException("not a CIM datetime: " + value + " (" + e + ")");
    }
  }
}
