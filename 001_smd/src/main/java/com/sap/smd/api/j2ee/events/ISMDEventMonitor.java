package com.sap.smd.api.j2ee.events;

/**
 * Observer of the engine events the SMD server forwards through SMDEventsManager: application
 * deployment and removal, and the server start.
 */
public interface ISMDEventMonitor {

  /**
   * @return the key under which the monitor is registered; a second monitor with the same ID
   *         replaces the first.
   */
  public String getID();

  /**
   * An application was deployed or started.
   * @param applicationName the application's component name
   */
  public void processApplicationDeploymentEvent(String applicationName);

  /**
   * An application was removed or stopped.
   * @param applicationName the application's component name
   */
  public void processApplicationRemovingEvent(String applicationName);

  /**
   * The server has started (or the monitor registered after the start).
   */
  public void processServerStarted();
}
