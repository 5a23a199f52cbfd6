// Stand-in for the engine's security object of a thread's client context: the session of the client the thread works for.
package com.sap.engine.interfaces.security;

/** Kept in the thread's ClientThreadContext under {@value #NAME}. */
public class SecurityContextObject {

    public static final String NAME = "security";

    private final SecuritySession mm_session;

    public SecurityContextObject(SecuritySession session) {
        mm_session = session;
    }

    public SecuritySession getSession() {
        return mm_session;
    }
}
