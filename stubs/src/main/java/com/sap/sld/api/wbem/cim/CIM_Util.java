// Stand-in for the landscape directory client's CIM value formatting helpers (DMTF datetime and integer strings).
package com.sap.sld.api.wbem.cim;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CIM_Util {

  /** A DMTF datetime, yyyyMMddHHmmss.mmmmmm followed by the sign and the offset from UTC in minutes. */
  public static String toCIMDateTime(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int offsetMinutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
    String head = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    return head + "." + String.format("%03d000", Integer.valueOf(cal.get(Calendar.MILLISECOND)))
        + (offsetMinutes < 0 ? "-" : "+") + String.format("%03d", Integer.valueOf(Math.abs(offsetMinutes)));
  }

  public static String toCIMInteger(int value) {
    return Integer.toString(value);
  }
}
