// Stand-in for the engine's message context of a node: sends messages to cluster nodes (here only this one) and delivers them to the node's listener.
package com.sap.engine.frame.cluster.message;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.core.pool.PoolContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.Callable;

/**
 * The node's one message listener and the sending of messages. Addressing: a node's cluster id
 * sends to that node, 0 to every node of the cluster including this one, -1 to every node except
 * this one; the byte argument names the type of the nodes meant ({@link ClusterElement#SERVER} =
 * 2). In a cluster of one node, a message reaches at most this node's own listener: one-way
 * messages in order on one delivery thread, messages waiting for an answer each on a thread of
 * their own. The receiver gets its own copy of the data, taken from the {@link PoolContext}, which
 * it may give back there.
 */
public class MessageContext {

    private final ClusterMonitor mm_monitor;
    private final PoolContext mm_pool;
    private final ExecutorService mm_oneWay = Executors.newSingleThreadExecutor(daemon("Engine-MessageDelivery"));
    private final ExecutorService mm_waiting = Executors.newCachedThreadPool(daemon("Engine-MessageAnswer"));
    private volatile MessageListener mm_listener;

    public MessageContext(ClusterMonitor monitor, PoolContext pool) {
        mm_monitor = monitor;
        mm_pool = pool;
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /** @throws ListenerAlreadyRegisteredException when a listener is registered */
    public synchronized void registerListener(MessageListener listener) throws ListenerAlreadyRegisteredException {
        if (mm_listener != null) {
            throw new ListenerAlreadyRegisteredException("A message listener is already registered: " + mm_listener);
        }
        mm_listener = listener;
    }

    /** Removes the listener, if any; messages for this node are dropped until one registers. */
    public synchronized void unregisterListener() {
        mm_listener = null;
    }

    /**
     * Sends a one-way message (delivered later, in order).
     *
     * @param clusterId  a node's id, 0 for all nodes, -1 for all other nodes
     * @param nodeType   the type of the nodes meant (2: servers)
     * @param messageType passed to the receiver
     * @throws ClusterException when clusterId names no node
     */
    public void send(int clusterId, byte nodeType, int messageType, byte[] data, int offset, int length)
            throws ClusterException {
        if (!reachesSelf(clusterId, nodeType)) {
            return;
        }
        final byte[] copy = copy(data, offset, length);
        final int source = self().getClusterId();
        final int type = messageType;
        mm_oneWay.execute(new Runnable() {
            public void run() {
                MessageListener l = mm_listener;
                if (l == null) {
                    return;
                }
                try {
                    l.receive(source, type, copy, 0, copy.length);
                } catch (RuntimeException e) {
                    System.err.println("[cluster] message listener failed: " + e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a message to one node and waits for its answer.
     *
     * @param timeout milliseconds; 0 or less waits without limit
     * @throws ClusterException when the node is unknown, has no listener, fails or does not answer in time
     */
    public MessageAnswer sendAndWaitForAnswer(int clusterId, int messageType, byte[] data, int offset, int length,
            long timeout) throws ClusterException {
        if (clusterId != self().getClusterId()) {
            throw new ClusterException("No cluster node with id " + clusterId);
        }
        try {
            return call(messageType, copy(data, offset, length), timeout);
        } catch (TimeoutException e) {
            throw new ClusterException("Node " + clusterId + " gave no answer within " + timeout + " ms");
        } catch (Exception e) {
            throw new ClusterException("Node " + clusterId + " failed to answer: " + e, e);
        }
    }

    /**
     * Sends a message to several nodes and waits for their answers; a node that fails or does not
     * answer in time has an answer whose message is null.
     *
     * @param clusterId a node's id, 0 for all nodes, -1 for all other nodes
     * @param timeout   milliseconds; 0 or less waits without limit
     */
    public MultipleAnswer sendAndWaitForAnswer(int clusterId, byte nodeType, int messageType, byte[] data, int offset,
            int length, long timeout) throws ClusterException {
        MultipleAnswer answers = new MultipleAnswer();
        if (reachesSelf(clusterId, nodeType)) {
            MessageAnswer a;
            try {
                a = call(messageType, copy(data, offset, length), timeout);
            } catch (Exception e) {
                a = new MessageAnswer(null);
            }
            answers.addAnswer(self().getClusterId(), a == null ? new MessageAnswer(null) : a);
        }
        return answers;
    }

    /** Stops the delivery threads. */
    public void shutdown() {
        mm_oneWay.shutdown();
        mm_waiting.shutdown();
    }

    private ClusterElement self() {
        return mm_monitor.getCurrentParticipant();
    }

    private boolean reachesSelf(int clusterId, byte nodeType) throws ClusterException {
        if (clusterId == 0) {
            return nodeType == self().getType();
        }
        if (clusterId == -1) {
            return false;
        }
        if (mm_monitor.getParticipant(clusterId) == null) {
            throw new ClusterException("No cluster node with id " + clusterId);
        }
        return clusterId == self().getClusterId();
    }

    private byte[] copy(byte[] data, int offset, int length) {
        byte[] copy = mm_pool.getByteArray(length);
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    private MessageAnswer call(final int messageType, final byte[] data, long timeout) throws Exception {
        final MessageListener l = mm_listener;
        if (l == null) {
            throw new ClusterException("No message listener is registered on node " + self().getClusterId());
        }
        final int source = self().getClusterId();
        Future<MessageAnswer> f = mm_waiting.submit(new Callable<MessageAnswer>() {
            public MessageAnswer call() throws Exception {
                return l.receiveWait(source, messageType, data, 0, data.length);
            }
        });
        try {
            return timeout > 0 ? f.get(timeout, TimeUnit.MILLISECONDS) : f.get();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            throw c instanceof Exception ? (Exception) c : e;
        } catch (TimeoutException e) {
            f.cancel(true);
            throw e;
        }
    }
}
