// Stand-in for the user management's user.
package com.sap.security.api;

public interface IUser {

    /** The logon id. */
    String getName();

    /**
     * Whether the user has the role (by its unique id), directly or, when recursive, through one
     * of the user's groups.
     */
    boolean isMemberOfRole(String roleUniqueId, boolean recursive);
}
