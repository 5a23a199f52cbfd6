// Stand-in for the HTTP client library's session context: user, password and the authenticator that uses them.
package com.tssap.dtr.client.lib.protocol.session;

import com.tssap.dtr.client.lib.protocol.ISessionContext;

public class SessionContext implements ISessionContext {

    private final String mm_user;
    private final String mm_password;
    private BasicAuthenticator mm_authenticator;

    public SessionContext(String user, String password) {
        mm_user = user;
        mm_password = password;
    }

    public String getUser() {
        return mm_user;
    }

    public String getPassword() {
        return mm_password;
    }

    public void setAuthenticator(BasicAuthenticator authenticator) {
        mm_authenticator = authenticator;
    }

    /** The authenticator, or null: requests then go without credentials. */
    public BasicAuthenticator getAuthenticator() {
        return mm_authenticator;
    }
}
