// Stand-in for the landscape directory client's CIM value array (an immutable list of string values).
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;
import java.util.Arrays;

public class CIMValueArray implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String[] mm_values;

  public CIMValueArray(String[] values) {
    mm_values = values == null ? new String[0] : values.clone();
  }

  public int size() {
    return mm_values.length;
  }

  public String getValue(int index) {
    return mm_values[index];
  }

  public String[] toStringArray() {
    return mm_values.clone();
  }

  public String toString() {
    return Arrays.asList(mm_values).toString();
  }
}
