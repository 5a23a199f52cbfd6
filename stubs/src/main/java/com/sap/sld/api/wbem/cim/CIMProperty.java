// Stand-in for the landscape directory client's CIM property (a named scalar value; null when unset).
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;

public class CIMProperty implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ElementName mm_name;
  private final CIMType mm_type;
  private final String mm_value;

  public CIMProperty(ElementName name, CIMType type, String value) {
    if (name == null) {
      throw new IllegalArgumentException("property name is null");
    }
    mm_name = name;
    mm_type = type == null ? CIMType.STRING : type;
    mm_value = value;
  }

  public ElementName getName() {
    return mm_name;
  }

  public CIMType getType() {
    return mm_type;
  }

  /** The scalar value, or null when the property is unset (or is an array). */
  public String getValue() {
    return mm_value;
  }

  public String toString() {
    return mm_name + "=" + (mm_value == null ? "NULL" : "\"" + mm_value + "\"");
  }
}
