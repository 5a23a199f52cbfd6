/*
 * Checked exception for bootstrap failures; it carries a message, a cause, or both, and adds no
 * state of its own.
 */
package com.sap.smd.agent.bootstrap;

public class BootstrapException extends Exception {
    static final long serialVersionUID = -8994337277179818046L;

    public BootstrapException(String message) {
        super(message);
    }

    public BootstrapException(Throwable cause) {
        super(cause);
    }

    public BootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
