// Stand-in for the engine's user context of a user store: looks users up by logon id.
package com.sap.engine.interfaces.security.userstore.context;

import com.sap.engine.interfaces.security.userstore.UserStore;

import java.security.cert.X509Certificate;

public class UserContext {

    private final UserStore mm_store;

    public UserContext(UserStore store) {
        mm_store = store;
    }

    /** The user, or null when the store has no user of that logon id. */
    public UserInfo getUserInfo(String logonId) {
        return mm_store.existsUser(logonId) ? new UserInfo(mm_store, logonId) : null;
    }

    /** The user the certificate is assigned to, or null when it is no user's. */
    public UserInfo getUserInfo(X509Certificate certificate) {
        String user = mm_store.getUserOfCertificate(certificate);
        return user == null ? null : new UserInfo(mm_store, user);
    }

    /** Whether the user exists and the password is his. */
    public boolean checkPassword(String logonId, String password) {
        return mm_store.checkPassword(logonId, password);
    }
}
