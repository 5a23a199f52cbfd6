// Stand-in for the engine's authorization context of a policy configuration: the way to its roles.
package com.sap.engine.interfaces.security;

import com.sap.engine.interfaces.security.userstore.UserStore;

public class AuthorizationContext {

    private final SecurityRoleContext mm_roles;

    AuthorizationContext(UserStore store, String policy) {
        mm_roles = new SecurityRoleContext(store, policy);
    }

    public SecurityRoleContext getSecurityRoleContext() {
        return mm_roles;
    }
}
