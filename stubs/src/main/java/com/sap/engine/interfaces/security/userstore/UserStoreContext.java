// Stand-in for the engine's user store context: the way to the active user store.
package com.sap.engine.interfaces.security.userstore;

public class UserStoreContext {

    private final UserStore mm_active;

    public UserStoreContext(UserStore active) {
        mm_active = active;
    }

    public UserStore getActiveUserStore() {
        return mm_active;
    }
}
