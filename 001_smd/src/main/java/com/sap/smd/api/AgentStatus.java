/*
 * Fixed set of named agent states held as shared constants and compared by name text rather than
 * identity, so a status rebuilt by deserialization still equals the matching constant.
 */
package com.sap.smd.api;

import java.io.Serializable;

public class AgentStatus implements IAgentStatus, Serializable
{
  private static final long serialVersionUID = -6260169823005594618L;

  public static final AgentStatus STARTED = new AgentStatus("STARTED");

  public static final AgentStatus STARTING = new AgentStatus("STARTING");

  public static final AgentStatus STOPPED = new AgentStatus("STOPPED");

  public static final AgentStatus STOPPING = new AgentStatus("STOPPING");
  
  public static final AgentStatus START_FAILED = new AgentStatus("START_FAILED");
  
  public static final AgentStatus STOP_FAILED = new AgentStatus("STOP_FAILED");

  /**
   * Some names contain spaces, e.g. "DEPLOYING APPLICATIONS", so getStatus text is not always the
   * field name.
   */
  public static final AgentStatus DEPLOYING_APP = new AgentStatus("DEPLOYING APPLICATIONS");
  
  public static final AgentStatus DEPLOYING_APP_CONF = new AgentStatus("DEPLOYING APPLICATIONS CONFIGURATION");
  
  public static final AgentStatus UNDEFINED = new AgentStatus("UNDEFINED"); 
  
  public static final AgentStatus RECONNECT = new AgentStatus("RECONNECT"); 

  public static final AgentStatus PATCH_REQUIRED = new AgentStatus("PATCH_REQUIRED");  

  protected String m_name;
  
  /**
   * Protected, so only subclasses and this package can create further states.
   */
  protected AgentStatus(String i_status)
  {
    this.m_name = i_status;
  }
  
  /**
   * Yields a state that equals UNDEFINED.
   */
  protected AgentStatus()
  {
    m_name = "UNDEFINED";
  }

  public String getStatus()
  {
    return this.m_name;
  }

  public boolean equals(Object i_status)
  {
    if (!(i_status instanceof AgentStatus))
    {
      return false;
    }

    // Interned strings with the same text are the same object, so == here matches String.equals on
    // the names.
    if ((m_name.intern() == ((AgentStatus)i_status).m_name.intern()))
    {
      return true;
    }

    return false;
  }

  public int hashCode()
  {
    // Must agree with equals, which compares by name
    return m_name == null ? 0 : m_name.hashCode();
  }
}
