// Stand-in for the HTTP client library's session context: the credentials of a session.
package com.tssap.dtr.client.lib.protocol;

public interface ISessionContext {

    String getUser();

    String getPassword();
}
