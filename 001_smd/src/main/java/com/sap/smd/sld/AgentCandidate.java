/*
 * Holds a snapshot of one agent instance read from a CIM instance. The constructor copies named
 * properties, the first OperationalStatus entry, the Roles array and several qualifier values into
 * fields, and keeps the reference taken from the accompanying object. Apart from the managing
 * system, which callers set afterwards through setManagingSystem, no field changes after
 * construction. The time getters pass the stored raw strings through SLDHelper.formatDate on every
 * call, and getConnectionURL derives its value from the first role.
 */
package com.sap.smd.sld;

import com.sap.lcr.api.cim.CIMUtil;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMObjectWithReference;
import com.sap.sld.api.wbem.cim.CIMPropertyArray;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.CIMValueArray;
import com.sap.sld.api.wbem.cim.ElementName;

public class AgentCandidate implements IAgentCandidate
{
 
  private CIMReference mm_reference;

  /**
   * The only constructor always overwrites this default and the two name defaults below with
   * whatever getValue returns, so callers can still see null here but not these placeholder
   * strings.
   */
  private String mm_instanceNumber="??";

  /**
   * The 'good looking' name
   */
  private String mm_name="<unresolved>";
  private String mm_caption="<unresolved>";

  private String mm_SID;
  private String mm_hostname;
  private String mm_managingSystem;
  /**
   * Stays null when the instance has no Roles property or that property has no value array.
   */
  private String[] mm_roles;
  private String mm_registrationGUID;
  private String mm_dataSupplier;
  private String mm_creationTime;
  private String mm_lastModificationTime;
  private String mm_lastSyncTime;
  private String mm_agentStartup;
  private String mm_agentAcknowledge;
  private String mm_status;
  /**
   * Remains 0 unless OperationalStatus has a non-null first value.
   */
  private int mm_operationalStatus;
  private String mm_instanceProfileName=null;


  /**
   * Both arguments are dereferenced, so neither may be null; properties come from getValue, while
   * supplier and timestamp metadata come from qualifier values.
   */
  public AgentCandidate(CIMObjectWithReference reference, CIMInstance cimInstance)
  {
    mm_name=cimInstance.getValue(new ElementName("Name")); //what looks like a name
    mm_caption=cimInstance.getValue(new ElementName("Caption"));
    mm_SID=cimInstance.getValue(new ElementName("SAPSystemName"));
    mm_instanceNumber=cimInstance.getValue(new ElementName("InstanceNumber"));
    mm_agentStartup=cimInstance.getValue(new ElementName("StartupTime"));
    mm_agentAcknowledge=cimInstance.getValue(new ElementName("TimeOfLastStateChange"));
    // The registration GUID is taken from the ElementName property, not from a property of its own
    // name.
    mm_registrationGUID=cimInstance.getValue(new ElementName("ElementName"));
    mm_status=cimInstance.getValue(new ElementName("Status"));
    // 0 is the fallback kept when the status array, its values or its first entry are missing.
    mm_operationalStatus=0;
    mm_hostname=cimInstance.getValue(new ElementName("HostName"));
    mm_instanceProfileName=cimInstance.getValue(new ElementName("InstanceProfileName"));

    // only the first entry of the operational status array is used
    CIMPropertyArray array = cimInstance.getPropertyArray(new ElementName("OperationalStatus"));
    if(array!=null)
    {
      CIMValueArray values=array.getValueArray();
      if(values!=null)
      {
        int size=values.size();
        if(size>0)
        {
          if(values.getValue(0)!=null)
          {
            mm_operationalStatus=CIMUtil.toInt(values.getValue(0));
          }
        }
      }
    }
    // Roles are stored as the converted string array; the first entry is what getConnectionURL
    // reads.
    CIMPropertyArray arrayRoles=cimInstance.getPropertyArray(new ElementName("Roles"));
    if(arrayRoles!=null)
    {
      CIMValueArray values=arrayRoles.getValueArray();
      if(values!=null)
      {
        String[] roles=values.toStringArray();
        mm_roles=roles;
      }
    }

    // These four values are qualifiers on the instance rather than properties, and the three
    // timestamps are kept raw until a getter formats them.
    mm_dataSupplier=cimInstance.getQualifierValue(new ElementName("SAP_DataSupplierType"));
    mm_lastSyncTime=cimInstance.getQualifierValue(new ElementName("SAP_ProviderSyncTime"));
    mm_lastModificationTime=cimInstance.getQualifierValue(new ElementName("SAP_LastModificationTime"));
    mm_creationTime=cimInstance.getQualifierValue(new ElementName("SAP_CreationTime"));

    // The stored reference comes from the wrapper object passed in, not from cimInstance.
    mm_reference=reference.getReference();
  }
  /**
   * @see com.sap.smd.sld.IAgentCandidate#getCaption()
   */
  public String getCaption()
  {
    return mm_caption;
  }
  
  /* (non-Javadoc)
   * @see com.sap.smd.sld.IAgentCandidate#getSID()
   */
  public String getSID()
  {
    return mm_SID;
  }
  
  public String getInstanceNumber()
  {
    return mm_instanceNumber;
  }
  public String getHostname()
  {
    return mm_hostname;
  }

  public CIMReference getCIMReference()
  {
  return mm_reference;
}
  
public String getName()
{
  return mm_name;
}

/**
 * The only mutator; getManagingSystem returns null until this is called.
 */
public void setManagingSystem(String valueArg)
{
  mm_managingSystem=valueArg;
}
  /* (non-Javadoc)
   * @see com.sap.smd.sld.IAgentCandidate#getManagingSystem()
   */
  public String getManagingSystem()
  {
    return mm_managingSystem;
  }
  /* (non-Javadoc)
   * @see com.sap.smd.sld.IAgentCandidate#getConnectionURL()
   */
  public String getConnectionURL()
  {
    // the first role holds the connection URL unless it is unresolved
    String result=null;
    // Returns null when there are no roles, the first role is null, or it equals
    // SLDConstants.UNRESOLVED_URL; for roles {a, b} with a not unresolved the result is a, and
    // later roles are never consulted.
    if(mm_roles==null || mm_roles.length<1)
      return null;
    if(mm_roles[0]!=null && !mm_roles[0].equals(SLDConstants.UNRESOLVED_URL))
        result=mm_roles[0];
    
    return result;
  }
 
  public String[] getRoles()
  {
    return mm_roles;
  }

public String getRegistrationGUID()
{
  return mm_registrationGUID;
}

/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getAgentAcknowledge()
 */
public String getAgentAcknowledge()
{
  // Formats the raw TimeOfLastStateChange value again on each call.
  return SLDHelper.formatDate(mm_agentAcknowledge);
}

/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getAgentStartup()
 */
public String getAgentStartup()
{
  return SLDHelper.formatDate(mm_agentStartup);
}
/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getAgentName()
 */
public String getAgentName()
{
  // Returns the same Name property as getName.
  return mm_name;
}
/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getDataSupplier()
 */
public String getDataSupplier()
{
  return mm_dataSupplier;
}

/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getLastSyncTime()
 */
public String getLastSyncTime()
{
  return SLDHelper.formatDate(mm_lastSyncTime);
}

/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getLastModificationTime()
 */
public String getLastModificationTime()
{
  return SLDHelper.formatDate(mm_lastModificationTime);
}

/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getCreationTime()
 */
public String getCreationTime()
{
  return SLDHelper.formatDate(mm_creationTime);
}
/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getStatus()
 */
public String getStatus()
{
  // The textual Status property, distinct from the integer getOperationalStatus value.
  return mm_status;
}
/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getOperationalStatus()
 */
public int getOperationalStatus()
{
  return mm_operationalStatus;
}
/* (non-Javadoc)
 * @see com.sap.smd.sld.IAgentCandidate#getInstanceProfileName()
 */
public String getInstanceProfileName()
{
  return mm_instanceProfileName;
}
  
}
