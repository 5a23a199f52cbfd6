// Stand-in for the landscape directory client's pair of an object and its path, as listed by enumerations and associator queries.
package com.sap.sld.api.wbem.cim;

import java.io.Serializable;

public class CIMObjectWithReference implements Serializable {

  private static final long serialVersionUID = 1L;

  private final CIMReference mm_reference;
  private final CIMInstance mm_object;

  public CIMObjectWithReference(CIMReference reference, CIMInstance object) {
    mm_reference = reference;
    mm_object = object;
  }

  public CIMReference getReference() {
    return mm_reference;
  }

  public CIMInstance getObject() {
    return mm_object;
  }

  public String toString() {
    return String.valueOf(mm_reference);
  }
}
