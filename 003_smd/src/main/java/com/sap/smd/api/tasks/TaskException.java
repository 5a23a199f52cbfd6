package com.sap.smd.api.tasks;

/**
 * Error while loading, ordering or cloning SMD tasks.
 */
public class TaskException extends Exception {

    static final long serialVersionUID = 1L;

    public TaskException(String message) {
        super(message);
    }

    public TaskException(Throwable e) {
        super(e);
    }

    public TaskException(String message, Throwable e) {
        super(message, e);
    }
}
