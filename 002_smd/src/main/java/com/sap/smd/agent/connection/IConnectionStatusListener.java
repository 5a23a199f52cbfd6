/*
 * Callback notified with both the old and the new connection state on every transition.
 */
package com.sap.smd.agent.connection;

public interface IConnectionStatusListener {
    public void statusChanged(ConnectionStatus previousStatus, ConnectionStatus currentStatus);
}
