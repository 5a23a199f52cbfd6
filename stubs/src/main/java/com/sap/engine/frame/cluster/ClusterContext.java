// Stand-in for the engine's cluster context: the cluster monitor and the message context of this node.
package com.sap.engine.frame.cluster;

import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;

public class ClusterContext {

    private final ClusterMonitor mm_monitor;
    private final MessageContext mm_messages;

    public ClusterContext(ClusterMonitor monitor, MessageContext messages) {
        mm_monitor = monitor;
        mm_messages = messages;
    }

    public ClusterMonitor getClusterMonitor() {
        return mm_monitor;
    }

    public MessageContext getMessageContext() {
        return mm_messages;
    }
}
