// Stand-in for the landscape directory client's CIM instance (class name, properties, qualifiers).
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in directory keeps no class schema, so every property name is taken as defined:
 * getProperty never returns null, an absent property reads as one with a null value (as an unset
 * property of a CIM class does). getPropertyArray returns null unless the property holds an array.
 */
public class CIMInstance implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ElementName mm_className;
  private final Map<ElementName, CIMProperty> mm_properties = new LinkedHashMap<ElementName, CIMProperty>();
  private final Map<ElementName, String> mm_qualifiers = new LinkedHashMap<ElementName, String>();

  public CIMInstance(ElementName className) {
    if (className == null) {
      throw new IllegalArgumentException("class name is null");
    }
    mm_className = className;
  }

  public ElementName getClassName() {
    return mm_className;
  }

  /** Sets (or replaces) a property of any kind: scalar, array or reference. */
  public void setBaseProperty(CIMProperty property) {
    mm_properties.put(property.getName(), property);
  }

  public CIMProperty getProperty(ElementName name) {
    CIMProperty p = mm_properties.get(name);
    return p != null ? p : new CIMProperty(name, CIMType.STRING, null);
  }

  public CIMPropertyArray getPropertyArray(ElementName name) {
    CIMProperty p = mm_properties.get(name);
    return p instanceof CIMPropertyArray ? (CIMPropertyArray) p : null;
  }

  /** The scalar value of a property, null when absent, unset or not scalar. */
  public String getValue(ElementName name) {
    CIMProperty p = mm_properties.get(name);
    return p == null ? null : p.getValue();
  }

  public void setValueArray(ElementName name, CIMValueArray values) {
    setBaseProperty(new CIMPropertyArray(name, values));
  }

  public boolean hasProperty(ElementName name) {
    return mm_properties.containsKey(name);
  }

  public void removeProperty(ElementName name) {
    mm_properties.remove(name);
  }

  public Collection<CIMProperty> getProperties() {
    return new ArrayList<CIMProperty>(mm_properties.values());
  }

  public String getQualifierValue(ElementName name) {
    return mm_qualifiers.get(name);
  }

  public void setQualifierValue(ElementName name, String value) {
    if (value == null) {
      mm_qualifiers.remove(name);
    } else {
      mm_qualifiers.put(name, value);
    }
  }

  public void clearQualifiers() {
    mm_qualifiers.clear();
  }

  /** A copy with the same properties and qualifiers (properties and values are immutable). */
  public CIMInstance copy() {
    CIMInstance c = new CIMInstance(mm_className);
    c.mm_properties.putAll(mm_properties);
    c.mm_qualifiers.putAll(mm_qualifiers);
    return c;
  }

  public String toString() {
    return "instance of " + mm_className + " " + mm_properties.values();
  }
}
