/*
 * Remote read-only view of agent configuration: one property by name, or all names and all values
 * as arrays.
 */
package com.sap.smd.api;

import java.rmi.Remote;

public abstract interface IAgentConfiguration
  extends Remote
{
  public String CORE_STARTER_APP = "smd.agent.bootstrap.application";

  public String CORE_STARTER_APP_CLASS = "smd.agent.bootstrap.class";

  public abstract String getProperty(String name);

  public abstract String[] getPropertyNames();

  public abstract String[] getPropertyValues();
}
