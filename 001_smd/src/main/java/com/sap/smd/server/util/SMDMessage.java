/*
 * Pairs a string key with a Serializable payload so both travel together when the message is
 * serialized; setters can replace either after construction.
 */
package com.sap.smd.server.util;

import java.io.Serializable;

public class SMDMessage implements Serializable {
  
  private static final long serialVersionUID = -1105357037610219817L;

  private Serializable mm_content = null;

  private String mm_key = null;

  public SMDMessage(String key, Serializable message) {
    mm_content = message;
    mm_key = key;
  }

  public String getKey() {
    return mm_key;
  }

  public Serializable getContent() {
    return mm_content;
  }

  public void setKey(String key) {
    mm_key = key;
  }

  public void setContent(Serializable content) {
    mm_content = content;
  }

}
