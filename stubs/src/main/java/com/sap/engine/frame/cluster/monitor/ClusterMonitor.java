// Stand-in for the engine's cluster monitor: this node and the other nodes of the cluster (a cluster of one node: none).
package com.sap.engine.frame.cluster.monitor;

import com.sap.engine.frame.cluster.ClusterElement;

public class ClusterMonitor {

    private final ClusterElement mm_current;
    private final ClusterElement[] mm_others;

    /** @param others the other nodes of the cluster (none for a cluster of one node) */
    public ClusterMonitor(ClusterElement current, ClusterElement[] others) {
        mm_current = current;
        mm_others = others == null ? new ClusterElement[0] : others.clone();
    }

    /** This node. */
    public ClusterElement getCurrentParticipant() {
        return mm_current;
    }

    /** The other nodes of the cluster, without this one. */
    public ClusterElement[] getParticipants() {
        return mm_others.clone();
    }

    /** The node with this id (this one included), or null. */
    public ClusterElement getParticipant(int clusterId) {
        if (mm_current.getClusterId() == clusterId) {
            return mm_current;
        }
        for (ClusterElement e : mm_others) {
            if (e.getClusterId() == clusterId) {
                return e;
            }
        }
        return null;
    }
}
