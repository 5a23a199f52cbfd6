// Stand-in for the landscape directory client's CIM data types (only those used here).
package com.sap.sld.api.wbem.cim;

public enum CIMType {
  STRING,
  REFERENCE
}
