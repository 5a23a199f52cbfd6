// Stand-in for the engine's cluster element: one node of the cluster with its id, name, type, state and address.
package com.sap.engine.frame.cluster;

import java.io.Serializable;
import java.net.InetAddress;

public class ClusterElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Type of a dispatcher node. */
    public static final byte DISPATCHER = 1;
    /** Type of a server node. */
    public static final byte SERVER = 2;

    public static final byte STARTING = 1;
    public static final byte RUNNING = 2;
    public static final byte STOPPING = 3;
    public static final byte STOPPED = 4;

    private final int mm_id;
    private final String mm_name;
    private final byte mm_type;
    private final InetAddress mm_address;
    private volatile byte mm_state = STARTING;

    public ClusterElement(int clusterId, String name, byte type, InetAddress address) {
        mm_id = clusterId;
        mm_name = name;
        mm_type = type;
        mm_address = address;
    }

    public int getClusterId() {
        return mm_id;
    }

    public String getName() {
        return mm_name;
    }

    /** {@link #SERVER} or {@link #DISPATCHER}. */
    public byte getType() {
        return mm_type;
    }

    /** {@link #STARTING}, {@link #RUNNING}, {@link #STOPPING} or {@link #STOPPED}. */
    public byte getState() {
        return mm_state;
    }

    public void setState(byte state) {
        mm_state = state;
    }

    public InetAddress getAddress() {
        return mm_address;
    }

    public String toString() {
        return mm_name + "/" + mm_id + "/" + mm_address;
    }
}
