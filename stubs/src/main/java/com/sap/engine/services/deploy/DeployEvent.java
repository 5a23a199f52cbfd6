// Stand-in for the engine's deploy event: which component changed (null for the server itself), the action and its type.
package com.sap.engine.services.deploy;

import java.io.Serializable;

/**
 * Codes as the engine's callbacks see them: action {@link #ACTION_DEPLOY} with types
 * {@link #TYPE_DEPLOYED}, {@link #TYPE_UPDATED}, {@link #TYPE_FILES_UPDATED} (component in
 * place); action {@link #ACTION_RUNTIME} with types {@link #TYPE_LIBRARY_STARTED},
 * {@link #TYPE_REMOVED}, {@link #TYPE_STOPPED}, {@link #TYPE_STARTED} and
 * {@link #TYPE_SERVER_STARTED} (component name null).
 */
public class DeployEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final byte ACTION_DEPLOY = 1;
    public static final byte ACTION_RUNTIME = 3;

    public static final byte TYPE_DEPLOYED = 0;
    public static final byte TYPE_LIBRARY_STARTED = 1;
    public static final byte TYPE_UPDATED = 6;
    public static final byte TYPE_REMOVED = 7;
    public static final byte TYPE_STOPPED = 8;
    public static final byte TYPE_STARTED = 9;
    public static final byte TYPE_FILES_UPDATED = 11;
    public static final byte TYPE_SERVER_STARTED = 13;

    private final String mm_component;
    private final byte mm_action;
    private final byte mm_type;
    private final String mm_server;

    /** @param serverName the node the event happened on */
    public DeployEvent(String componentName, byte action, byte actionType, String serverName) {
        mm_component = componentName;
        mm_action = action;
        mm_type = actionType;
        mm_server = serverName;
    }

    /** The component's name ("vendor/app"), or null for an event of the server itself. */
    public String getComponentName() {
        return mm_component;
    }

    public byte getAction() {
        return mm_action;
    }

    public byte getActionType() {
        return mm_type;
    }

    public String getServerName() {
        return mm_server;
    }

    public String toString() {
        return "DeployEvent[" + mm_component + ", action " + mm_action + "/" + mm_type + " on " + mm_server + "]";
    }
}
