/*
 * Serializable record of an agent's identity and host names, stamped at creation with a time and a
 * lookup key.
 */
package com.sap.smd.api;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentHandleInfo implements Serializable
{
  public static final String NO_SERVERID_SUPPORT = "NOT_SUPPORTED";

  private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");

  private static final long serialVersionUID = -2872860504061139542L;

  public String canonicalHostName;

  public String hostName;

  public Date timeStamp;

  public String serverLookupKey;
  
  public String hostAddress;

  public String id;
  
  public String serverNodeConnectionID = NO_SERVERID_SUPPORT;

  public AgentHandleInfo(ISMDAgentHandle i_AgentHandle, String i_CanonicalHostName, String i_HostName, String i_HostAddress, String i_ID, String i_ServerNodeConnID)
  {
    this.canonicalHostName = i_CanonicalHostName;
    this.hostName = i_HostName;

    this.id = i_ID;
    this.hostAddress = i_HostAddress;

    this.timeStamp = new Date();
    String sTime;
    // The shared SimpleDateFormat is not thread-safe, so formatting locks on it.
    synchronized (formatter)
    {
      sTime = formatter.format(timeStamp);
    }

    // E.g. id "A" gives "A@" followed by the time in yyyy.MM.dd-HH.mm.ss.SSS form; a null id
    // becomes "null".
    serverLookupKey = new StringBuffer().append(i_ID).append("@").append(sTime).toString();

    // Overwrites the NO_SERVERID_SUPPORT default, even with null.
    this.serverNodeConnectionID = i_ServerNodeConnID;
  }
}
