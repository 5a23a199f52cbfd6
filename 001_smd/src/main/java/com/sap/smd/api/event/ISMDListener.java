/*
 * Remote callback that accepts one event per call through receiveEvent.
 */
package com.sap.smd.api.event;

import java.rmi.Remote;

public interface ISMDListener extends Remote {
	public void receiveEvent(ISMDEvent anEvent) ;
}
