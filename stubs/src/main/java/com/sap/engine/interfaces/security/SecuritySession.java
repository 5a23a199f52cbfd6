// Stand-in for the engine's security session: the authenticated user of a client.
package com.sap.engine.interfaces.security;

import java.io.Serializable;
import java.security.Principal;

public class SecuritySession implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A user as a principal; its toString() is the user's name. */
    static final class UserPrincipal implements Principal, Serializable {
        private static final long serialVersionUID = 1L;
        private final String mm_name;

        UserPrincipal(String name) {
            mm_name = name;
        }

        public String getName() {
            return mm_name;
        }

        public boolean equals(Object o) {
            return o instanceof UserPrincipal && ((UserPrincipal) o).mm_name.equals(mm_name);
        }

        public int hashCode() {
            return mm_name.hashCode();
        }

        public String toString() {
            return mm_name;
        }
    }

    private final Principal mm_principal;
    private final long mm_created = System.currentTimeMillis();

    public SecuritySession(String user) {
        mm_principal = new UserPrincipal(user);
    }

    public Principal getPrincipal() {
        return mm_principal;
    }

    public long getCreationTime() {
        return mm_created;
    }

    public String toString() {
        return "SecuritySession[" + mm_principal + "]";
    }
}
