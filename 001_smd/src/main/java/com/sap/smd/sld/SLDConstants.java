package com.sap.smd.sld;

/**
 * Flags passed to the SLD CIM client calls, and the marker written as first Roles value when the
 * agent's connection URL is not known.
 * The flags are true; a call that wants a flag off passes its negation.
 */
public class SLDConstants {

    public static final boolean LOCAL_ONLY = true;

    public static final boolean DEEP_INHERITANCE = true;

    public static final boolean INCLUDE_QUALIFIERS = true;

    public static final boolean INCLUDE_CLASSORIGIN = true;

    /** first Roles value of a registration candidate: the URL is not resolved */
    public static final String UNRESOLVED_URL = "<unresolved>";
}
