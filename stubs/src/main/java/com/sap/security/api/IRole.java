// Stand-in for the user management's role.
package com.sap.security.api;

public interface IRole {

    String getUniqueID();
}
