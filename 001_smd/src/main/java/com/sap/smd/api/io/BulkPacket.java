/*
 * Serializable holder for a byte buffer and how many of its bytes were read.
 */
package com.sap.smd.api.io;

import java.io.Serializable;

public class BulkPacket implements Serializable {
    public byte[] bytes;
    public int amountRead;
       
    private static final long serialVersionUID = 7932889791864972222L;
    
}
