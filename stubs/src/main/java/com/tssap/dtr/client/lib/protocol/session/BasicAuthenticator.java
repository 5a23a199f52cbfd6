// Stand-in for the HTTP client library's basic authentication (RFC 7617) with the session's user and password.
package com.tssap.dtr.client.lib.protocol.session;

import java.nio.charset.Charset;

public class BasicAuthenticator {

    private final SessionContext mm_context;
    private final boolean mm_preemptive;

    /**
     * @param preemptive true: credentials go with every request; false: only in answer to a
     *        401 challenge for basic authentication
     */
    public BasicAuthenticator(SessionContext context, boolean preemptive) {
        mm_context = context;
        mm_preemptive = preemptive;
    }

    public boolean isPreemptive() {
        return mm_preemptive;
    }

    /** The Authorization header value for the session's user and password. */
    public String getAuthorization() {
        String user = mm_context.getUser() == null ? "" : mm_context.getUser();
        String password = mm_context.getPassword() == null ? "" : mm_context.getPassword();
        byte[] credentials = (user + ":" + password).getBytes(Charset.forName("UTF-8"));
        return "Basic " + java.util.Base64.getEncoder().encodeToString(credentials);
    }
}
