/*
 * Describes a managing system, built once from an optional CIM instance plus message server host,
 * port and any error from reading the reference. With no instance the name falls back to the given
 * name and the system counts as undeclared. isProperlyDeclared also returns false whenever an
 * error was passed in, regardless of the instance. Timestamp getters format the stored qualifier
 * strings on each call.
 */
package com.sap.smd.sld;

import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.ElementName;

public class ManagingSystem implements IManagingSystemDataProvider
{

  private Exception mm_errorToReadCIMReference;

  private String mm_lastSyncTime;
  private String mm_lastModificationTime;
  private String mm_creationTime;
  private String mm_dataSupplier;
  private String mm_name;
  private String mm_caption;
  /**
   * True only when the constructor received a non-null CIM instance.
   */
  private boolean mm_declared;
  private String mm_msgServerHost=null;
  private String mm_msgServerPort=null;

  /**
   * In the null-instance case caption, data supplier and all three timestamps stay null; host,
   * port and error are stored on both paths.
   */
  public ManagingSystem(String stupidSLDName, CIMReference reference, CIMInstance cimInstance, String msgServerHost, String msgServerPort, Exception errorToReadCIMReference)
  {
    if(cimInstance==null)
    {
      //not properly registered
      mm_name=stupidSLDName;
      mm_declared=false;
    }
    else
    {
      mm_declared=true;
      mm_name=cimInstance.getValue(new ElementName("name"));
      mm_caption=cimInstance.getValue(new ElementName("Caption"));
      // Like the agent record, supplier and timestamps are qualifiers on the instance rather than
      // properties.
      mm_dataSupplier=cimInstance.getQualifierValue(new ElementName("SAP_DataSupplierType"));
      mm_creationTime=cimInstance.getQualifierValue(new ElementName("SAP_CreationTime"));
      mm_lastModificationTime=cimInstance.getQualifierValue(new ElementName("SAP_LastModificationTime"));
      mm_lastSyncTime=cimInstance.getQualifierValue(new ElementName("SAP_ProviderSyncTime"));
    }
    mm_msgServerHost=msgServerHost;
    mm_msgServerPort=msgServerPort;
    mm_errorToReadCIMReference=errorToReadCIMReference;
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#getName()
   */
  public String getName()
  {
    return mm_name;
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#getCaption()
   */
  public String getCaption()
  {
    return mm_caption;
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#getDataSupplier()
   */
  public String getDataSupplier()
  {
    return mm_dataSupplier;
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#getLastSyncTime()
   */
  public String getLastSyncTime()
  {
    return SLDHelper.formatDate(mm_lastSyncTime);
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#getCreationTime()
   */
  public String getCreationTime()
  {
    return SLDHelper.formatDate(mm_creationTime);
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#getLastModificationTime()
   */
  public String getLastModificationTime()
  {
    return SLDHelper.formatDate(mm_lastModificationTime);
  }
  /**
   * @see com.sap.smd.sld.IManagingSystemDataProvider#isProperlyDeclared()
   */
  public boolean isProperlyDeclared()
  {
    // The error takes precedence: a non-null CIM instance together with a non-null error still
    // yields false.
    if(mm_errorToReadCIMReference!=null)
      return false;
    return mm_declared;
  }
  
  public String getMsgServerHost()
  {
    return mm_msgServerHost;
  }
  public String getMsgServerPort()
  {
    return mm_msgServerPort;
  }
  public Exception getErrorToReadCIMReference()
  {
    return mm_errorToReadCIMReference;
  }
}
