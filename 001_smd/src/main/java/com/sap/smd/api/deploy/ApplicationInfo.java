/*
 * Holds an application's name, its array of versions and the version that is running, as public
 * fields behind getters and setters. It is Serializable, and the versions array is stored and
 * returned as the same reference, not copied.
 */
package com.sap.smd.api.deploy;

import java.io.Serializable;

/**
 * Value Object to hold the Applications Name, Versions, and Running Version.
 */
public class ApplicationInfo implements Serializable {

	private static final long serialVersionUID = 4206066274185700038L;
	public String mm_name;
	public String[] mm_versions;
	public String mm_runningVersion;

	public String getName() {
		return mm_name;
	}

	public String[] getVersions() {
		return mm_versions;
	}

	public String getRunningVersion() {
		return mm_runningVersion;
	}

	public void setName(String name) {
		mm_name = name;
	}

	public void setVersions(String[] versions) {
		this.mm_versions = versions;
	}

	public void setRunningVersion(String runningVersion) {
		this.mm_runningVersion = runningVersion;
	}

}
