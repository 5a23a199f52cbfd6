/*
 * Replaces the shared static location of SMDLogger with the e2emai category, and turns off the
 * debug-file copy, for all callers.
 */
package com.sap.smd.log;

import com.sap.tc.logging.Location;

public class E2E_MAI_Logger extends SMDLogger {
	static 
	{
		mm_loc = Location.getLocation("com.sap.smd.server.e2emai");
		mm_useDebugLogger = false;
	}
}
