// Stand-in for the landscape directory client's array-valued CIM property.
package com.sap.sld.api.wbem.cim;

public class CIMPropertyArray extends CIMProperty {

  private static final long serialVersionUID = 1L;

  private final CIMValueArray mm_values;

  public CIMPropertyArray(ElementName name, CIMValueArray values) {
    super(name, CIMType.STRING, null);
    mm_values = values;
  }

  public CIMValueArray getValueArray() {
    return mm_values;
  }

  public String toString() {
    return getName() + "=" + (mm_values == null ? "NULL" : mm_values.toString());
  }
}
