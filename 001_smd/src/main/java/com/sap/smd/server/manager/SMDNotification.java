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
 * Class to notify the Smd listener around the cluster.
 */
public class SMDNotification implements MessageListener {

	private ApplicationServiceContext mm_serviceContext = null;

	private boolean mm_isReady = false;

	private Hashtable mm_listeners = null;
	
	private final static  int MESSAGE_TYPE_NO_RESP = 500;
	private final static  int MESSAGE_TYPE_WITH_RESP = 501;
	
	//the timeout for the synchronous message
	private int SEND_AND_WAIT_TIMEOUT = -1;

    /**
     * Creates the notification and registers it as cluster message listener.
     *
     * @param serverframe
     * @throws ListenerAlreadyRegisteredException
     */
	public SMDNotification(SMDServerFrame serverframe) throws ListenerAlreadyRegisteredException {
		super();
		
		mm_listeners = new Hashtable();

		mm_serviceContext = SMDManager.getInstance().getApplicationServiceContext();
		
		// Retrieve the synchronous message timeout
		String timeout = serverframe.getServiceProps().getProperty(
				"smd.server.cluster.synchronous.notification.timeout",
				"30000");
		SEND_AND_WAIT_TIMEOUT = Integer.parseInt(timeout);

		// Register the listener api on the smd
		try {
			mm_serviceContext.getClusterContext().getMessageContext()
					.unregisterListener();
			mm_serviceContext.getClusterContext().getMessageContext()
					.registerListener(this);
			mm_isReady = true;
			mm_listeners = new Hashtable();
		} catch (ListenerAlreadyRegisteredException e) {
				SMDLogger.exception(
					"Error to register the SMD Notification listener.", e);
			mm_isReady = false;
		}

	}

	/**
	 * Get the internal registered listeners
	 * 
	 * @return Hashtable the list of listeners
	 */
	public Hashtable getListeners() {
		return (Hashtable) mm_listeners.clone();
	}

	/**
	 * Register a new listener.
	 * <p>
	 * If an existing object is intalled with the same key then the existing will
	 * be replaces by this one.
	 * </p>
	 * 
	 * @param listener
	 *            the listener object to install.
	 */
	public void addListener(ISMDMessageListener listener) {
		if (!mm_isReady) {
			SMDLogger
					.error("cannot add the listener " + listener + " because the notification is disabled (startup error)");
			return;
		}
		if (listener == null) {
			throw new IllegalArgumentException(
					"The  listener cannot be null.");
		}

		if (listener.getKey() == null) {
			throw new IllegalArgumentException(
					"The key of listener cannot be null.");
		}
		if (SMDLogger.canLog(100)) {
			SMDLogger.debug("Register the listener " + listener.getKey() + " (obj: "
					+ listener.toString() + ")");
		}
		mm_listeners.put(listener.getKey(), listener);
	}

	/**
	 * Test if the listerner is already registered.
	 * 
	 * @param key
	 *            the key of listener to check
	 * @return true if the listener is already registered.
	 */
	public boolean isRegister(String key) {
		if (!mm_isReady) {
			SMDLogger
					.error("cannot check the registration of listener " + key + " because the notification is disabled (startup error)");
			return false;
		}
		if (key == null) {
			throw new IllegalArgumentException(
					"The key of listener cannot be null.");
		}
		boolean isContained= mm_listeners.containsKey(key);
		if (SMDLogger.canLog(100)) {
			SMDLogger.debug("Check of  the listener " + key + " is already register (is contained: " + isContained + ")");
		}
		return isContained;
	}

	/**
	 * remove an existing listener.
	 * <p>
	 * If the listener is not found on the internal list then no effect will be
	 * produce.
	 * </p>
	 * 
	 * @param key
	 *            the key of listener to remove.
	 */
	public void removeListener(String key) {
		if (!mm_isReady) {
			SMDLogger
					.error("cannot remove the listener " + key + " because the notification is disabled (startup error)");
			return;
		}
		if (key == null) {
			throw new IllegalArgumentException(
					"The key of listener cannot be null.");
		}
		Object obj= mm_listeners.remove(key);
		if (SMDLogger.canLog(100)) {
			SMDLogger.debug("remove  the listener " + key + "  (obj: " + obj + ")");
		}
	}

	/**
	 * Send a message to all the Smd listeners registered withe the same key
	 * which are on the cluster nodes.
	 * 
	 * @param message
	 *            the message to send
	 * @throws IllegalArgumentException
	 *             if the message object or the message key are equals to
	 *             <code>null</code>
	 * @throws ClusterException
	 * @throws IOException
	 */
	public void broadcastMessage(SMDMessage message)
			throws IllegalArgumentException, ClusterException, IOException {
		this.broadcastMessage(message, true);
	}

	
	
	/**
	 * Send a message to the Smd listeners registered withe the same key which are on the 
	 * cluster node.
	 * 
	 * @param message  the message to send
	 * @param clusterNodeID destination node for the message. 
	 * @throws IllegalArgumentException
	 *             if the message object or the message key are equals to <code>null</code>
	 * @throws ClusterException 
	 * @throws IOException 
	 */
	  public void sendMessage(SMDMessage message, int clusterNodeID)
	      throws IllegalArgumentException, ClusterException, IOException {
	    
		    if (!mm_isReady) {
	      throw new ClusterException("cannot send message because the notification is disabled (startup error)");
		    }
		    if (message == null) {
		      throw new IllegalArgumentException("The Message Object cannot be null.");
		    }
		    if (message.getKey() == null) {
		      throw new IllegalArgumentException("The Message Key cannot be null.");
		 }
		
		if (SMDLogger.canLog(100)) {
			SMDLogger.debug("Send smd message for listeners "
					+ message.getKey()
					+ " for nodeid "+ clusterNodeID);
		}
	    
	    
	    byte[] data = serializeMessage(message);
	    mm_serviceContext.getClusterContext().getMessageContext().send(clusterNodeID, (byte) 2,MESSAGE_TYPE_NO_RESP, data,
	        0, data.length);
	  }
	  
	  
	/**
	 * Send a message to the Smd listeners registered withe the same key which are on the
	 * cluster node.
	 * 
	 * @param request
	 *           the message to send
	 * @param clusterNodeID
	 *           destination node for the message.
	 * @throws IllegalArgumentException
	 *              if the message object or the message key are equals to <code>null</code>
	 * @throws ClusterException
	 * @throws IOException
	 */
	  public SMDMessage sendMessageAndWait(SMDMessage request, int clusterNodeID )
      throws IllegalArgumentException, ClusterException, IOException {

				    if (!mm_isReady) {
					      throw new ClusterException("cannot send message because the notification is disabled (startup error)");
					    }
					    if (request == null) {
					      throw new IllegalArgumentException("The Message Object cannot be null.");
					    }
					    if (request.getKey() == null) {
					      throw new IllegalArgumentException("The Message Key cannot be null.");
					    }
			
			if (SMDLogger.canLog(100)) {
							SMDLogger.debug("Send smd message for listeners " + request.getKey() + " for nodeid "+ clusterNodeID);
					}
			    
					    
		    byte[] data = serializeMessage(request);
		    try{
		    	
		      MessageAnswer resp =  mm_serviceContext.getClusterContext().getMessageContext().sendAndWaitForAnswer(clusterNodeID 
		                                                                                 , MESSAGE_TYPE_WITH_RESP
		                                                            , data
		                                                            , 0
		                                                            , data.length
		                                                            , SEND_AND_WAIT_TIMEOUT);

		      SMDMessage response = new SMDMessage(request.getKey(), null);

		      response =  deserializeMessage(resp.getMessage());
		      
		      if (SMDLogger.canLog(100)) {
		    	  SMDLogger.debug("Response message for listeners " + response.getKey() + " of nodeid " 
		    			  + clusterNodeID +" , content " + response.getContent());
		      }
		      
		      return response;
		      
		    }catch(ClassNotFoundException e){
		    	SMDLogger.exception("Cannot deserialize the response from  " + clusterNodeID, e);
		    	throw new IOException("Cannot deserialize the response from  " + clusterNodeID);
		    }

  }
  
  
  /**
   * Send a message to the Smd listeners registered withe the same key which are on the
   * cluster node and wait the response.
   * 
   * @param request
   *         the message to send
   * @param includeCurrentNode
   *         include or not the local node for notification.
   * @throws IllegalArgumentException
   *            if the message object or the message key are equals to <code>null</code>
   * @throws ClusterException
   * @throws IOException
   */
    public SMDMessage[] broadcastMessageAndWait(SMDMessage request, boolean includeCurrentNode )
    throws IllegalArgumentException, ClusterException, IOException {

		    if (!mm_isReady) {
			      throw new ClusterException("cannot send message because the notification is disabled (startup error)");
			    }
			    if (request == null) {
			      throw new IllegalArgumentException("The Message Object cannot be null.");
			    }
			    if (request.getKey() == null) {
			      throw new IllegalArgumentException("The Message Key cannot be null.");
			    }
		
		if (SMDLogger.canLog(100)) {
						SMDLogger.debug("Send smd message for listeners " + request.getKey() + " for all cluster nodes; include current node = " + includeCurrentNode);
				}
		    
		    byte[] data = serializeMessage(request);
		    
		    MultipleAnswer resp =  mm_serviceContext.getClusterContext().getMessageContext().sendAndWaitForAnswer(includeCurrentNode ?
		                                                                               0 : -1 
		                                                          , (byte) 2
		                                                          , MESSAGE_TYPE_WITH_RESP
		                                                          , data
		                                                          , 0
		                                                          , data.length
		                                                          , SEND_AND_WAIT_TIMEOUT);

		    ArrayList list = new ArrayList();
		    //get all the clusterIDs of the engines which actually participated in this response set
		    int participants[] = resp.participants();
		    boolean foundError =false;
		    for (int j = 0; j < participants.length; j++){
		    	int clusterId = participants[j];
		    	MessageAnswer msg = resp.getAnswer(clusterId);
		    	if (msg.getMessage()!=null){
		    		SMDMessage sermsg = null;
		    		try {
		    			sermsg = deserializeMessage(msg.getMessage());
		    		} catch (ClassNotFoundException e) {
		    			SMDLogger.exception("[SMDNotification.broadcastMessageAndWait] Cannot deserialize the response from  " + clusterId, e);
		    			throw new IOException( "[SMDNotification.broadcastMessageAndWait]Cannot deserialize the response from  " + clusterId);
		    		}
		    		if (sermsg ==null){
		    			throw new IOException( "[SMDNotification.broadcastMessageAndWait] Cannot deserialize the response from  "
		    		    		+ clusterId+". NULL value returned by deserialser.");		    			
		    		}
		    		list.add(sermsg);
				      if (SMDLogger.canLog(100)) {
				    	  SMDLogger.debug("Response message for listeners " + request.getKey() + " of nodeid " 
				    			  + clusterId +" , content " + sermsg.getContent());
				      }		    		
		    	}else{
		    		SMDLogger.error( "[SMDNotification.broadcastMessageAndWait] cannot find message for node "+clusterId);
		    		foundError = true;
		    	}
		    }
		    if (foundError){
		    	throw new ClusterException( "[SMDNotification.broadcastMessageAndWait] Messages from one or several cluster participants could not be received in time. KEY = "+request.getKey() );
		    }
		    SMDMessage[] result =(SMDMessage[])list.toArray(new SMDMessage[0]);
		    return result;
  }
	

	/**
	 * Send a message to the Smd listeners registered withe the same key in the
	 * cluster.
	 * 
	 * @param message
	 *            the message to send
	 * @param includeLocalNode
	 *            indicate if the message will be sent to the listerners on the
	 *            local node.
	 * @throws IllegalArgumentException
	 *             if the message object or the message key are equals to
	 *             <code>null</code>
	 * @throws ClusterException
	 * @throws IOException
	 */
	public void broadcastMessage(SMDMessage message, boolean includeLocalNode)
			throws IllegalArgumentException, ClusterException, IOException {
				    
		if (!mm_isReady) {
			throw new ClusterException("cannot send message because the notification is disabled (startup error)");
		}
		if (message == null) {
			throw new IllegalArgumentException("The Message Object cannot be null.");
		}
		if (message.getKey() == null) {
			throw new IllegalArgumentException("The Message Key cannot be null.");
		}
		
		if (SMDLogger.canLog(100)) {
				SMDLogger.debug("Send smd message for listeners " + message.getKey());
		}
		    
		byte[] data = serializeMessage(message);
		if (includeLocalNode) {
			mm_serviceContext.getClusterContext().getMessageContext().send(0, (byte) 2,MESSAGE_TYPE_NO_RESP, data,
					0, data.length);
		} else {
			mm_serviceContext.getClusterContext().getMessageContext().send(-1,
							(byte) 2,
							MESSAGE_TYPE_NO_RESP, data, 0, data.length);
		}
	}

	private byte[] serializeMessage(SMDMessage message) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		ObjectOutputStream outstream = new ObjectOutputStream(buffer);
		outstream.writeObject(message);
		outstream.flush();
		outstream.close();
		return buffer.toByteArray();
	}

	private SMDMessage deserializeMessage(byte[] message)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream buffer = new ByteArrayInputStream(message);

		ObjectInputStream instream = new ObjectInputStream(buffer);
		Object obj = instream.readObject();

		return (SMDMessage) obj;
	}

	/**
	 * Destroy of the object.
	 */
	public void destroy() {
		mm_listeners.clear();
		mm_listeners = null;
		mm_serviceContext.getClusterContext().getMessageContext()
				.unregisterListener();
		mm_serviceContext = null;
	}

    /**
     * This message represents the incoming message from the cluster.
     * @param clusterNodeId the node who send the message
     * @param _message contain the Payload of the message
     * @param offset the offset of this message in the payload
     * @param length the lenght of this message in the payload
     * @param type the message type specified in the send method
     */
	public void receive(int clusterNodeId, int type, byte[] _message, int offset,
			int length) {
		
		internReceive(type, _message);
	}
	
	
	 /**
	   * This message represents the incoming message from the cluster.
	   * @param clusterNodeId the node who send the message
	   * @param _message contain the Payload of the message
	   * @param offset the offset of this message in the payload
	   * @param length the lenght of this message in the payload
	   * @param type the message type specified in the send method
	   * @return the answer sent back to the caller
	   */
	 public MessageAnswer receiveWait(int clusterNodeId, int type, byte[] _message, int offset,int length ) throws Exception {
		MessageAnswer response = null;
		
		response = internReceive( type, _message);
		if (response == null)  {
		    byte[] data = serializeMessage(new SMDMessage("Error occured on node "+SMDManager.getInstance().getJ2eeCurrentServerNodeID(),null));
		       
		    response = new MessageAnswer(data);
		}
		
	    return response;
	 }
	
	
	private MessageAnswer internReceive( int messageType,
			byte[] _message)
	{
		
		try {

			SMDMessage message = deserializeMessage(_message);

			if (SMDLogger.canLog(100)) {
				SMDLogger.debug("Receive a smd message for listener " + message.getKey());
			}

			ISMDMessageListener listener = (ISMDMessageListener) mm_listeners.get(message
					.getKey());

			if (listener == null ) {
				SMDLogger.error("Cannot find the listener ("
						+ message.getKey() + ") for the message receive, message skipped");
				return null;
			}
			if(messageType == MESSAGE_TYPE_NO_RESP)
			{
				if(SMDLogger.canLog(100)){
					SMDLogger.debug("Message for " +  message.getKey() + " delivered on class " + listener.getClass().getName() +".");
				}
				listener.receive(message.getContent());
			}else if(messageType == MESSAGE_TYPE_WITH_RESP){
				if (listener instanceof ISMDMessageWithAnswerListener){
					
					if(SMDLogger.canLog(100)){
						SMDLogger.debug("Message for " +  message.getKey() + " delivered on class " + listener.getClass().getName() +".");
					}
					SMDMessage response  = ((ISMDMessageWithAnswerListener)listener).receiveAndWait(message.getContent());
					
			        if (response == null) {
			          SMDLogger.warning("Message for " +  message.getKey() + " delivered on class " + listener.getClass().getName() +" return a null response.");
			          response = new SMDMessage(message.getKey(), null);
			        }
			        byte[] data = serializeMessage(response);
			        return new MessageAnswer(data);
				}else{
					SMDLogger.error("Message for " +  message.getKey() + " delivered on class " + listener.getClass().getName() +" cannot be handle this message type.");
				}
			}else{
				SMDLogger.error("Cannot find the listener ("+ message.getKey() + ") for the message receive, message skipped");
			}
			 
		}catch (IOException e) {		
			SMDLogger.exception(
					"Cannot deserialize the Message received, message skipped", e);
		}catch(ClassNotFoundException e){
			SMDLogger.exception(
					"Cannot deserialize the Message received, message skipped", e);			
		} catch (Exception e1) {
			SMDLogger.exception(
					"Cannot deliver the message, message skipped", e1);
		}
		finally {
			if(_message != null){
				mm_serviceContext.getCoreContext().getPoolContext().release(_message);
			}
		}
		return null;
	}

}
