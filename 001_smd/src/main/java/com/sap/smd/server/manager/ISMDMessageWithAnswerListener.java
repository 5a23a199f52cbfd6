/*
 * Extends the message listener with a receive that returns an SMDMessage reply.
 */
package com.sap.smd.server.manager;

import com.sap.smd.server.util.SMDMessage;

import java.io.Serializable;

public interface ISMDMessageWithAnswerListener extends ISMDMessageListener {
  
  public SMDMessage receiveAndWait(Serializable request);
  
}
