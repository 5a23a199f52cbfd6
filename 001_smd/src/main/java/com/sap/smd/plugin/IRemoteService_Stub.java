package com.sap.smd.plugin;

import com.sap.engine.services.rmi_p4.StubImpl;

/**
 * P4 stub of IRemoteService. It exposes no remote operations.
 */
public class IRemoteService_Stub extends StubImpl implements IRemoteService {

	/**
	 * Empty because IRemoteService declares no methods. One shared array is returned on every
	 * call.
	 */
	private static final String[] operations = new String[0];

	public String[] p4_getOperations() {
		return operations;
	}
}
