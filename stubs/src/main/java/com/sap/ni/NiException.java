// Stand-in for the network interface library's error (bad route string and the like).
package com.sap.ni;

public class NiException extends Exception {

    private static final long serialVersionUID = 1L;

    public NiException(String message) {
        super(message);
    }
}
