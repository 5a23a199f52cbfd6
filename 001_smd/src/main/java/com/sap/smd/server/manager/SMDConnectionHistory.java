package com.sap.smd.server.manager;

import com.sap.engine.services.rmi_p4.exception.P4BaseConnectionException;
import com.sap.exception.BaseException;
import com.sap.smd.api.event.AgentConnectionErrorInformation;

import java.io.Serializable;

/**
 * This class represents a history entry of the executed methods on a SMDAgentHandle
 * 
 */
public class SMDConnectionHistory implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 3204094170990129003L;

    /**
     * Version of class.
     */
    public static final int VERSION = 2;

    /**
     * ID of the related node.
     */
    private int mm_j2eeNodeID;

    /**
     * Name of the agent.
     */
    private String mm_agentName;

    /**
     * An information level.
     */
    public static final int LEVEL_INFO = 0;

    /**
     * A warning level.
     */
    public static final int LEVEL_WARNING = 1;

    /**
     * An error level.
     */
    public static final int LEVEL_ERROR = 2;

    /**
     * Stack trace. Could be <code>null</code>.
     */
    private Throwable mm_stackTrace;

    /**
     * Information message.
     */
    private String mm_message;

    /**
     * Level of the history entry.
     */
    private int mm_level;

    /**
     * Timestamp.
     */
    private long mm_timestamp = -1;

    /**
     * Thread user name.
     */
    private String mm_threadUser;

    /**
     * Defaults to 0 and is the only field that can change after construction, through
     * setErrorType.
     */
    private int mm_error_type = 0;

    /**
     * Package-private, so entries are created only inside this package. The timestamp is taken as
     * given, so the -1 default never survives construction.
     */
    SMDConnectionHistory(long timestamp, String user,
            String agentName, int j2eeNodeID, int level,
            String message, Throwable stackTrace, int errorType) {
        this.mm_threadUser = user;
        this.mm_agentName = agentName;
        this.mm_j2eeNodeID = j2eeNodeID;
        this.mm_level = level;
        this.mm_message = message;
        this.mm_stackTrace = stackTrace;
        // Connection exceptions are replaced by a plain error information carrying their text
        if ((this.mm_stackTrace != null) && ((Object) this.mm_stackTrace instanceof P4BaseConnectionException)) {
            // Both branches store the same replacement. getStackTrace then returns an
            // AgentConnectionErrorInformation built from the original's toString(), so the
            // original stack frames and cause are not kept. Any other Throwable, or null, is
            // stored unchanged.
            this.mm_stackTrace = new AgentConnectionErrorInformation(this.mm_stackTrace.toString());
        } else if ((this.mm_stackTrace != null) && ((Object) this.mm_stackTrace instanceof BaseException)) {
            this.mm_stackTrace = new AgentConnectionErrorInformation(this.mm_stackTrace.toString());
        }

        this.mm_timestamp = timestamp;
        this.mm_error_type = errorType;
    }

    /**
     * Get the message level. One of {@link SMDConnectionHistory#LEVEL_INFO}, {@link SMDConnectionHistory#LEVEL_WARNING},
     * {@link SMDConnectionHistory#LEVEL_ERROR}.
     * 
     * @return the level.
     */
    public int getLevel() {
        return this.mm_level;
    }

    /**
     * Informational string.
     * 
     * @return Returns the message.
     */
    public String getMessage() {
        return this.mm_message;
    }

    /**
     * Get Throwable affected for this event.
     * 
     * @return Returns the related stack trace. Could be <code>null</code>.
     */
    public Throwable getStackTrace() {
        return this.mm_stackTrace;
    }

    /**
     * Get the thread user name executed the method.
     * 
     * @return the user name.
     */
    public String getThreadUser() {
        return this.mm_threadUser;
    }

    /**
     * Returns the timestamp of the entry.
     * 
     * @return milliseconds
     */
    public long getTimestamp() {
        return this.mm_timestamp;
    }

    /**
     * Get the ID of the related node.
     * 
     * @return the ID.
     */
    public int getNodeID() {
        return this.mm_j2eeNodeID;
    }

    /**
     * Get the name of related Agent.
     * 
     * @return the agent name.
     */
    public String getAgentName() {
        return this.mm_agentName;
    }

    public int getErrorType() {
        return this.mm_error_type;
    }

    /**
     * This is the only setter, so error type is the one value that can be reassigned on an
     * existing entry.
     */
    public void setErrorType(int errorType) {
        this.mm_error_type = errorType;
    }

}
