/*
 * Marker remote type for events delivered to listeners over P4 RMI.
 */
package com.sap.smd.api.event;

import java.rmi.Remote;

public interface ISMDEvent extends Remote
{
}
