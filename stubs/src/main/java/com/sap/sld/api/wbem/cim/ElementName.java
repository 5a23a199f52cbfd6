// Stand-in for the landscape directory client's CIM element name (names compare case-insensitively, as in CIM).
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;
import java.util.Locale;

public final class ElementName implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String mm_name;

  public ElementName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("element name is null");
    }
    mm_name = name;
  }

  public String getName() {
    return mm_name;
  }

  public boolean equals(Object o) {
    return o instanceof ElementName && ((ElementName) o).mm_name.equalsIgnoreCase(mm_name);
  }

  public int hashCode() {
    return mm_name.toLowerCase(Locale.ROOT).hashCode();
  }

  public String toString() {
    return mm_name;
  }
}
