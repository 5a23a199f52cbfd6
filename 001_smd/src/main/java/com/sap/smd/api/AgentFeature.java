/*
 * Defines agent feature flags as int bit values and keeps a name for each value, so a code can be
 * turned back into text. Each constant is set by a call to createFeature. That call records the
 * code-to-name pair in a static map as a side effect of class initialization and returns the code
 * unchanged, and asString later reads that map. Java runs static initializers in text order, so
 * every constant is registered before any outside code can call asString.
 */
package com.sap.smd.api;

import java.util.HashMap;

public class AgentFeature
{
  /**
   * Each single-feature code is one distinct bit, so codes can be combined with | and tested with
   * &, e.g. (mask & OFFLINE_DEPLOY_APPLICATION) != 0.
   */
  public final static int INSTALL_APP_CONFIGURATION = createFeature("INSTALL_APP_CONFIGURATION",     0x0001);
  public final static int OFFLINE_DEPLOY_APPLICATION = createFeature("OFFLINE_DEPLOY_APPLICATION",   0x0002);
  public final static int OFFLINE_REMOVE_APPLICATION = createFeature("OFFLINE_REMOVE_APPLICATION",   0x0004);

  public final static int SOLUTION_MANAGER_SERVER_NAME = createFeature("SOLUTION_MANAGER_SERVER_NAME",  0x0100);

  public final static int CONFIGURATION_PROPERTIES_V2 = createFeature("CONFIGURATION_PROPERTIES_V2",    0x0200);
  public final static int APPLICATION_INFO_V2 = createFeature("APPLICATION_INFO_V2",              0x0400);
  /**
   * Registered under the name "PATCH_DISABLED_SINCE_AGENT", so asString returns that text rather
   * than the field name.
   */
  public final static int SYNC_PATCH_DISABLED = createFeature("PATCH_DISABLED_SINCE_AGENT",        0x0800);

  public final static int EXTENDED_PROPERTIES_IN_CONTEXT = createFeature("EXTENDED_PROPERTIES_IN_CONTEXT",    0x1000);
  public final static int CERTIFICATE_AUTHENTICATION_SUPPORT = createFeature("CERTIFICATE_AUTHENTICATION_SUPPORT",   0x2000);
  public final static int ENCRYPTION_SUPPORT = createFeature("ENCRYPTION_SUPPORT",   0x4000);
  public final static int ENCRYPTION_SUPPORT_V2 = createFeature("ENCRYPTION_SUPPORT_V2",   0x8000);

  /**
   * 0xff covers the low eight bits, 0x01 through 0x80, which include the three codes at the top of
   * the class.
   */
  public final static int ALL_OLD_FEATURES = createFeature("ALL_OLD_FEATURES",  0xff);

  /**
   * The eight later codes 0x0100 through 0x8000 fill bits 8 to 15, so this evaluates to 0xff |
   * 0xff00 = 0xffff; a new feature bit is only included if it is added to this list.
   */
  public final static int ALL_FEATURES = createFeature("ALL_FEATURES",  ALL_OLD_FEATURES |
                                                                                                                      CONFIGURATION_PROPERTIES_V2 |
                                                                                                                      SOLUTION_MANAGER_SERVER_NAME |
                                                                                                                      APPLICATION_INFO_V2 |
                                                                                                                      SYNC_PATCH_DISABLED |
                                                                                                                      EXTENDED_PROPERTIES_IN_CONTEXT |
                                                                                                                      CERTIFICATE_AUTHENTICATION_SUPPORT |
                                                                                                                      ENCRYPTION_SUPPORT |
                                                                                                                      ENCRYPTION_SUPPORT_V2 );


  /**
   * Registering 0 lets asString(0) return "NO_FEATURE".
   */
  public final static int NO_FEATURE = createFeature("NO_FEATURE",  0x0);

  // Filled lazily by createFeature, since the constants above are initialized before this field
  private static HashMap mm_features;

  /**
   * Returns the name registered for exactly this code, or null for a value never passed to
   * createFeature, such as the combination 0x0003; codes are boxed and matched by Integer value.
   */
  public static String asString(int i_Feature)
  {
    return (String)mm_features.get(new Integer(i_Feature));
  }

  /**
   * Called only from the static field initializers above, and a repeated code would replace the
   * earlier name. Giving mm_features an initializer would make it run after these calls, because
   * its declaration comes later in the text, and so discard every entry.
   */
  private static int createFeature(String i_FeatureName, int i_FeatureCode)
  {
    if(mm_features == null)
    {
      mm_features = new HashMap();
    }

    mm_features.put(new Integer(i_FeatureCode), i_FeatureName);

    return i_FeatureCode;
  }

}
