/*
 * Holds an application's name, its versions in the order added (duplicates kept) and the version
 * now running, and exposes them through the IApplicationInfo getters. Local callers fill it
 * through addVersion and setRunningVersion.
 */
package com.sap.smd.agent.deploy;

import com.sap.smd.api.deploy.IApplicationInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class ApplicationInfo implements IApplicationInfo {

  private String mm_applicationName;
  private ArrayList mm_versions;

  /**
   * Reported until setRunningVersion is called.
   */
  private String mm_runningVersion = "n.a.";

  public ApplicationInfo(String applicationName) {
    mm_versions = new ArrayList();
    mm_applicationName = applicationName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.smd.api.deploy.IApplicationInfo#getName()
   */
  public String getName() throws RemoteException {
    return mm_applicationName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.smd.api.deploy.IApplicationInfo#getVersions()
   */
  public String[] getVersions() throws RemoteException {
    // A presized array lets toArray fill and return it. An empty list yields an empty array.
    final String[] result = new String[mm_versions.size()];
    return (String[]) mm_versions.toArray(result);
  }

  /**
   * Add a version
   * 
   * @param vers
   */
  public void addVersion(String vers) {
    mm_versions.add(vers);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.smd.api.deploy.IApplicationInfo#getRunningVersion()
   */
  public String getRunningVersion() throws RemoteException {
    return mm_runningVersion;
  }

  /**
   * Set the running version.
   * 
   * @param runningVersion
   */
  public void setRunningVersion(String runningVersion) {
    mm_runningVersion = runningVersion;
  }

}
