// Stand-in for the user management's authenticator of HTTP requests.
package com.sap.security.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IAuthenticator {

    /** The user the request is authenticated as, or null. */
    IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response);

    /** The logged-in user; when there is none, the response asks the client to log in and null is returned. */
    IUser forceLoggedInUser(HttpServletRequest request, HttpServletResponse response);
}
