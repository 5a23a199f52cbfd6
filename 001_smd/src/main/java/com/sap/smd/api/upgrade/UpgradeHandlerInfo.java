package com.sap.smd.api.upgrade;

import java.util.List;

/**
 * Contains the registered upgrade handlers of an application together with the application name.
 */

public class UpgradeHandlerInfo {
	
	private IUpgradeHandler[] mm_handlers = null;
	private String mm_appName = null;
	
	public UpgradeHandlerInfo(List handlers, String appName) {
		// Copies the list into an array once; every element must implement IUpgradeHandler or the
		// cast throws ClassCastException.
		mm_handlers = new IUpgradeHandler[handlers.size()];
		for (int i=0; i<handlers.size(); i++) {
			mm_handlers[i] = (IUpgradeHandler)handlers.get(i);
		}
		mm_appName = appName;
	}
	
	public String getAppName() {
		return mm_appName;
	}
	
	public IUpgradeHandler[] getHandler() {
		return mm_handlers;
	}

}
