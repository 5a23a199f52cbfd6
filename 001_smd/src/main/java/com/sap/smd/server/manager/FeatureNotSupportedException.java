package com.sap.smd.server.manager;

import com.sap.smd.api.AgentFeature;

/**
 * This exception is thrown when a request for a
 *  certain feature is not supported by the installed version of the Agent.  
 * 
 */
public class FeatureNotSupportedException extends SMDException {
  static final long serialVersionUID = -738104367468446698L;

  /**
   * Feature code, turned into a name only when the message is built.
   */
  private int mm_feature;

  /**
   * @param message
   * @param feature
   */
  public FeatureNotSupportedException(final String message, final int feature) {
    super(message);
    this.mm_feature = feature;
  }

  /**
   * @return The exception message as a string. 
   */
  public String getMessage() {
    // The feature name comes before the constructor message.
    return "Feature " + AgentFeature.asString(this.mm_feature) + " not supported. Additional information : "
        + super.getMessage();
  }
}
