package com.sap.smd.api.j2ee.events;

/**
 * Observer of the SMD maintenance mode switch, notified by SMDEventsManager.
 */
public interface ISMDMaintenanceModeMonitor {

  /**
   * @return the key under which the monitor is registered.
   */
  public String getID();

  /** Maintenance mode was switched on. */
  public void processMaintenanceModeEnabledEvent();

  /** Maintenance mode was switched off. */
  public void processMaintenanceModeDisabledEvent();
}
