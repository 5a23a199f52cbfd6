// Stand-in for the engine's security service (object registry "security"): roles per policy configuration, the user store, logon of a thread's client.
package com.sap.engine.interfaces.security;

import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.interfaces.security.userstore.UserStore;
import com.sap.engine.interfaces.security.userstore.UserStoreContext;

/**
 * The security context of a policy configuration ("" for the service's own; see
 * {@link UserStore} for where users and roles come from). Who the caller is comes from the calling
 * thread's client context: {@link #login} checks a user's password and {@link #setCurrentSession}
 * makes the session the calling thread's (threads started through the engine's ThreadSystem
 * inherit it).
 */
public class SecurityContext {

    private final UserStore mm_store;
    private final String mm_policy;

    /** The service's own security context over the user store. */
    public SecurityContext(UserStore store) {
        this(store, "");
    }

    private SecurityContext(UserStore store, String policy) {
        mm_store = store;
        mm_policy = policy;
    }

    /** The name of this context's policy configuration ("" for the service's own). */
    public String getPolicyConfigurationName() {
        return mm_policy;
    }

    public AuthorizationContext getAuthorizationContext() {
        return new AuthorizationContext(mm_store, mm_policy);
    }

    /** The security context of another policy configuration, e.g. "service.naming". */
    public SecurityContext getPolicyConfigurationContext(String policyConfiguration) {
        return new SecurityContext(mm_store, policyConfiguration == null ? "" : policyConfiguration);
    }

    public UserStoreContext getUserStoreContext() {
        return new UserStoreContext(mm_store);
    }

    /** A session of the user when the password is right, else null. */
    public SecuritySession login(String user, String password) {
        return mm_store.checkPassword(user, password) ? new SecuritySession(user) : null;
    }

    /** Makes the session that of the calling thread's client (null: anonymous). */
    public static void setCurrentSession(SecuritySession session) {
        ClientThreadContext.current().setContextObject(SecurityContextObject.NAME,
                session == null ? null : new SecurityContextObject(session));
    }

    /** The session of the calling thread's client, or null. */
    public static SecuritySession getCurrentSession() {
        Object o = ClientThreadContext.current().getContextObject(SecurityContextObject.NAME);
        return o instanceof SecurityContextObject ? ((SecurityContextObject) o).getSession() : null;
    }

    static String getCurrentUser() {
        SecuritySession s = getCurrentSession();
        return s == null || s.getPrincipal() == null ? null : s.getPrincipal().getName();
    }
}
