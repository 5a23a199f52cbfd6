// Stand-in for the engine's HTTP login callback through which the login asks the client for a value (type 4: the client certificate chain).
package com.sap.engine.lib.security.http;

import javax.security.auth.callback.Callback;

public class HttpGetterCallback implements Callback {

    /** Asks for the client's X.509 certificate chain (a java.security.cert.X509Certificate[]). */
    public static final byte CERTIFICATE = 4;

    private final byte mm_type;
    private final String mm_name;
    private Object mm_value;

    public HttpGetterCallback(byte type, String name) {
        mm_type = type;
        mm_name = name;
    }

    public byte getType() {
        return mm_type;
    }

    public String getName() {
        return mm_name;
    }

    public void setValue(Object value) {
        mm_value = value;
    }

    /** The value the handler supplied, or null when it supplied none. */
    public Object getValue() {
        return mm_value;
    }
}
