// Stand-in for the engine configuration manager's change event: which path changed and how, delivered after a commit.
package com.sap.engine.frame.core.configuration;

/**
 * The event a {@link ConfigurationChangedListener} receives: its path is the path the listener
 * registered for, its action the kind of change, and its details one event per changed path
 * (a configuration, or a file as "config/path/fileName"; a property sheet change is reported on
 * its configuration's path).
 */
public class ChangeEvent {

    public static final int ACTION_CREATED = 1;
    public static final int ACTION_MODIFIED = 2;
    public static final int ACTION_DELETED = 3;

    private final String mm_path;
    private final int mm_action;
    private final ChangeEvent[] mm_details;

    public ChangeEvent(String path, int action, ChangeEvent[] details) {
        mm_path = path;
        mm_action = action;
        mm_details = details == null ? new ChangeEvent[0] : details;
    }

    public String getPath() {
        return mm_path;
    }

    /** ACTION_CREATED, ACTION_MODIFIED or ACTION_DELETED; MODIFIED when several changes are summed up. */
    public int getAction() {
        return mm_action;
    }

    public ChangeEvent[] getDetailedChangeEvents() {
        return mm_details.clone();
    }

    public String toString() {
        return (mm_action == ACTION_CREATED ? "created " : mm_action == ACTION_DELETED ? "deleted " : "modified ") + mm_path;
    }
}
