/*
 * Named connection states shared as constants, each built from its label string by the Stringable
 * base. Listeners receive these values as the previous and current state. The constructor is
 * public, so states beyond these ten can be created.
 */
package com.sap.smd.agent.connection;

import com.sap.smd.util.Stringable;

public class ConnectionStatus extends Stringable {
    public static final ConnectionStatus INITIAL = new ConnectionStatus("INITIAL");
    public static final ConnectionStatus CONNECTED = new ConnectionStatus("CONNECTED");
    public static final ConnectionStatus DISCONNECTED = new ConnectionStatus("DISCONNECTED");
    public static final ConnectionStatus CONNECTING = new ConnectionStatus("CONNECTING");
    public static final ConnectionStatus DISCONNECTING = new ConnectionStatus("DISCONNECTING");
    /**
     * Separate error states are kept for a failed connect and for a failed registration.
     */
    public static final ConnectionStatus LAST_CONNECT_ON_ERROR = new ConnectionStatus("LAST_CONNECT_ON_ERROR");
    public static final ConnectionStatus LAST_REGISTRATION_ON_ERROR =
            new ConnectionStatus("LAST_REGISTRATION_ON_ERROR");
    public static final ConnectionStatus ACCESS_DENIED = new ConnectionStatus("ACCESS_DENIED");
    public static final ConnectionStatus FATAL_ERROR = new ConnectionStatus("FATAL_ERROR");
    public static final ConnectionStatus DISABLED = new ConnectionStatus("DISABLED");

    public ConnectionStatus(String name) {
        super(name);
    }
}
