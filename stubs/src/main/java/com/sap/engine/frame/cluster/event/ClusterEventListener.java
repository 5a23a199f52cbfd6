// Stand-in for the engine's listener of cluster nodes joining, leaving or changing state.
package com.sap.engine.frame.cluster.event;

import com.sap.engine.frame.cluster.ClusterElement;

public interface ClusterEventListener {

    void elementJoin(ClusterElement element);

    void elementLoss(ClusterElement element);

    void elementStateChanged(ClusterElement element, byte oldState);
}
