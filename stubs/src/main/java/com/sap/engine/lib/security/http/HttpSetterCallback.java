// Stand-in for the engine's HTTP login callback through which the login hands a value to the client.
package com.sap.engine.lib.security.http;

import javax.security.auth.callback.Callback;

public class HttpSetterCallback implements Callback {

    private final byte mm_type;
    private final String mm_name;
    private final Object mm_value;

    public HttpSetterCallback(byte type, String name, Object value) {
        mm_type = type;
        mm_name = name;
        mm_value = value;
    }

    public byte getType() {
        return mm_type;
    }

    public String getName() {
        return mm_name;
    }

    public Object getValue() {
        return mm_value;
    }
}
