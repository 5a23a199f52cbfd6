// Stand-in for the network interface library's constants (connection talk modes).
package com.sap.ni;

public class NI {

    /** Raw byte stream. */
    public static final int NI_RAW_IO = 0;
    /** Messages framed by the network interface protocol. */
    public static final int NI_TALK_NI = 1;

    private NI() {
    }
}
