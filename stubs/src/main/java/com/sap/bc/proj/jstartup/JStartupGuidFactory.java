// Stand-in for the start framework's factory of unique ids.
package com.sap.bc.proj.jstartup;

import java.util.UUID;

public class JStartupGuidFactory {

    private JStartupGuidFactory() {
    }

    /** A new random id, different on every call. */
    public static JStartupGuid newGuid() {
        return new JStartupGuid(UUID.randomUUID());
    }
}
