/*
 * Serializable record of why an agent's registration failed: when, which user, whether certificate
 * or basic authentication was used, an error type, a message and a throwable. Fields are set
 * through the constructor and only read afterwards; toString renders them for logs, and equality
 * and hashing rest on the timestamp alone.
 */
package com.sap.smd.api;

public class RegistrationFailureReason implements java.io.Serializable
{
    /**
     * -1 and the other defaults mark a reason built with the no-argument constructor.
     */
    private long mm_timestamp = -1;

    private String mm_user = null;

    private boolean mm_certificateAuthentication = false;

    private String mm_errorMsg = null;

    private java.lang.Throwable mm_error = null;

    private byte mm_errorType = -1;

    public String toString ()
    {
        StringBuffer b = new StringBuffer ();
        b.append ("RegistrationFailureReason [")
            .append (new java.util.Date (mm_timestamp))
            .append (" { ")
            .append (mm_errorMsg)
            .append (" } ")
            .append (mm_error)
            .append (" with user=")
            .append (mm_user)
            .append (",  method=")
            .append (mm_certificateAuthentication ? "certificate" : "basic")
            .append ("]");
        return b.toString ();
    }

    public RegistrationFailureReason ()
    {
    }

    public RegistrationFailureReason (long timestamp, String user, boolean certificateAuthentication,
                                      byte errorType, String errorMsg, Throwable error)
    {
	mm_user = user;
	mm_certificateAuthentication = certificateAuthentication;
	mm_timestamp = timestamp;
	mm_errorType = errorType;
	mm_errorMsg = errorMsg;
	mm_error = error;
    }

    public String getUser ()
    {
	return mm_user;
    }

    public boolean isCertificateAuthentication ()
    {
	return mm_certificateAuthentication;
    }

    public String getErrorMsg ()
    {
	return mm_errorMsg;
    }

    public Throwable getError ()
    {
	return mm_error;
    }

    public byte getErrorType ()
    {
	return mm_errorType;
    }

    public long getTimestamp ()
    {
	return mm_timestamp;
    }

    public boolean equals (Object obj)
    {
        if (!(obj instanceof RegistrationFailureReason))
            return false;

        // Only the timestamp is compared, so two reasons recorded in the same millisecond are
        // equal even with different users or messages.
        if (mm_timestamp == ((RegistrationFailureReason)obj).mm_timestamp)
            return true;

        return false;
    }

    public int hashCode ()
    {

        // Folds the high 32 bits into the low ones, which agrees with equals because both use only
        // the timestamp.
        return (int) (mm_timestamp ^ (mm_timestamp >>> 32));
    }

    private static final long serialVersionUID = -954313283668724242L;
}
