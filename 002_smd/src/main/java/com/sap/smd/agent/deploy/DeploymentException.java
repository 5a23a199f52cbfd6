package com.sap.smd.agent.deploy;

/**
 * Checked exception for a failed deployment or removal of an agent application, carrying a
 * message, a cause, or both.
 */
public class DeploymentException extends Exception {
    static final long serialVersionUID = 4305237418526180263L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
