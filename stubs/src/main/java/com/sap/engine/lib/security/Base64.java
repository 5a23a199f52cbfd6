// Stand-in for the engine library's Base64 coder, on java.util.Base64.
package com.sap.engine.lib.security;

public class Base64 {

    private Base64() {
    }

    /** The Base64 text (standard alphabet, padded, no line breaks) of the bytes, as ASCII bytes. */
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
