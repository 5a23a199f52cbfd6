package com.sap.smd.server.util;

import java.io.Serializable;

/**
 * An agent self-diagnosis error as kept by SMDAgentMonitoringErrorsManager: the agent it comes
 * from, the log location and the time of the log record. Stored serialized in the repository.
 */
public class SelfDiagInternalEvent implements Serializable {

    static final long serialVersionUID = 1L;

    /** the agent that reported the error; events without one are dropped */
    public String agentID = null;

    /** the location of the log record */
    public String logRecordLocation = null;

    /** the time of the log record, in milliseconds */
    public long logRecordTS = 0;
}
