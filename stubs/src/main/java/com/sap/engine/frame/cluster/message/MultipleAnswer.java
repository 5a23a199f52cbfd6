// Stand-in for the engine's answers of several cluster nodes to one message, by node id.
package com.sap.engine.frame.cluster.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultipleAnswer {

    private final Map<Integer, MessageAnswer> mm_answers = new LinkedHashMap<Integer, MessageAnswer>();

    public MultipleAnswer() {
    }

    public void addAnswer(int clusterId, MessageAnswer answer) {
        mm_answers.put(clusterId, answer);
    }

    /** The ids of the nodes the message went to. */
    public int[] participants() {
        int[] ids = new int[mm_answers.size()];
        int i = 0;
        for (Integer id : mm_answers.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    /** The node's answer (its message null when it gave none in time), or null for a node the message did not go to. */
    public MessageAnswer getAnswer(int clusterId) {
        return mm_answers.get(clusterId);
    }
}
