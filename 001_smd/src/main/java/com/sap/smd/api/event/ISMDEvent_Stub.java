/*
 * Client stub for the method-less event interface, so its operation table is empty.
 */
package com.sap.smd.api.event;

import com.sap.engine.services.rmi_p4.StubImpl;

public class ISMDEvent_Stub extends StubImpl implements ISMDEvent {

	private static final String[] operations = new String[]{

	};

	public String[] p4_getOperations() {
		return operations;
	}
}
