// Stand-in for the engine's pool context: byte buffers handed out for messages and given back by their receivers.
package com.sap.engine.frame.core.pool;

import java.util.ArrayList;
import java.util.List;

/** A small pool of byte arrays: a released array is handed out again for a request of its exact length. */
public class PoolContext {

    private static final int MAX_POOLED = 32;

    private final List<byte[]> mm_free = new ArrayList<byte[]>();

    public synchronized byte[] getByteArray(int length) {
        for (int i = 0; i < mm_free.size(); i++) {
            if (mm_free.get(i).length == length) {
                return mm_free.remove(i);
            }
        }
        return new byte[length];
    }

    /** Gives an array back; the caller must not use it afterwards. */
    public synchronized void release(byte[] array) {
        if (array != null && mm_free.size() < MAX_POOLED) {
            for (byte[] b : mm_free) {
                if (b == array) {
                    return;
                }
            }
            mm_free.add(array);
        }
    }
}
