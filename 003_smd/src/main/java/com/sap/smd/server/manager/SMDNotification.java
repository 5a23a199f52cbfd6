/*
 * Bridges SMD components to the engine's cluster messaging. Components register an
 * ISMDMessageListener under a string key. SMDMessage objects are Java-serialized and carried
 * between nodes as byte arrays, then delivered on the receiving node to the listener whose key
 * matches the message key. The constructor registers this object as the cluster message listener
 * and sets a ready flag that every public operation checks first. Sending is either
 * fire-and-forget (type 500) or request/response (type 501), to one node or to the whole cluster;
 * incoming traffic arrives through receive or receiveWait, and both pass into internReceive, which
 * picks the delivery path by type.
 */
package com.sap.smd.server.manager;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.cluster.message.ListenerAlreadyRegisteredException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.engine.frame.cluster.message.MultipleAnswer;
import com.sap.smd.SMDManager;
import com.sap.smd.SMDServerFrame;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.util.SMDMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The cluster framework calls receive, receiveWait and destroy on this object. Because the
 * constructor unregisters whatever listener the message context holds before registering itself, a
 * second instance would displace the first.
 */
public class SMDNotification implements MessageListener {
	private ApplicationServiceContext mm_serviceContext = null;
	/**
	 * Set to true only when registration in the constructor succeeds. While it is false, add,
	 * check and remove log an error and do nothing, and every send method throws ClusterException.
	 */
	private boolean mm_isReady = false;
	
	// key: smd message key
	// value: the listener registered for this key
	private Hashtable mm_listeners = null;

	/**
	 * Fire-and-forget type: internReceive calls the listener's receive and builds no answer.
	 */
	private static final int MESSAGE_TYPE_NO_RESP  = 500; 
	
	/**
	 * Request/response type: the target listener must implement ISMDMessageWithAnswerListener so
	 * internReceive can return its answer.
	 */
	private static final  int MESSAGE_TYPE_WITH_RESP = 501;

	/**
	 * Wait limit passed to every sendAndWaitForAnswer call; the constructor sets it from a service
	 * property, defaulting to 30000.
	 */
	private int SEND_AND_WAIT_TIMEOUT = -1;

	public SMDNotification(SMDServerFrame serverframe) throws ListenerAlreadyRegisteredException{
		this.mm_listeners = new Hashtable();			
		this.mm_serviceContext = SMDManager.getInstance().getApplicationServiceContext();
		
		String timeout = serverframe.getServiceProps().getProperty("smd.server.cluster.synchronous.notification.timeout", "30000");
		// A non-numeric property value makes parseInt throw NumberFormatException, which escapes
		// the constructor because only ListenerAlreadyRegisteredException is caught.
		SEND_AND_WAIT_TIMEOUT = Integer.parseInt(timeout);
		
		try{
			// remove old listener
			mm_serviceContext.getClusterContext().getMessageContext().unregisterListener();
			// A failed registration is caught below, so construction still completes, only with
			// mm_isReady left false.
			mm_serviceContext.getClusterContext().getMessageContext().registerListener(this);
			this.mm_isReady = true;
			this.mm_listeners = new Hashtable();			
		}catch(ListenerAlreadyRegisteredException e){
			SMDLogger.exception("Error to register the SMD Notification listener.",e);
			this.mm_isReady = false;
		}
	}

	public Hashtable getListeners(){
		// Returns a shallow copy: callers can inspect it without changing the live registrations,
		// but the listener objects themselves are shared.
		return (Hashtable) this.mm_listeners.clone();
	}

	public void addListener(ISMDMessageListener listener){
		// The ready check runs before the null checks, so on a disabled notification even a null
		// listener is only logged, not rejected.
		if (!mm_isReady){
			SMDLogger.error(new StringBuffer("cannot add the listener ").append(listener).append(" because the notification is disabled (startup error)").toString());
			return;			
		}
		if (listener == null){
			throw new IllegalArgumentException("The  listener cannot be null.");
		}
		if (listener.getKey() == null){
			throw new IllegalArgumentException("The key of listener cannot be null.");
		}
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Register the listener ").append(listener.getKey())
																 .append(" (obj: ").append(listener.toString()).append(")").toString());
		// An incoming SMDMessage reaches this listener only when its getKey() equals this key.
		mm_listeners.put(listener.getKey(),listener);		
	}

	/**Checks if a listener with a given key is registered.
	 * 
	 * @param key - the key by which the listener should have been registered.
	 * 
	 * @return true - if the listener is registered
	 * */
	public boolean isRegister(String key){
		if (!mm_isReady){
			SMDLogger.error(new StringBuffer("cannot check the registration of listener ").append(key).append(" because the notification is disabled (startup error)").toString());
			// A disabled notification reports false, which callers cannot tell apart from a key
			// that is not registered.
			return false;			
		}
		if (key == null){
			throw new IllegalArgumentException("The key of listener cannot be null.");
		}
		boolean isContained = mm_listeners.containsKey(key);
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Check of  the listener ").append(key)
	 				.append(" is already register (is contained: ").append(isContained).append(")").toString());
		return isContained;
	}

	public void removeListener(String key){
		if (!mm_isReady){
			SMDLogger.error(new StringBuffer("cannot remove the listener ").append(key).append(" because the notification is disabled (startup error)").toString());
			return;			
		}
		if (key == null){
			throw new IllegalArgumentException("The key of listener cannot be null.");
		}
		// Removing an unknown key is not an error; remove returns null and only the debug log
		// shows it.
		Object obj = mm_listeners.remove(key);
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("remove  the listener ").append(key)
	 				.append("  (obj: ").append(obj).append(")").toString());
		
	}
	
		
	/** Send the message to all cluster nodes, including the current node
	 * 
	 * 
	 * @param message
	 * @throws IOException when cannot serialize the message
	 * @throws ClusterException 
	 * @throws IllegalArgumentException 
	 */
	public void broadcastMessage(SMDMessage message) throws IllegalArgumentException, ClusterException, IOException{
		// Passes includeLocalNode as true, so the sending node's own listener also receives the
		// message.
		this.broadcastMessage(message,true);
	}
	
	/**
	 * No answer is awaited: a missing listener on the target node is only logged there, and the
	 * caller is not told.
	 */
	public void sendMessage(SMDMessage message, int clusterNodeID) throws IllegalArgumentException, ClusterException, IOException{
		if (!mm_isReady){
			throw new ClusterException("cannot send message because the notification is disabled (startup error)");			
		}
		if (message == null){
			throw new IllegalArgumentException("The Message Object cannot be null.");
		}
		if (message.getKey() == null){
			throw new IllegalArgumentException("The Message Key cannot be null.");
		}
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Send smd message for listeners ").append(message.getKey())
				.append(" for nodeid ").append(clusterNodeID).toString());
		
		////////////////////////////////////////////////////////////////////////////////////
		// serialize the message (must put in array of byte)
		byte[] data = this.serializeMessage(message);  
		
		////////////////////////////////////////////////////////////////////////////////////
		// send the message to the given node
		mm_serviceContext.getClusterContext().getMessageContext().send(clusterNodeID, (byte) 2, SMDNotification.MESSAGE_TYPE_NO_RESP, data, 0, data.length);
	}
	
	/**
	 * Blocks until the target node answers or the timeout passes. If the target's internReceive
	 * produced no answer, its receiveWait replies with a message keyed "Error occured on node
	 * <id>" and null content. A response key that differs from the request key therefore signals
	 * that failure.
	 */
	public SMDMessage sendMessageAndWait(SMDMessage request, int clusterNodeID) throws IllegalArgumentException, ClusterException, IOException{
		if (!mm_isReady){
			throw new ClusterException("cannot send message because the notification is disabled (startup error)");
		}
		if (request == null){
			throw new IllegalArgumentException("The Message Object cannot be null.");
		}
		if (request.getKey() == null){
			throw new IllegalArgumentException("The Message Key cannot be null.");
		}
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Send smd message for listeners ").append(request.getKey())
				.append(" for nodeid ").append(clusterNodeID).toString());
		
		////////////////////////////////////////////////////////////////////////////////////
		// serialize the message (must put in array of byte)
		byte[] data = this.serializeMessage(request);  
		
		try {
			////////////////////////////////////////////////////////////////////////////////////
			// send the message to the given node and wait for its answer
			MessageAnswer resp = mm_serviceContext.getClusterContext().getMessageContext().sendAndWaitForAnswer(clusterNodeID, SMDNotification.MESSAGE_TYPE_WITH_RESP, data, 0, data.length, SEND_AND_WAIT_TIMEOUT);
			SMDMessage response = new SMDMessage(request.getKey(),null);
			// A ClassNotFoundException here becomes an IOException below, while a
			// ClassCastException from deserializeMessage propagates unchanged.
			response = this.deserializeMessage(resp.getMessage());

			if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Response message for listeners ").append(response.getKey())
					.append(" of nodeid ").append(clusterNodeID)
					.append(" , content ").append(response.getContent()).toString());
			
			return  response;
		} catch (ClassNotFoundException e) {
			SMDLogger.exception(new StringBuffer("Cannot deserialize the response from  ").append(clusterNodeID).toString(),e);			
			// Only the text reaches the caller; the original exception is logged just above.
			throw new IOException(new StringBuffer("Cannot deserialize the response from  ").append(clusterNodeID).toString());
		}
	}
	
	
	
	/** Send the message to all cluster nodes
	 * 
	 * 
	 * @param message
	 * @param includeLocalNode - true, include the message for local node
	 * @throws ClusterException 
	 * @throws IllegalArgumentException 
	 * @throws IOException when cannot serialize the message
	 */
	public void broadcastMessage(SMDMessage message, boolean includeLocalNode) throws IllegalArgumentException, ClusterException, IOException{
		if (!mm_isReady){
			throw new ClusterException("cannot send message because the notification is disabled (startup error)");			
		}
		if (message == null){
			throw new IllegalArgumentException("The Message Object cannot be null.");
		}
		if (message.getKey() == null){
			throw new IllegalArgumentException("The Message Key cannot be null.");
		}
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Send smd message for listeners ").append(message.getKey()).toString());
		

		
		////////////////////////////////////////////////////////////////////////////////////
		// serialize the message (must put in array of byte)
		byte[] data = this.serializeMessage(message);  

		////////////////////////////////////////////////////////////////////////////////////
		// send the message to all nodes, with or without the local node

		if (includeLocalNode){
			// As the Javadoc describes, target id 0 addresses every node including this one, and
			// -1 addresses every node except this one.
			mm_serviceContext.getClusterContext().getMessageContext().send(0, (byte) 2, SMDNotification.MESSAGE_TYPE_NO_RESP, data, 0, data.length);
		}else {
			mm_serviceContext.getClusterContext().getMessageContext().send(-1, (byte) 2, SMDNotification.MESSAGE_TYPE_NO_RESP, data, 0, data.length);
		}
	}
	
	
	/**
	 * Send a smd message to all cluster nodes and wait for the answers.
	 * 
	 * @param request
	 * @param includeCurrentNode - true, include the message for local node
	 * @return a set of SMDMessage 
	 * 
	 * @throws IllegalArgumentException 
	 * @throws ClusterException 
	 * @throws IOException can be thrown if a message could not be serialized or deserialized
	 */
	public SMDMessage[] broadcastMessageAndWait(SMDMessage request, boolean includeCurrentNode) throws IllegalArgumentException, ClusterException, IOException{
		if (!mm_isReady){
			throw new ClusterException("cannot send message because the notification is disabled (startup error)");
		}
		if (request == null){
			throw new IllegalArgumentException("The Message Object cannot be null.");
		}
		if (request.getKey() == null){
			throw new IllegalArgumentException("The Message Key cannot be null.");
		}
		if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Send smd message for listeners ").append(request.getKey())
				.append(" for all cluster nodes; include current node = ").append(includeCurrentNode).toString());
		
		////////////////////////////////////////////////////////////////////////////////////
		// serialize the message (must put in array of byte)
		byte[] data = this.serializeMessage(request);  
		
		////////////////////////////////////////////////////////////////////////////////////
		// send the message to all nodes and wait for the answers
		MultipleAnswer resp = mm_serviceContext.getClusterContext().getMessageContext().sendAndWaitForAnswer(includeCurrentNode ? 0 : -1, (byte) 2, SMDNotification.MESSAGE_TYPE_WITH_RESP, data, 0, data.length, SEND_AND_WAIT_TIMEOUT);
		
		ArrayList list = new ArrayList();	    	    			
		
		// The results follow participants() order, with one entry per node that answered. With no
		// participants the method returns an empty array.
		int[] participants = resp.participants();
		
		boolean foundError = false;
		
		////////////////////////////////////////////////////////////////////////////////////
		// deserialze the responses and construct the new set
		for (int i = 0; i < participants.length; i++) {
			int clusterId = participants[i];
			MessageAnswer msg = resp.getAnswer(clusterId);
			// A null message marks a node that did not answer in time. The loop keeps going so
			// that every missing node is logged before the single ClusterException after the loop.
			if (msg.getMessage() != null){
				SMDMessage sermsg = null;
				
				try{
					 // A reply that cannot be deserialized aborts the whole call at once, and the
					 // answers already collected are discarded.
					 sermsg = this.deserializeMessage(msg.getMessage());
					} catch (ClassNotFoundException e) {
						SMDLogger.exception(new StringBuffer("[SMDNotification.broadcastMessageAndWait] Cannot deserialize the response from  ").append(clusterId).toString(),e);			
						throw new IOException(new StringBuffer("[SMDNotification.broadcastMessageAndWait]Cannot deserialize the response from  ").append(clusterId).toString());
					}
				
				if( sermsg == null) 
					throw new IOException(new StringBuffer("[SMDNotification.broadcastMessageAndWait] Cannot deserialize the response from  ").append(clusterId).append(". NULL value returned by deserialser.").toString());
							
				list.add(sermsg); 
				if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Response message for listeners ").append(request.getKey())
						.append(" of nodeid ").append(clusterId)
						.append(" , content ").append(sermsg.getContent()).toString());
			}else{
				SMDLogger.error(new StringBuffer("[SMDNotification.broadcastMessageAndWait] cannot find message for node ").append(clusterId).toString());
				
				foundError = true;
			}
		}
		

		// Any missing answer makes the whole call throw, so partial results are never returned.
		// For example, with participants A, B and C where B timed out, A and C are deserialized
		// and B is logged, then this throws.
		if(foundError){
			throw new ClusterException( new StringBuffer("[SMDNotification.broadcastMessageAndWait] Messages from one or several cluster participants could not be received in time. KEY = ").append(request.getKey()).toString() );
		}
		
		SMDMessage[] result = (SMDMessage[]) list.toArray(new SMDMessage[0]);
		return result;
	}
	
	
	//-------------------------------------------------------------------------	
	private byte[] serializeMessage(SMDMessage message) throws IOException{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ObjectOutputStream outstream = new ObjectOutputStream(buffer);
		outstream.writeObject(message);
		outstream.flush();
		// Closing finishes the object stream, so buffer.toByteArray holds the complete serialized
		// form.
		outstream.close();
		
		return buffer.toByteArray();		
	}
	
	private SMDMessage deserializeMessage(byte[] message) throws IOException, ClassNotFoundException{
		ByteArrayInputStream buffer = new ByteArrayInputStream(message);
		ObjectInputStream instream = new ObjectInputStream(buffer);
		// The cast throws ClassCastException when the bytes hold another type. The receive path
		// catches it as a generic Exception, while the send methods let it propagate.
		Object obj = instream.readObject();
		return (SMDMessage) obj;
	}
	
	
	// *****************************************************************************
	// MessageListener implementation
	// *****************************************************************************
	public void destroy() {
		// Other methods dereference both fields, so this object cannot be reused after destroy.
		this.mm_listeners.clear();
		this.mm_listeners = null;
		
		mm_serviceContext.getClusterContext().getMessageContext().unregisterListener();
		mm_serviceContext = null;
	}

	/**
	 * The answer that internReceive returns is dropped, because fire-and-forget senders expect
	 * none.
	 */
	public void receive(int sourceNodeId, int type, byte[] data, int offset, int length) {
		this.internReceive(type,data);		
	}
	
	/**
	 * Common receive logic for receive and receiveWait. receive returns nothing,
	 * while receiveWait must return a MessageAnswer, so both delegate here.
	 * 
	 * @param messageType the internal type of message 
	 * @param data the message to deliver to the matching listener
	 * @return the response for a synchronous call, or null for an asynchronous call or on error
	 */
	private MessageAnswer internReceive(int messageType, byte[] data){
	
		try{
			SMDMessage message = deserializeMessage(data);
			if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Receive a smd message for listener ").append(message.getKey()).toString());
			// Dispatch depends only on the message key; the sending node's id plays no part.
			ISMDMessageListener listener = (ISMDMessageListener) mm_listeners.get(message.getKey());
			if (listener == null){
				SMDLogger.error(new StringBuffer("Cannot find the listener (").append(message.getKey()).append(") for the message receive, message skipped").toString());
			}else{
				if (messageType == SMDNotification.MESSAGE_TYPE_NO_RESP){
					// send asynch the message
					if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Message for ").append(message.getKey()).append(" delivered on class ").append(listener.getClass().getName()).append(".").toString());
					// Only the message content reaches the listener, not the SMDMessage wrapper or
					// its key.
					listener.receive(message.getContent());
					return null;
				}else if (messageType == SMDNotification.MESSAGE_TYPE_WITH_RESP){					
					if (listener instanceof ISMDMessageWithAnswerListener){
						if (SMDLogger.canLog(100)) SMDLogger.debug(new StringBuffer("Message for ").append(message.getKey()).append(" delivered on class ").append(listener.getClass().getName()).append(".").toString());
						// send synch the message and send back the answer
						SMDMessage response = ((ISMDMessageWithAnswerListener) listener).receiveAndWait(message.getContent());
						if (response == null){
							SMDLogger.warning(new StringBuffer("Message for ").append(message.getKey()).append(" delivered on class ").append(listener.getClass().getName()).append(" return a null response.").toString());
							// Replacing a null answer with an empty message under the request key
							// still gives the caller a reply to deserialize. That reply is marked
							// as coming from the listener rather than from receiveWait's error
							// path.
							response = new SMDMessage(message.getKey(),null);
						}
						byte[] responseData = this.serializeMessage(response);
						// The serialized response is a new array, so releasing the incoming data
						// in finally does not affect it.
						return  new MessageAnswer(responseData);
					}else{
						SMDLogger.error(new StringBuffer("Message for ").append(message.getKey()).append(" delivered on class ").append(listener.getClass().getName()).append(" cannot be handle this message type.").toString());						
					}
				}else{
					// Reached for any type other than 500 or 501; the message is dropped and null
					// is returned.
					SMDLogger.error(new StringBuffer("Cannot find the listener (").append(message.getKey()).append(") for the message receive, message skipped").toString());
				}
				return null;
			}
		}catch(IOException e){
			SMDLogger.exception("Cannot deserialize the Message received, message skipped",e);
		}
		catch(ClassNotFoundException e){
			SMDLogger.exception("Cannot deserialize the Message received, message skipped",e);
		}catch (Exception e) {
			// Any failure inside a listener is logged here and becomes a null return, so it never
			// reaches the cluster framework; receiveWait then answers with an error message.
			SMDLogger.exception("Cannot deliver the message, message skipped",e);			
		}finally{
			if (data != null) {
				// The incoming buffer goes back to the engine's pool on every path, after
				// deserialization, so data must not be kept once this method returns.
				mm_serviceContext.getCoreContext().getPoolContext().release(data);
			}
		}		
		return null;
	}

	/**
	 * Ensures every synchronous request gets an answer. When internReceive returns null because of
	 * a missing listener, a listener without answer support, an unknown type or an exception, the
	 * reply is an SMDMessage named after this server node with null content. For example, on node
	 * 12 a request for an unregistered key comes back keyed "Error occured on node 12".
	 */
	public MessageAnswer receiveWait(int sourceNodeId, int type, byte[] data, int offset, int length) throws Exception {
		MessageAnswer response = internReceive(type,data);
		if (response == null){
			// If this serialization fails, the IOException propagates to the cluster framework
			// instead of producing an answer.
			byte[] responseData = this.serializeMessage(new SMDMessage("Error occured on node "+SMDManager.getInstance().getJ2eeCurrentServerNodeID(),null));
			response = new MessageAnswer(responseData);
		}
		return response;    	
	}
	
}
