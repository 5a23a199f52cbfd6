// Stand-in for the engine's progress event of a deploy container: which container reports what.
package com.sap.engine.services.deploy.container;

import java.io.Serializable;

public class ProgressEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mm_container;
    private final String mm_message;

    public ProgressEvent(String containerName, String message) {
        mm_container = containerName;
        mm_message = message;
    }

    public String getContainerName() {
        return mm_container;
    }

    public String getMessage() {
        return mm_message;
    }

    public String toString() {
        return "ProgressEvent[" + mm_container + ": " + mm_message + "]";
    }
}
