// Stand-in for the engine's security role of a policy configuration: whether the calling thread's user is in it.
package com.sap.engine.interfaces.security;

import com.sap.engine.interfaces.security.userstore.UserStore;

import java.util.Set;

public class SecurityRole {

    private final UserStore mm_store;
    private final String mm_policy;
    private final String mm_name;

    SecurityRole(UserStore store, String policy, String name) {
        mm_store = store;
        mm_policy = policy;
        mm_name = name;
    }

    public String getName() {
        return mm_name;
    }

    /** Whether the user of the calling thread's security session is in the role (no session: false). */
    public boolean isCallerInRole() {
        String user = SecurityContext.getCurrentUser();
        Set<String> users = mm_store.getUsersInRole(mm_policy, mm_name);
        return user != null && users != null && users.contains(user);
    }

    /** The users in the role now. */
    public String[] getUsers() {
        Set<String> users = mm_store.getUsersInRole(mm_policy, mm_name);
        return users == null ? new String[0] : users.toArray(new String[users.size()]);
    }
}
