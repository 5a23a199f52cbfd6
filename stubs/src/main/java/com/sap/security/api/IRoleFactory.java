// Stand-in for the user management's role lookup.
package com.sap.security.api;

public interface IRoleFactory {

    /** The role, or null when there is none of that name. */
    IRole getRoleByUniqueName(String uniqueName) throws UMException;
}
