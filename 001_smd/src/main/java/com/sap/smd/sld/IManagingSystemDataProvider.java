/*
 * Read-only view of a managing system's identity, SLD timestamps, message server address and any
 * error met while reading its CIM reference.
 */
package com.sap.smd.sld;

public interface IManagingSystemDataProvider
{

  public String getName();
  public String getCaption();

  public String getDataSupplier();

  public String getLastSyncTime();

  public String getCreationTime();


  public String getLastModificationTime();
  public boolean isProperlyDeclared();
  
  public String getMsgServerHost();
  public String getMsgServerPort();

  public Exception getErrorToReadCIMReference();
}
