/*
 * Exception that carries a caller-facing info text and an optional message instead of a cause or
 * stack trace. getCause returns null, the no-argument printStackTrace prints nothing, and the
 * stream and writer variants print the message and a blank line (when a message is set), then
 * "Cause : " and the info text.
 */
package com.sap.smd.api.event;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * API to give to caller information about an error situation in the agent connection.
 */
public class AgentConnectionErrorInformation extends Exception
{
    private static final long serialVersionUID = 1698626257000390343L;
    private String mm_info;
    private String mm_message;
    
    /**
     * Leaves the message null, so getMessage returns null and printed output starts with the cause
     * line.
     */
    public AgentConnectionErrorInformation(String info)
    {
    	super();
        mm_info = info;
    }
    
    public AgentConnectionErrorInformation(String message, String info)
    {
    	super();
    	mm_info = info;
        mm_message = message;
    }
    
    public Throwable getCause()
    {
        return null;
    }

    public String getMessage()
    {
        return mm_message;
    }

    public void printStackTrace()
    {
    	return;
    }

    public void printStackTrace(PrintStream ps)
    {
        if (mm_message != null)
        {
        	ps.println(mm_message);
        	ps.println();
        }
        ps.print("Cause : ");
        ps.println(mm_info);
    }

    public void printStackTrace(PrintWriter pw)
    {
        if (mm_message != null)
        {
        	pw.println(mm_message);
        	pw.println();
        }
        pw.print("Cause : ");
        pw.println(mm_info);
    }
}
