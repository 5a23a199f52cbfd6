// Stand-in for the landscape directory's WBEM client: the CIM operations the project calls.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.wbem.cim.CIMElementList;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.exception.CIMException;

/**
 * Lists hold CIMObjectWithReference elements. Role arguments name reference properties of the
 * association; a null role, class or property list means "any" / "all".
 */
public interface WBEMClient {

  boolean exists(CIMReference reference) throws CIMException;

  /** Throws CIMException (not found) for a missing instance. */
  CIMInstance getInstance(CIMReference reference, boolean localOnly, boolean includeQualifiers,
      boolean includeClassOrigin, ElementName[] propertyList) throws CIMException;

  CIMElementList enumerateInstances(ElementName className, boolean localOnly, boolean deepInheritance,
      boolean includeQualifiers, boolean includeClassOrigin, ElementName[] propertyList) throws CIMException;

  /** The objects associated to reference through instances of associationClass. */
  CIMElementList associators(CIMReference reference, ElementName associationClass, ElementName resultClass,
      ElementName role, ElementName resultRole, boolean includeQualifiers, boolean includeClassOrigin,
      ElementName[] propertyList) throws CIMException;

  /** The association instances of associationClass that refer to reference. */
  CIMElementList references(CIMReference reference, ElementName associationClass, ElementName role,
      boolean includeQualifiers, boolean includeClassOrigin, ElementName[] propertyList) throws CIMException;

  CIMReference createInstance(CIMInstance instance) throws CIMException;

  /** Replaces the instance's non-key properties by those given (only the listed ones if propertyList is set). */
  void modifyInstance(CIMReference reference, CIMInstance instance, boolean includeQualifiers,
      ElementName[] propertyList) throws CIMException;

  void setProperty(CIMReference reference, ElementName property, String value) throws CIMException;

  void deleteInstance(CIMReference reference) throws CIMException;

  /** After this, every operation throws CIMException. */
  void disconnect();
}
