/*
 * Subclass of SMDException whose three constructors hand a message, a cause or both unchanged to
 * the superclass.
 */
package com.sap.smd.server.manager;

public class SMDCheckException extends SMDException {
    /**
     * Fixed serialization id keeps serialized instances readable after compatible changes to this
     * class.
     */
    static final long serialVersionUID = -5854824075528943028L;
    
    public SMDCheckException(String message) {
        super(message);
    }
    
    public SMDCheckException(Throwable cause) {
        super(cause);
    }
    
    public SMDCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
