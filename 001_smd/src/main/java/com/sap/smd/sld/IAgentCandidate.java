/*
 * Read-only view of an agent candidate's identity, host, roles, connection URL and timestamps.
 * AgentCandidate fills these from a CIM instance, and sets the managing system through a setter
 * this interface does not declare.
 */
package com.sap.smd.sld;

/**
 * Represents an agent candidate
 */
public interface IAgentCandidate
{
  public String getAgentName();

  public String getCaption();

  public String getSID();
  public String getInstanceNumber();
  public String getHostname();
  public String getManagingSystem();
  public String[] getRoles();
  public String getConnectionURL();
  public String getAgentAcknowledge();
  public String getAgentStartup();
  public String getDataSupplier();
  public String getLastSyncTime();
  public String getLastModificationTime();
  public String getCreationTime();
  public String getRegistrationGUID();
  public String getStatus();
  public int getOperationalStatus();
  public String getInstanceProfileName();
  
}
