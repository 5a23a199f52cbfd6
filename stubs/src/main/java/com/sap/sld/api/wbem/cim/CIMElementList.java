// Stand-in for the landscape directory client's result list of CIM elements.
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CIMElementList implements Serializable {

  private static final long serialVersionUID = 1L;

  private final List<Object> mm_elements = new ArrayList<Object>();

  public void add(Object element) {
    mm_elements.add(element);
  }

  public int size() {
    return mm_elements.size();
  }

  public Object get(int index) {
    return mm_elements.get(index);
  }

  public Iterator<Object> iterator() {
    return mm_elements.iterator();
  }

  public String toString() {
    return mm_elements.toString();
  }
}
