// Stand-in for the landscape directory client's transport of CIM requests.
package com.sap.sld.api.wbem.client;

import com.sap.sld.api.wbem.exception.CIMException;

public interface WBEMRequestSender {

  /** Sends one CIM operation and returns its result; a CIM error comes back as CIMException. */
  Object send(String operation, Object[] arguments) throws CIMException;

  /** Throws CIMException when the server cannot be reached at all. */
  void ping() throws CIMException;
}
