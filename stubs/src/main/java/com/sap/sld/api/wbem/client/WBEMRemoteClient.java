// Stand-in for the landscape directory's remote WBEM client: each operation is one call through its request sender.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.wbem.cim.CIMElementList;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.exception.CIMException;

import java.util.Properties;

public class WBEMRemoteClient implements WBEMClient {

  private final WBEMRequestSender mm_sender;
  private volatile boolean mm_disconnected = false;

  public WBEMRemoteClient(WBEMRequestSender sender) {
    mm_sender = sender;
  }

  public WBEMRequestSender getRequestSender() {
    return mm_sender;
  }

  private Object call(String operation, Object[] arguments) throws CIMException {
    if (mm_disconnected) {
      throw new CIMException("client to " + mm_sender + " is disconnected", null);
    }
    return mm_sender.send(operation, arguments);
  }

  private static Object[] args(Object... a) {
    return a;
  }

  /** State, namespace and model version of the server (for WBEMClientUtil). */
  Properties getServerInfo() throws CIMException {
    return (Properties) call(WBEMCall.OP_SERVER_INFO, args());
  }

  public boolean exists(CIMReference reference) throws CIMException {
    return ((Boolean) call("exists", args(reference))).booleanValue();
  }

  /**
   * localOnly and includeClassOrigin are never sent, and neither are deepInheritance in
   * enumerateInstances or includeQualifiers in modifyInstance, so the server cannot apply them; a
   * WBEM client passes these on to the server as parameters of the CIM operation.
   */
  public CIMInstance getInstance(CIMReference reference, boolean localOnly, boolean includeQualifiers,
      boolean includeClassOrigin, ElementName[] propertyList) throws CIMException {
    return (CIMInstance) call("getInstance", args(reference, Boolean.valueOf(includeQualifiers), propertyList));
  }

  public CIMElementList enumerateInstances(ElementName className, boolean localOnly, boolean deepInheritance,
      boolean includeQualifiers, boolean includeClassOrigin, ElementName[] propertyList) throws CIMException {
    return (CIMElementList) call("enumerateInstances", args(className, Boolean.valueOf(includeQualifiers), propertyList));
  }

  public CIMElementList associators(CIMReference reference, ElementName associationClass, ElementName resultClass,
      ElementName role, ElementName resultRole, boolean includeQualifiers, boolean includeClassOrigin,
      ElementName[] propertyList) throws CIMException {
    return (CIMElementList) call("associators", args(reference, associationClass, resultClass, role, resultRole,
        Boolean.valueOf(includeQualifiers), propertyList));
  }

  public CIMElementList references(CIMReference reference, ElementName associationClass, ElementName role,
      boolean includeQualifiers, boolean includeClassOrigin, ElementName[] propertyList) throws CIMException {
    return (CIMElementList) call("references", args(reference, associationClass, role,
        Boolean.valueOf(includeQualifiers), propertyList));
  }

  public CIMReference createInstance(CIMInstance instance) throws CIMException {
    return (CIMReference) call("createInstance", args(instance));
  }

  public void modifyInstance(CIMReference reference, CIMInstance instance, boolean includeQualifiers,
      ElementName[] propertyList) throws CIMException {
    call("modifyInstance", args(reference, instance, propertyList));
  }

  public void setProperty(CIMReference reference, ElementName property, String value) throws CIMException {
    call("setProperty", args(reference, property, value));
  }

  public void deleteInstance(CIMReference reference) throws CIMException {
    call("deleteInstance", args(reference));
  }

  public void disconnect() {
    mm_disconnected = true;
  }

  public String toString() {
    return "WBEM client to " + mm_sender;
  }
}
