// Stand-in for the landscape directory client's CIM object path (class name plus key values).
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Two references are equal when class name and keys match (names case-insensitively, values
 * exactly); host and namespace do not take part, the stand-in directory holds one namespace.
 */
public class CIMReference implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String mm_host;
  private final String mm_namespace;
  private final ElementName mm_className;
  private final List<CIMKey> mm_keys = new ArrayList<CIMKey>();

  public CIMReference(String host, String namespace, ElementName className) {
    if (className == null) {
      throw new IllegalArgumentException("class name is null");
    }
    mm_host = host;
    mm_namespace = namespace;
    mm_className = className;
  }

  /** Sets a key, replacing a key of the same name. */
  public void setKey(CIMKey key) {
    for (int i = 0; i < mm_keys.size(); i++) {
      if (mm_keys.get(i).getName().equals(key.getName())) {
        mm_keys.set(i, key);
        return;
      }
    }
    mm_keys.add(key);
  }

  public ElementName getClassName() {
    return mm_className;
  }

  public String getNamespace() {
    return mm_namespace;
  }

  public List<CIMKey> getKeys() {
    return Collections.unmodifiableList(mm_keys);
  }

  private Map<String, CIMKey> sortedKeys() {
    Map<String, CIMKey> m = new TreeMap<String, CIMKey>();
    for (CIMKey k : mm_keys) {
      m.put(k.getName().getName().toLowerCase(Locale.ROOT), k);
    }
    return m;
  }

  /** The path without host and namespace: Class.Key1="v1",Key2="v2" with the keys sorted. */
  public String getObjectPath() {
    StringBuilder sb = new StringBuilder(mm_className.getName());
    String sep = ".";
    for (CIMKey k : sortedKeys().values()) {
      sb.append(sep).append(k.getName().getName()).append("=\"");
      String v = k.getValue() == null ? "" : k.getValue();
      sb.append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
      sep = ",";
    }
    return sb.toString();
  }

  public boolean equals(Object o) {
    if (!(o instanceof CIMReference)) {
      return false;
    }
    CIMReference r = (CIMReference) o;
    if (!r.mm_className.equals(mm_className) || r.mm_keys.size() != mm_keys.size()) {
      return false;
    }
    Map<String, CIMKey> mine = sortedKeys();
    for (Map.Entry<String, CIMKey> e : r.sortedKeys().entrySet()) {
      CIMKey k = mine.get(e.getKey());
      if (k == null) {
        return false;
      }
      String a = k.getValue();
      String b = e.getValue().getValue();
      if (a == null ? b != null : !a.equals(b)) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    int h = mm_className.hashCode();
    for (Map.Entry<String, CIMKey> e : sortedKeys().entrySet()) {
      String v = e.getValue().getValue();
      h = 31 * h + e.getKey().hashCode() * 7 + (v == null ? 0 : v.hashCode());
    }
    return h;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (mm_host != null) {
      sb.append("//").append(mm_host).append('/');
    }
    if (mm_namespace != null) {
      sb.append(mm_namespace).append(':');
    }
    return sb.append(getObjectPath()).toString();
  }

  /** One key of a reference: a named value like a property. */
  public static class CIMKey extends CIMProperty {

    private static final long serialVersionUID = 1L;

    public CIMKey(ElementName name, CIMType type, String value) {
      super(name, type, value);
    }
  }
}
