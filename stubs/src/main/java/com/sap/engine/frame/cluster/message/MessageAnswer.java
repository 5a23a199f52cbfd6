// Stand-in for the engine's answer to a cluster message (its bytes; null when none came).
package com.sap.engine.frame.cluster.message;

import java.io.Serializable;

public class MessageAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] mm_message;
    private final int mm_offset;
    private final int mm_length;

    public MessageAnswer(byte[] message) {
        this(message, 0, message == null ? 0 : message.length);
    }

    public MessageAnswer(byte[] message, int offset, int length) {
        mm_message = message;
        mm_offset = offset;
        mm_length = length;
    }

    /** The answer's bytes, or null when the node gave none (in time). */
    public byte[] getMessage() {
        return mm_message;
    }

    public int getOffset() {
        return mm_offset;
    }

    public int getLength() {
        return mm_length;
    }
}
