// Stand-in for the engine's security role context of a policy configuration: its roles by name.
package com.sap.engine.interfaces.security;

import com.sap.engine.interfaces.security.userstore.UserStore;

public class SecurityRoleContext {

    private final UserStore mm_store;
    private final String mm_policy;

    SecurityRoleContext(UserStore store, String policy) {
        mm_store = store;
        mm_policy = policy;
    }

    /** The role, or null when the policy configuration defines no role of that name. */
    public SecurityRole getSecurityRole(String name) {
        return mm_store.getUsersInRole(mm_policy, name) == null ? null : new SecurityRole(mm_store, mm_policy, name);
    }
}
