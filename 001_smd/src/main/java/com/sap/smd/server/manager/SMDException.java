package com.sap.smd.server.manager;

/**
 * This class is the Exception for all other SMD exceptions.
 */
 
public class SMDException extends Exception {

    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    static final long serialVersionUID = 4540795609779720111L;

    /**
     * <p>
     * Constructor for SMDException
     * </p>
     * @param message Error message
     */
    public SMDException(String message) {
        super(message);
    }

    /**
     * <p>
     * Constructor for SMDException
     * </p>
     * @param e Exception that infer the problem
     */
    public SMDException(Throwable e) {
        // Exception(Throwable) uses the cause's toString() as the detail message, or null if the
        // cause is null.
        super(e);
    }

    /**
     * <p>
     * Constructor for SMDException
     * </p>
     * @param exception Error message
     * @param e Throwable that is the cause of this Exception
     */
    public SMDException(String exception, Throwable e) {
        super(exception, e);
    }

}
