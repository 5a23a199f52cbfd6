// Stand-in for the engine's listener of cluster messages: one-way messages and messages that want an answer.
package com.sap.engine.frame.cluster.message;

public interface MessageListener {

    /** A one-way message; data[offset..offset+length) is the content. */
    void receive(int sourceClusterId, int messageType, byte[] data, int offset, int length);

    /** A message whose sender waits for the returned answer. */
    MessageAnswer receiveWait(int sourceClusterId, int messageType, byte[] data, int offset, int length) throws Exception;
}
