// Stand-in for the landscape directory client's reference-valued CIM property (the ends of an association).
package com.sap.sld.api.wbem.cim;

public class CIMPropertyReference extends CIMProperty {

  private static final long serialVersionUID = 1L;

  private final CIMReference mm_reference;

  public CIMPropertyReference(ElementName name, CIMReference reference) {
    super(name, CIMType.REFERENCE, reference == null ? null : reference.getObjectPath());
    mm_reference = reference;
  }

  public CIMReference getReference() {
    return mm_reference;
  }
}
